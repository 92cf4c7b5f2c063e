/*
 * Wraps BleManager for callers. It forwards BLE events to one TrackerCallback and starts sync runs
 * by setting BleManager's public fields directly. The constructor installs a BleListener that
 * checks for a registered callback on every event, so events are dropped while no callback is
 * registered. Sync, Sync(Tracker) and Update set syncing, the target and syncMode before starting
 * a scan. While syncing stays true, later calls do nothing until BleManager ends the run.
 * setTargetTracker must be called before the no-argument Sync, which reads its list.
 */
package org.lanvalix.trackerlib.User;

import android.content.Context;

import java.util.ArrayList;

import org.lanvalix.trackerlib.ble.BleManager;

public class TrackerManager {

	private BleManager mBleManager;
	private TrackerCallback mTrackerCallback;
	
	public TrackerManager(Context context) {
		mBleManager = new BleManager(context);
		// Each method reads mTrackerCallback when its event arrives, so registering null or a
		// different callback takes effect at the very next event.
		mBleManager.listener = new BleManager.BleListener() {
			@Override
			public void OnStepRecord(String trackerMacAddress, long timestamp, int sampleInterval, int stepValue) {
				if (mTrackerCallback != null) {
					mTrackerCallback.OnStepRecordUpdated(trackerMacAddress, timestamp, sampleInterval, stepValue);
				}
			}
			@Override
			public void OnTrackerInfo(Tracker tracker) {
				if (mTrackerCallback != null) {
					mTrackerCallback.OnTrackerUpdated(tracker);
				}
			}
			@Override
			public void OnNumberOfRecord(String trackerMacAddress, int numberOfRecord) {
				if (mTrackerCallback != null) {
					mTrackerCallback.OnNumberOfStepRecord(trackerMacAddress, numberOfRecord);
				}
			}

			@Override
			public void OnNumberOfStep(String trackerMacAddress, int numberOfStep) {
				if (mTrackerCallback != null) {
					mTrackerCallback.OnNumberOfStep(trackerMacAddress, numberOfStep);
				}
			}
		};
	}
	
	/**
	 * Runs MULTIPLE mode over the list from setTargetTracker. With an empty list, get(0) throws
	 * IndexOutOfBoundsException.
	 */
	public void Sync() {
		if (mBleManager.syncing == false) {
			mBleManager.syncing = true;
			// The head of pendingTrackers is the tracker being synced. BleManager removes the head
			// whenever a run ends by disconnect or scan timeout.
			mBleManager.pendingTrackers.addAll(mBleManager.trackers);
			mBleManager.tracker = mBleManager.pendingTrackers.get(0);
			mBleManager.syncMode = BleManager.SyncMode.MULTIPLE;
			mBleManager.startScanForTracker();
		}
	}
	
	/**
	 * Syncs one tracker in SINGLE mode. The call does nothing while another run is marked as
	 * syncing.
	 */
	public void Sync(Tracker tracker) {
		if (mBleManager.syncing == false) {
			mBleManager.syncing = true;
			if (tracker != null) {
				mBleManager.tracker = tracker;
				mBleManager.syncMode = BleManager.SyncMode.SINGLE;
				mBleManager.startScanForTracker();
			}
		}
	}
	
	/**
	 * The mode value is stored for the run. BleManager compares syncMode only against MULTIPLE, so
	 * an UPDATE run ends the same way a SINGLE run does.
	 */
	public void Update(Tracker tracker) {
		if (mBleManager.syncing == false) {
			mBleManager.syncing = true;
			if (tracker != null) {
				mBleManager.tracker = tracker;
				mBleManager.syncMode = BleManager.SyncMode.UPDATE;
				mBleManager.startScanForTracker();
			}
		}		
	}
	
	/**
	 * Stops the scan that a sync started, and its timeout.
	 */
	public void stopScan() {
		mBleManager.stopScanForTracker();
	}
	
	/**
	 * Drops the connection of the current run, if there is one.
	 */
	public void disconnect() {
		if (mBleManager.gatt != null) {
			mBleManager.gatt.disconnect();
		}
	}
	
	/**
	 * Returns false when there is no adapter, either because no Bluetooth service was found or
	 * because Bluetooth is off.
	 */
	public boolean isBluetoothAdapterEnabled() {
		if (mBleManager.bluetoothAdapter != null && mBleManager.bluetoothAdapter.isEnabled()) {
			return true;
		}
		else {
			return false;
		}
	}
	
	public void registerTrackerCallback(TrackerCallback trackerCallback) {
		mTrackerCallback = trackerCallback;
	}
	
	/**
	 * The list is stored by reference, so changes the caller makes to it later are seen by the
	 * next Sync().
	 */
	public void setTargetTracker(ArrayList<Tracker> trackerList) {
		mBleManager.trackers = trackerList;
	}
	
	/**
	 * Callers implement this interface. OnNumberOfStepRecord receives BleListener's
	 * OnNumberOfRecord, and the other three methods map one-to-one.
	 */
	public interface TrackerCallback {
		
		public abstract void OnTrackerUpdated(Tracker tracker);
		
		public abstract void OnStepRecordUpdated(String trackerMacAddress, long timestamp, int sampleInterval, int stepValue);
	
		public abstract void OnNumberOfStepRecord(String trackerMacAddress, int numberOfStepRecord);
		
		public abstract void OnNumberOfStep(String trackerMacAddress, int numberOfStep);
	}
	
}
