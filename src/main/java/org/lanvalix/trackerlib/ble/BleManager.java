/*
 * Runs one BLE sync against a target tracker and reports its status and data through a listener. A
 * run goes from scan, to a match in onScanResult and connectGatt, to service discovery one second
 * after connecting. The service UUID that is found chooses the protocol handler and the
 * GattSession, and a successful descriptor write starts that handler. After that, written and
 * notified packets reach it as hex strings. Public fields are shared with TrackerManager, which
 * sets the target, mode and syncing flag. A disconnect or a 10-second scan timeout ends the run,
 * then either moves on to the next pending tracker in MULTIPLE mode or clears syncing.
 */
package org.lanvalix.trackerlib.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import org.lanvalix.trackerlib.User.Tracker;
import org.lanvalix.trackerlib.protocol.ArchiveSyncHandler;
import org.lanvalix.trackerlib.protocol.LiveSyncHandler;
import org.lanvalix.trackerlib.protocol.SyncHandler;
import org.lanvalix.trackerlib.protocol2.BleProtocolConstants;

public final class BleManager {

	public BluetoothAdapter bluetoothAdapter;
	public BluetoothGatt gatt;
	/**
	 * Set by TrackerManager when a run starts. It becomes false again only after a disconnect or
	 * scan timeout that leaves nothing pending.
	 */
	public boolean syncing = false;
	public ArrayList<Tracker> trackers = new ArrayList<Tracker>();
	/**
	 * The queue for MULTIPLE mode. Its head is always the current target.
	 */
	public ArrayList<Tracker> pendingTrackers = new ArrayList<Tracker>();
	/**
	 * The current target. setTrackerStatus writes statuses onto this same object.
	 */
	public Tracker tracker;
	public BleListener listener;
	public int syncMode;
	
	// Tracker status
	public static String statusUnknown = "Unknown";
	public static String statusReady = "Ready";
	public static String statusConnecting = "Connecting";
	public static String statusConnected = "Connected";
	public static String statusSyncData = "SyncData";
	public static String statusDisconnected = "Disconnected";
	public static String statusCompleted = "Completed";

	private Context context;
	private Handler handler;
	private BluetoothLeScanner bluetoothLeScanner;
	private SyncHandler protocolHandler;
	private GattSession gattSession;
	
	/**
	 * new Handler() binds to the calling thread's Looper, so construction must happen on a thread
	 * that has one. If no BluetoothManager is found, both the adapter and the scanner stay null.
	 */
	public BleManager(Context context) {
		this.context = context;
		handler = new Handler();
		BluetoothManager bluetoothManager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
		if (bluetoothManager != null) {
			bluetoothAdapter = bluetoothManager.getAdapter();
			bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
		}
	}
	
	private void setScanning(boolean scanning) {
		if (scanning) {
			// A scan gives up after 10 seconds through scanTimeout. Stopping a scan removes that
			// timeout so it cannot fire later. With Bluetooth off there is no scanner, so only the
			// timeout runs.
			handler.postDelayed(scanTimeout, 10000);
			if (bluetoothLeScanner != null) {
				bluetoothLeScanner.startScan(scanCallback);
			}
		} else {
			handler.removeCallbacks(scanTimeout);
			if (bluetoothLeScanner != null) {
				bluetoothLeScanner.stopScan(scanCallback);
			}
		}
	}
	
	/**
	 * Without a target, nothing is scanned and no timeout is posted.
	 */
	public final void startScanForTracker() {
		if (tracker != null) {
			setScanning(true);
		}
	}
	
	public final void stopScanForTracker() {
		setScanning(false);
	}
	
	/**
	 * Requires a non-null tracker. The status is stored on the Tracker before that same object is
	 * passed to the listener.
	 */
	public final void setTrackerStatus(String status) {
		tracker.trackerStatus = status;
		if (listener != null) {
			listener.OnTrackerInfo(tracker);
		}
	}
	
	public final void notifyNumberOfRecord(String mac, int number) {
		if (listener != null) {
			listener.OnNumberOfRecord(mac, number);
		}
	}
	
	/**
	 * A record is dropped if any of its timestamp, interval or value is zero. For example, a
	 * record with timestamp 0 never reaches the listener.
	 */
	public final void notifyStepRecord(String mac, long timestamp, int interval, int number) {
		if (listener != null && timestamp != 0 && interval != 0 && number != 0) {
			listener.OnStepRecord(mac, timestamp, interval, number);
		}
	}
	
	private ScanCallback scanCallback = new ScanCallback() {
		@Override
		public final void onScanResult(int callbackType, ScanResult result) {
			// The scan has no filter, so every advertising device arrives here. Addresses are
			// compared ignoring case, so a lower-case target still matches Android's upper-case
			// address.
			if (result.getDevice().getAddress().equalsIgnoreCase(tracker.trackerMacAddress)) {
				// The scan and its timeout stop before connecting, so the timeout cannot mark the
				// tracker Unknown in the middle of a connection. Listeners see Ready and then
				// Connecting.
				setScanning(false);
				setTrackerStatus(statusReady);
				// autoConnect is false, so this is a direct connection attempt to the matched
				// device.
				gatt = result.getDevice().connectGatt(context, false, gattCallback);
				setTrackerStatus(statusConnecting);
			}
			super.onScanResult(callbackType, result);
		}
	};
	
	/*
	 * BLE Callback after connected with Tracker
	 */
	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		
		@Override
		public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			byte[] value = characteristic.getValue();
			// Each notified byte becomes a two-digit hex string before the handler sees it.
			String[] stringArr = PacketCodec.toHexStrings(value);
			/* Receive data and pass to protocol handler */
			protocolHandler.onPacket(stringArr);
		}

		@Override
		public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// Empty
		}

		@Override
		public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			/* Data written to Tracker, pass it to protocol handler */
			byte[] value = characteristic.getValue();
			String[] stringArr = PacketCodec.toHexStrings(value);
			// The value just written to the tracker is passed back to the handler once the write
			// completes.
			protocolHandler.onHeader(stringArr);
		}

		@Override
		public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				setTrackerStatus(statusConnected);
				setScanning(false);
				// Service discovery is posted to run 1000 ms after the connection.
				handler.postDelayed(new Runnable() {
					public final void run() {
						gatt.discoverServices();
					}
				}, 1000);
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				if (protocolHandler != null) {
					protocolHandler.stop();
				} else {
					// Dropped before a handler took over, so no handler reports it.
					setTrackerStatus(statusDisconnected);
				}
				// Dropping the handler makes the next connection pick a new one. close releases
				// this GATT client.
				protocolHandler = null;
				gatt.close();

				/* Scanning for next Tracker */
				if (syncMode == SyncMode.MULTIPLE) {
					// For example, with [A, B, C] pending: when A ends, A is removed and B is
					// scanned. When C finally ends, only C is left, so the list is cleared and
					// syncing becomes false.
					if (pendingTrackers.size() > 1) {
						pendingTrackers.remove(0);
						tracker = pendingTrackers.get(0);
						startScanForTracker();
					} else {
						// Remove all Tracker and reset Sync
						pendingTrackers.clear();
						syncing = false;
					}
				} else {
					syncing = false;
				}
			}

		}

		@Override
		public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// Starts the handler only when the configuration write succeeds. A failed write
				// leaves the connection open with no handler running.
				protocolHandler.start(gattSession, BleManager.this);
			}
		}

		@Override
		public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				List<BluetoothGattService> services = gatt.getServices();
				String deviceAddress = gatt.getDevice().getAddress();
				int i = 0;
				// Every service is checked. If both known services are present, the later one in
				// the list replaces the handler and the session, and notifications are enabled
				// once for each service.
				while (i < services.size()) {
					/* Check Tracker services */
					if (BleProtocolConstants.customServiceUuid.equals(services.get(i).getUuid())) {
						protocolHandler = new ArchiveSyncHandler();
						gattSession = new GattSession(deviceAddress);
						gattSession.setup(gatt, services.get(i), BleProtocolConstants.secondaryName);
						gattSession.enableNotifications();
					}
					if (BleProtocolConstants.serviceUuid.equals(services.get(i).getUuid())) {
						protocolHandler = new LiveSyncHandler();
						gattSession = new GattSession(deviceAddress);
						gattSession.setup(gatt, services.get(i), BleProtocolConstants.primaryName);
						gattSession.enableNotifications();
					}
					i = i + 1;
				}
			}

		}
	};

	/**
	 * Modes of a sync run
	 */
	public static final class SyncMode {

		/* Sync single tracker data */
		public static final int SINGLE = 0x00000001;
		/* Sync multiple Tracker data */
		public static final int MULTIPLE = 0x00000002;
		/* Update configuration to Tracker */
		public static final int UPDATE = 0x00000003;
		private static final int[] allModes = new int[] { SINGLE, MULTIPLE, UPDATE };

		protected SyncMode() {
		}
	}

	private Runnable scanTimeout = new Runnable() {
		@Override
		public final void run() {
			if (bluetoothLeScanner != null) {
				bluetoothLeScanner.stopScan(scanCallback);
			}
			// Marks the target Unknown. The run then advances or ends exactly as it does after a
			// disconnect.
			setTrackerStatus(statusUnknown);
			if (syncMode == SyncMode.MULTIPLE) {
				if (pendingTrackers.size() > 1) {
					pendingTrackers.remove(0);
					tracker = pendingTrackers.get(0);
					startScanForTracker();
				} else {
					// Remove all Tracker and reset Sync
					pendingTrackers.clear();
					syncing = false;
				}
			} else {
				syncing = false;
			}
		}
	};
	
	/*
	 * Listener for tracker update
	 */
	public interface BleListener {
		
		/**
		 * Carries every status change for the current target.
		 */
		public abstract void OnTrackerInfo(Tracker tracker);

		/**
		 * Called only with non-zero values.
		 */
		public abstract void OnStepRecord(String trackerMacAddress, long timestamp, int sampleInterval, int stepValue);

		public abstract void OnNumberOfRecord(String trackerMacAddress, int numberOfRecord);
		
		public abstract void OnNumberOfStep(String trackerMacAddress, int numberOfStep);
	}

}
