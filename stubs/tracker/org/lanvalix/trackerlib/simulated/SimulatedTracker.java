/*
 * Simulated BLE step tracker: a stand-in for the tracker device, on Robolectric's Bluetooth
 * shadows. It advertises its address to the LE scanner, takes the GATT connection, offers its
 * service and answers the archive ("RedAnt") or live ("TaoTao") protocol from the records it holds.
 * Like a real GATT stack it delivers every event later on the main looper, never inside the call
 * that caused it.
 */
package org.lanvalix.trackerlib.simulated;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.lanvalix.trackerlib.ble.PacketCodec;
import org.lanvalix.trackerlib.protocol2.AesPacketCrypto;
import org.lanvalix.trackerlib.protocol2.BleProtocolConstants;
import org.robolectric.shadows.ShadowBluetoothGatt;

public final class SimulatedTracker extends BluetoothGattCallback {

	/** One step record: epoch seconds, sample interval in seconds, step count. */
	public static final class Record {
		public final long time;
		public final int interval, steps;

		public Record(long time, int interval, int steps) {
			this.time = time;
			this.interval = interval;
			this.steps = steps;
		}
	}

	private static final UUID clientConfigUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	/** Archive pages hold four 12-byte records: three AES blocks. */
	private static final int recordsPerPage = 4;
	/** Live pages hold ten one-byte step values. */
	private static final int valuesPerPage = 10;
	/** The live protocol's local time: UTC plus 8 hours. */
	private static final int localOffset = 28800;

	private final String address, firmwareDate;
	private final boolean live;
	private final List<Record> records;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private BluetoothGattCallback hostCallback;
	private BluetoothGattCharacteristic notifyCharacteristic;
	/** The connection that is up, or null; events of any other one are not delivered. */
	private BluetoothGatt link;
	/** Live paging: pages sent per batch, and the first page not yet acknowledged. */
	private int batch, nextPage;
	/** Sends the first page of a batch of several pages twice, as a tracker re-sending a page does. */
	public boolean repeatsFirstPage;

	/** live selects the FFE0 protocol, whose f4 reply gives firmwareDate (yyyyMMdd). */
	public SimulatedTracker(String address, boolean live, String firmwareDate, List<Record> records) {
		this.address = address;
		this.live = live;
		this.firmwareDate = firmwareDate;
		this.records = records;
	}

	/** Puts the tracker in range: the LE scanner finds it and its connections come here. */
	public void advertise() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setGattConnectionInterceptor(this::accept);
		shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -60, 0));
	}

	private void accept(BluetoothGatt gatt) {
		ShadowBluetoothGatt shadow = shadowOf(gatt);
		hostCallback = shadow.getGattCallback();
		BluetoothGattService service = new BluetoothGattService(
				live ? BleProtocolConstants.serviceUuid : BleProtocolConstants.customServiceUuid,
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(
				live ? BleProtocolConstants.characteristicUuidFfe9 : BleProtocolConstants.customWriteUuid,
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
		notifyCharacteristic = new BluetoothGattCharacteristic(
				live ? BleProtocolConstants.characteristicUuidFfe4 : BleProtocolConstants.customNotifyUuid,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		notifyCharacteristic.addDescriptor(
				new BluetoothGattDescriptor(clientConfigUuid, BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(write);
		service.addCharacteristic(notifyCharacteristic);
		shadow.addDiscoverableService(service);
		shadow.allowCharacteristicNotification(notifyCharacteristic);
		// The shadow now calls this object; it hands each event on to the host later.
		shadow.setGattCallback(this);
		batch = 1;
		nextPage = 0;
		shadow.notifyConnection(address);
	}

	// -- events from the shadow, delivered to the host later -------------------

	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
		link = newState == BluetoothProfile.STATE_CONNECTED ? gatt : null;
		BluetoothGattCallback host = hostCallback;
		mainHandler.post(() -> host.onConnectionStateChange(gatt, status, newState));
	}

	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int status) {
		deliver(gatt, () -> hostCallback.onServicesDiscovered(gatt, status));
	}

	@Override
	public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
		deliver(gatt, () -> hostCallback.onDescriptorWrite(gatt, descriptor, status));
	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		byte[] command = characteristic.getValue().clone();
		deliver(gatt, () -> {
			characteristic.setValue(command);
			hostCallback.onCharacteristicWrite(gatt, characteristic, status);
		});
		for (byte[] reply : live ? answerLive(command) : answerArchive(command)) {
			deliver(gatt, () -> {
				notifyCharacteristic.setValue(reply);
				hostCallback.onCharacteristicChanged(gatt, notifyCharacteristic);
			});
		}
	}

	/** Nothing reaches the host once the link is down. */
	private void deliver(BluetoothGatt gatt, Runnable event) {
		mainHandler.post(() -> {
			if (link == gatt) {
				event.run();
			}
		});
	}

	// -- archive protocol ---------------------------------------------------------

	private List<byte[]> answerArchive(byte[] command) {
		List<byte[]> replies = new ArrayList<>();
		if (command.length < 5 || command[0] != (byte) 0xC0) {
			return replies;
		}
		int opCode = command[1] & 0xFF;
		if (opCode == 0xA0 && Arrays.equals(command, PacketCodec.buildAddressFrame(address))) {
			replies.add(PacketCodec.buildFrame((byte) 0xA0, "@ok".getBytes(StandardCharsets.US_ASCII)));
		} else if (opCode == 0xA1 || opCode == 0xA2 || opCode == 0xA3) {
			replies.add(PacketCodec.buildFrame((byte) opCode, new byte[] { 1 }));
		} else if (opCode == 0xA8) {
			int count = records.size();
			replies.add(PacketCodec.buildFrame((byte) opCode, new byte[] { 1, (byte) count, (byte) (count >> 8) }));
		} else if (opCode == 0xA7) {
			replies.add(PacketCodec.buildFrame((byte) opCode, new byte[] { 1 }));
			addArchivePage(0, replies);
		} else if (opCode == 0xB1) {
			// A page request names the tag of the page received last.
			addArchivePage((command[4] & 0xFF) + 1, replies);
		}
		return replies;
	}

	/** A b1 header (tag, packet count) and the c1 packets of the page's encrypted records. */
	private void addArchivePage(int page, List<byte[]> replies) {
		int from = page * recordsPerPage;
		if (from >= records.size()) {
			return;
		}
		List<Record> pageRecords = records.subList(from, Math.min(from + recordsPerPage, records.size()));
		ByteBuffer plain = ByteBuffer.allocate((pageRecords.size() * 12 + 15) / 16 * 16).order(ByteOrder.LITTLE_ENDIAN);
		Calendar calendar = Calendar.getInstance();
		for (Record record : pageRecords) {
			calendar.setTimeInMillis(record.time * 1000);
			plain.put(new byte[] { 0, 0, (byte) (calendar.get(Calendar.YEAR) - 2000),
					(byte) (calendar.get(Calendar.MONTH) + 1), (byte) calendar.get(Calendar.DAY_OF_MONTH),
					(byte) calendar.get(Calendar.HOUR_OF_DAY), (byte) calendar.get(Calendar.MINUTE),
					(byte) calendar.get(Calendar.SECOND) });
			plain.putShort((short) record.interval);
			plain.putShort((short) record.steps);
		}
		byte[] data = encrypt(plain.array(), AesPacketCrypto.defaultKey);
		int packets = data.length / 16;
		byte[] header = { (byte) 0xC0, (byte) 0xB1, (byte) page, 7, 0, (byte) packets, 0 };
		for (int i = 0; i < 6; i++) {
			header[6] ^= header[i];
		}
		replies.add(header);
		for (int i = 0; i < packets; i++) {
			byte[] packet = new byte[19];
			packet[0] = (byte) 0xC1;
			packet[1] = (byte) i;
			packet[2] = 16;
			System.arraycopy(data, i * 16, packet, 3, 16);
			replies.add(packet);
		}
	}

	// -- live protocol ------------------------------------------------------------

	private List<byte[]> answerLive(byte[] command) {
		List<byte[]> replies = new ArrayList<>();
		int pages = (records.size() + valuesPerPage - 1) / valuesPerPage;
		switch (command[0]) {
		case 0x00: // login
			replies.add(concat(new byte[] { (byte) 0x80 }, "KIDSBRACELET".getBytes(StandardCharsets.US_ASCII)));
			break;
		case 0x02: // time
			replies.add(new byte[] { (byte) 0x82, 1 });
			break;
		case 0x19: // mode
			replies.add(new byte[] { (byte) 0x99, 1 });
			break;
		case 0x74: // firmware date, its digits as hex bytes: 20190830 gives 20 19 08 30
			byte[] version = new byte[5];
			version[0] = (byte) 0xF4;
			for (int i = 0; i < 4; i++) {
				version[i + 1] = (byte) Integer.parseInt(firmwareDate.substring(i * 2, i * 2 + 2), 16);
			}
			replies.add(version);
			break;
		case 0x20: // step total
			int total = 0;
			for (Record record : records) {
				total += record.steps;
			}
			replies.add(withInt((byte) 0xA0, total));
			break;
		case 0x13: // page count
			replies.add(withInt((byte) 0x93, pages));
			break;
		case 0x17: // batch size
			batch = command[1];
			replies.add(new byte[] { (byte) 0x98, (byte) Math.min(batch, pages - nextPage) });
			break;
		case 0x18: // announce the next batch
			replies.add(new byte[] { (byte) 0x98, (byte) Math.min(batch, pages - nextPage) });
			break;
		case 0x36: // page request, newer firmware
			addLiveBatch(pages, replies);
			break;
		case 0x15: // page request, older firmware
			if (command[1] == 1) {
				addLiveBatch(pages, replies);
			}
			break;
		case 0x16: // data ack: page count, then FF (batch done) or 00 (go on)
			nextPage += command[1];
			if (command[2] == 0) {
				addLiveBatch(pages, replies);
			}
			break;
		default:
			break;
		}
		return replies;
	}

	/** 96 packets: one block of interval, ten step values and local base time, then the page number. */
	private void addLiveBatch(int pages, List<byte[]> replies) {
		byte[] key = AesPacketCrypto.buildKey(address);
		for (int page = nextPage; page < Math.min(nextPage + batch, pages); page++) {
			List<Record> values = records.subList(page * valuesPerPage,
					Math.min((page + 1) * valuesPerPage, records.size()));
			ByteBuffer block = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
			block.put((byte) values.get(0).interval);
			for (int i = 0; i < valuesPerPage; i++) {
				block.put(i < values.size() ? (byte) values.get(i).steps : 0);
			}
			block.putInt((int) (values.get(0).time + localOffset));
			byte[] packet = new byte[18];
			packet[0] = (byte) 0x96;
			System.arraycopy(encrypt(block.array(), key), 0, packet, 1, 16);
			packet[17] = (byte) page;
			replies.add(packet);
			if (repeatsFirstPage && page == nextPage && batch > 1) {
				replies.add(packet);
			}
		}
	}

	private static byte[] withInt(byte opCode, int value) {
		return ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN).put(opCode).putInt(value).array();
	}

	private static byte[] concat(byte[] head, byte[] tail) {
		byte[] all = Arrays.copyOf(head, head.length + tail.length);
		System.arraycopy(tail, 0, all, head.length, tail.length);
		return all;
	}

	private static byte[] encrypt(byte[] plain, byte[] key) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
			return cipher.doFinal(plain);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
