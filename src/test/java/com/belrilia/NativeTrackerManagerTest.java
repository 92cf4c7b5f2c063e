/*
 * Runs NativeTrackerManager under Robolectric against SimulatedTracker devices, as the React
 * Native host would. setUp captures every emitted event as an "eventName data" string and every
 * array that syncData's second callback receives. Each test makes a tracker advertise, scans,
 * advances the main looper, and compares the captures with strings built from the same records.
 * Stepping runOneTask until a given event appears lets a test act in the middle of a sync.
 */
package com.belrilia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lanvalix.trackerlib.simulated.SimulatedTracker;
import org.lanvalix.trackerlib.simulated.SimulatedTracker.Record;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeTrackerManagerTest {

  private static final String TRACKER = "C4:7C:8D:6A:12:34";
  /**
   * No simulated tracker advertises this address, so a scan of it finds nothing.
   */
  private static final String NOBODY = "C4:7C:8D:6A:00:00";
  private static final long START = 1718000000L;

  private final List<String> events = new ArrayList<>();
  /**
   * One array per ending scan, as handed to syncData's second callback.
   */
  private final List<WritableArray> synced = new ArrayList<>();
  private NativeTrackerManager module;

  @Before
  public void setUp() {
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    context.setJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class,
        (eventName, data) -> events.add(eventName + " " + data));
    module = (NativeTrackerManager) new NativeTrackerPackage().createNativeModules(context).get(0);
    module.syncData(args -> { }, args -> synced.add((WritableArray) args[0]));
  }

  /**
   * Records are spaced interval seconds apart from START, each with that interval and i + 1 steps;
   * indexes in zeroSteps get 0 steps instead. For example, records(3, 300, 2) gives times START,
   * START + 300 and START + 600 with steps 1, 2 and 0.
   */
  private static List<Record> records(int count, int interval, int... zeroSteps) {
    List<Record> records = new ArrayList<>();
    for (int i = 0; i < count; i++) {
      records.add(new Record(START + (long) i * interval, interval, i + 1));
    }
    for (int i : zeroSteps) {
      records.set(i, new Record(START + (long) i * interval, interval, 0));
    }
    return records;
  }

  /**
   * idleFor moves the simulated clock on and runs every main-looper task due by then, the
   * tracker's replies and the module's timers alike.
   */
  private static void run(int seconds) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
  }

  /**
   * Rebuilds a record map as WritableMap prints it: keys in the order they were put, with the step
   * count under step and the 1-based arrival number under received.
   */
  private static String record(Record record, int received) {
    return "{time=" + record.time + ", interval=" + record.interval + ", step=" + record.steps
        + ", received=" + received + "}";
  }

  /** Every record, numbered from 1 as received. */
  private static List<String> received(List<Record> records) {
    List<String> lines = new ArrayList<>();
    for (int i = 0; i < records.size(); i++) {
      lines.add(record(records.get(i), i + 1));
    }
    return lines;
  }

  /**
   * The trailing space keeps one name from matching another that merely starts with it; the
   * returned strings hold only the data part.
   */
  private List<String> events(String name) {
    List<String> some = new ArrayList<>();
    for (String event : events) {
      if (event.startsWith(name + " ")) {
        some.add(event.substring(name.length() + 1));
      }
    }
    return some;
  }

  @Test
  public void scanOfAnArchiveTrackerEmitsItsRecordsAndHandsThemToSyncData() {
    List<Record> records = records(5, 300);
    new SimulatedTracker(TRACKER, false, null, records).advertise();

    module.scanDeviceWithAddress(TRACKER);
    run(5);

    List<String> statuses = events("UpdateTrackerStatus");
    // Only the first five statuses are pinned, so anything emitted after Completed does not fail
    // the test.
    assertEquals("[{status=Ready}, {status=Connecting}, {status=Connected}, {status=SyncData}, {status=Completed}]",
        statuses.subList(0, 5).toString());
    assertEquals("[{totalRecord=5}]", events("UpdateTotalNumberOfData").toString());
    List<String> expected = received(records);
    assertEquals(expected, events("UpdateRecord"));
    assertEquals(1, synced.size());
    assertEquals(expected.toString(), synced.get(0).toString());
  }

  @Test
  public void scanOfALiveTrackerEmitsItsRecordsAndStepTotal() {
    List<Record> records = records(8, 60);
    new SimulatedTracker(TRACKER, true, "20191001", records).advertise();

    module.scanDeviceWithAddress(TRACKER);
    run(5);

    // The live total counts value slots, not records: 8 records fill one page of 10 values, which
    // gives 10.
    assertEquals("[{totalRecord=10}]", events("UpdateTotalNumberOfData").toString());
    assertEquals(8, events("UpdateRecord").size());
    assertEquals(record(records.get(7), 8), events("UpdateRecord").get(7));
    // The sum of steps 1 through 8.
    assertEquals("[{totalStep=36}]", events("UpdateTotalNumberOfStep").toString());
    // Only the 8 real records are handed over; the page's two empty slots are not.
    assertEquals(8, synced.get(0).size());
  }

  @Test
  public void scanOfAnAddressNoTrackerAnswersGivesUpAfterTenSeconds() {
    module.scanDeviceWithAddress(NOBODY);
    // Nine seconds pass without a single event, and by eleven the scan has given up, so its time
    // limit lies in between.
    run(9);
    assertEquals(0, events.size());
    run(2);

    assertEquals("[{status=Unknown}]", events("UpdateTrackerStatus").toString());
    assertTrue(synced.isEmpty());
  }

  @Test
  public void aSyncEndingWithoutCompletingHandsOverTheRecordsSoFar() {
    // The third record has zero steps and is never emitted, so the sync does not complete; it ends
    // as Disconnected within 35 seconds and hands over the two records received.
    List<Record> records = records(3, 300, 2);
    new SimulatedTracker(TRACKER, false, null, records).advertise();

    module.scanDeviceWithAddress(TRACKER);
    run(5);
    assertTrue(synced.isEmpty());
    run(30);

    assertTrue(events("UpdateTrackerStatus").contains("{status=Disconnected}"));
    assertFalse(events("UpdateTrackerStatus").contains("{status=Completed}"));
    assertEquals(1, synced.size());
    assertEquals("[" + record(records.get(0), 1) + ", " + record(records.get(1), 2) + "]", synced.get(0).toString());
  }

  @Test
  public void aLinkDroppedBeforeTheSyncStartsEndsItAsDisconnected() {
    new SimulatedTracker(TRACKER, false, null, records(3, 300)).advertise();

    module.scanDeviceWithAddress(TRACKER);
    // Running one task at a time stops the test right after Connected, before SyncData.
    while (!events("UpdateTrackerStatus").contains("{status=Connected}")) {
      shadowOf(Looper.getMainLooper()).runOneTask();
    }
    // Drops the link from the device's side while the module is connected.
    shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(TRACKER))
        .simulateGattConnectionChange(0, BluetoothProfile.STATE_DISCONNECTED);
    run(5);

    // Index 3 follows Ready, Connecting and Connected; the one array handed over is empty.
    assertEquals("{status=Disconnected}", events("UpdateTrackerStatus").get(3));
    assertEquals("[[]]", synced.toString());
  }

  @Test
  public void aSecondScanEndsTheFirstAndSyncsAfresh() {
    List<Record> records = records(6, 300);
    new SimulatedTracker(TRACKER, false, null, records).advertise();

    module.scanDeviceWithAddress(TRACKER);
    while (events("UpdateRecord").size() < 2) {
      shadowOf(Looper.getMainLooper()).runOneTask();
    }
    // From here on, only the second scan's events are compared.
    events.clear();
    module.scanDeviceWithAddress(TRACKER);
    run(40);

    List<String> expected = received(records);
    assertEquals(expected, events("UpdateRecord"));
    // There is a single array: the interrupted scan hands nothing over and reports no
    // Disconnected.
    assertEquals("[" + expected.toString() + "]", synced.toString());
    assertFalse(events("UpdateTrackerStatus").contains("{status=Disconnected}"));
  }

  @Test
  public void stopScanEndsTheScanAndItsTimeout() {
    module.scanDeviceWithAddress(NOBODY);
    run(5);
    // The stop comes five seconds in, well before the time limit; ten more seconds then pass with
    // no Unknown emitted.
    module.stopScan();
    run(10);

    assertEquals(0, events.size());
    // No scan callback is left registered with the LE scanner.
    assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
  }

  @Test
  public void clearRecordStartsTheRecordsOver() {
    List<Record> records = records(6, 300);
    new SimulatedTracker(TRACKER, false, null, records).advertise();

    module.scanDeviceWithAddress(TRACKER);
    while (events("UpdateRecord").size() < 4) {
      shadowOf(Looper.getMainLooper()).runOneTask();
    }
    // Clears after four records have arrived, while the sync is still running.
    module.clearRecord();
    run(5);

    // The fifth record is numbered 1 again, and only the records after the clear are handed over.
    assertEquals(record(records.get(4), 1), events("UpdateRecord").get(4));
    assertEquals("[" + record(records.get(4), 1) + ", " + record(records.get(5), 2) + "]", synced.get(0).toString());
  }
}
