/*
 * Exposes a React Native module that syncs step data from one BLE tracker picked by address, and
 * relays that tracker's progress to JavaScript as device events. scanDeviceWithAddress ends any
 * earlier run, builds a fresh TrackerManager, registers mTrackerCallback and starts a
 * single-tracker sync. The callback then updates the shared fields and emits the events
 * "UpdateTrackerStatus", "UpdateRecord", "UpdateTotalNumberOfData" and "UpdateTotalNumberOfStep".
 * Each step record is also appended to trackerData, which goes to the callback stored by syncData
 * once the tracker reports a finished status.
 */
package com.belrilia;

import android.util.Log;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.lanvalix.trackerlib.User.Tracker;
import org.lanvalix.trackerlib.User.TrackerManager;

public class NativeTrackerManager extends ReactContextBaseJavaModule {
  private static final String DURATION_SHORT_KEY = "SHORT";
  private static final String DURATION_LONG_KEY = "LONG";
  private static final String LOG_TAG = "NatievTrackerLibrary";
  private String trackerStatus;
  /**
   * numOfRecordOnTracker keeps the record total the tracker reports, and numOfStepOnTracker keeps
   * its step total. numOfRecordReceived counts the records appended since the last reset and
   * numbers each of them.
   */
  private int numOfRecordOnTracker, numOfStepOnTracker, numOfRecordReceived;
  /**
   * setTargetTracker gives this same list object to the BleManager. OnTrackerUpdated matches
   * incoming status updates against it by address.
   */
  private ArrayList<Tracker> trackerList = new ArrayList<Tracker>();
  private TrackerManager mTrackerManager;
  /**
   * Set by syncData. It is invoked at most once with trackerData and then set back to null.
   */
  private Callback syncDataCallBack;
  /**
   * Holds one map per step record. scanDeviceWithAddress and clearRecord replace it with a new
   * array instead of emptying it.
   */
  private WritableArray trackerData = new WritableNativeArray();

  public NativeTrackerManager(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  /**
   * Emits through the application context that was given to the constructor.
   */
  private void sendEvent(String eventName, @Nullable WritableMap params) {
    sendEvent(getReactApplicationContext(), eventName, params);
  }

  /**
   * JavaScript listeners subscribe to RCTDeviceEventEmitter by eventName. params may be null,
   * which emits the event with no payload.
   */
  private void sendEvent(ReactContext reactContext, String eventName, @Nullable WritableMap params) {
    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
        .emit(eventName, params);
  }

  @ReactMethod
  public void scanDeviceWithAddress(String deviceAddress) {
    Log.d(LOG_TAG, String.format("Native > scanDeviceWithAddress, Address: %s", deviceAddress));
    if (mTrackerManager != null) {
      // An earlier scan or connection ends here, and its events no longer reach this module.
      mTrackerManager.registerTrackerCallback(null);
      mTrackerManager.stopScan();
      mTrackerManager.disconnect();
    }
    // A new list is made because the earlier BleManager still holds the old list object as its
    // trackers.
    trackerList = new ArrayList<Tracker>();
    trackerList.add(new Tracker(deviceAddress));
    // Each scan gets its own TrackerManager, and with it a new BleManager whose syncing flag
    // starts false. A run left unfinished by the earlier manager therefore cannot block the Sync
    // call below.
    mTrackerManager = new TrackerManager(getReactApplicationContext());

    mTrackerManager.setTargetTracker(trackerList);
    mTrackerManager.registerTrackerCallback(mTrackerCallback);

    // Counters and records are reset before Sync, so the first record of this run is numbered 1.
    numOfRecordOnTracker = 0;
    numOfRecordReceived = 0;
    this.trackerData = new WritableNativeArray();
    // Starts a SINGLE-mode sync for the one target. All further results arrive through
    // mTrackerCallback.
    mTrackerManager.Sync(trackerList.get(0));
  }

  @ReactMethod
  public void stopScan() {
    Log.d(LOG_TAG, "Native > stopScan");
    if (mTrackerManager != null) {
      mTrackerManager.stopScan();
    }
  }

  @ReactMethod
  public void syncData(Callback callback, Callback syncDataCallback) {
    this.syncDataCallBack = syncDataCallback;
  }

  @ReactMethod
  public void clearRecord() {
    Log.d(LOG_TAG, "Native > clearRecord");
    numOfRecordOnTracker = 0;
    numOfRecordReceived = 0;
    this.trackerData = new WritableNativeArray();
  }

  /**
   * Receives the events that TrackerManager forwards. It keeps the module's counters and records
   * up to date and turns each event into a JavaScript event.
   */
  private TrackerManager.TrackerCallback mTrackerCallback = new TrackerManager.TrackerCallback() {

    @Override
    public void OnTrackerUpdated(Tracker tracker) {
      // Matching is by exact string equality of the address. A status for an address that is not
      // in trackerList changes nothing and emits nothing.
      for (Tracker t : trackerList) {
        if (t.trackerMacAddress.equals(tracker.trackerMacAddress)) {
          t.trackerStatus = tracker.trackerStatus;

          WritableMap params = Arguments.createMap();
          params.putString("status", tracker.trackerStatus);

          /** Tracker status indicator **/
          trackerStatus = tracker.trackerStatus;
          System.out.print("***Tracker Status: " + trackerStatus);
          // If syncDataCallBack defined and trackerStatus is "Completed",
          // Return trackerData record
          if (trackerStatus.equals("Completed") || trackerStatus.equals("5")) {
            System.out.print("***Tracker Completed");
            if (syncDataCallBack != null) {
              System.out.print("***Tracker callback to sync data");
              syncDataCallBack.invoke(trackerData);
              syncDataCallBack = null;
            }
          } else if (trackerStatus.equals("Disconnected")) {
            System.out.print("***Tracker Completed");
            if (syncDataCallBack != null) {
              System.out.print("***Tracker callback to sync data");
              syncDataCallBack.invoke(trackerData);
              syncDataCallBack = null;
            }
          }

          // The status event is emitted for every status, including those that just answered the
          // callback.
          sendEvent("UpdateTrackerStatus", params);
          // Stops at the first tracker with a matching address.
          break;
        }
      }
    }

    @Override
    public void OnStepRecordUpdated(String trackerMacAddress, long timestamp, int sampleInterval, int stepValue) {
      // The timestamp is used as milliseconds since the epoch. The date and time strings use the
      // device's default time zone and appear only in the log.
      long timeInMillis = timestamp;
      Date date = new Date(timeInMillis);
      SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
      SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm:ss");
      String formattedDate = dateFormatter.format(date);
      String formattedTime = timeFormatter.format(date);

      String msg = "Step Record Details: "
          + "[Tracker: " + trackerMacAddress + "] "
          + "[Timestamp: " + timestamp + "] "
          + "[TimestampInMills: " + timeInMillis + "] "
          + "[Date: " + formattedDate + "]"
          + "[Time: " + formattedTime + "]"
          + "[Interval: " + sampleInterval + "]"
          + "[StepCount: " + stepValue + "]\n";
      Log.i("Step Record", msg);

      // Incremented before the maps are built, so the first record carries received = 1.
      numOfRecordReceived++;

      WritableMap stepRecord = Arguments.createMap();
      // The millisecond value goes out as a string because it exceeds the int range that putInt
      // accepts.
      stepRecord.putString("time", String.valueOf(timeInMillis));
      stepRecord.putInt("interval", sampleInterval);
      stepRecord.putInt("step", stepValue);
      stepRecord.putInt("received", numOfRecordReceived);

      // stepRecord now belongs to trackerData, so a second map with the same fields is built for
      // the event below.
      trackerData.pushMap(stepRecord);

      WritableMap params = Arguments.createMap();
      params.putString("time", String.valueOf(timeInMillis));
      params.putInt("interval", sampleInterval);
      params.putInt("step", stepValue);
      params.putInt("received", numOfRecordReceived);

      sendEvent("UpdateRecord", params);
    }

    @Override
    public void OnNumberOfStepRecord(String trackerMacAddress, int numOfStepRecord) {
      // The reported total is stored and emitted. It is not compared here with the number of
      // records received.
      numOfRecordOnTracker = numOfStepRecord;
      Log.d(LOG_TAG, "OnNumberOfStepRecord -> Number Of Record: " + numOfRecordOnTracker);

      WritableMap params = Arguments.createMap();
      params.putInt("totalRecord", numOfStepRecord);

      sendEvent("UpdateTotalNumberOfData", params);
    }

    @Override
    public void OnNumberOfStep(String trackerMacAddress, int numOfStep) {
      // Stored and emitted as a total. It is not used anywhere else in this class.
      numOfStepOnTracker = numOfStep;
      Log.i("Step Number", "The step number of [Tracker: " + trackerMacAddress + "] is " + numOfStep);

      WritableMap params = Arguments.createMap();
      params.putInt("totalStep", numOfStep);

      sendEvent("UpdateTotalNumberOfStep", params);
    }
  };

  @Override
  public String getName() {
    // JavaScript looks up the module under this name.
    return "NativeTrackerManager";
  }
}
