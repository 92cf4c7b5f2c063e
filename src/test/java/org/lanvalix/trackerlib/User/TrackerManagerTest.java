/*
 * Drives TrackerManager itself under Robolectric against SimulatedTracker devices of both
 * protocols, archive and live. A registered TrackerCallback turns every status change, record,
 * record count and step total into one "address kind value" line, so the tests compare plain
 * string lists. statuses() gives each status line once, in first-seen order, and data() gives the
 * non-status lines a sync should produce. The scenarios cover single syncs, a target list walked
 * in order, Update, calls made while a run is under way, empty and zero-step data, and Bluetooth
 * off.
 */
package org.lanvalix.trackerlib.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lanvalix.trackerlib.simulated.SimulatedTracker;
import org.lanvalix.trackerlib.simulated.SimulatedTracker.Record;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrackerManagerTest {

  private static final String ARCHIVE = "C4:7C:8D:6A:12:34";
  private static final String LIVE = "C4:7C:8D:6A:56:78";
  private static final long START = 1718000000L;

  private final List<String> events = new ArrayList<>();
  private TrackerManager manager;
  /**
   * Statuses are read from the Tracker object's fields at each call; the other methods get the
   * address and values directly.
   */
  private final TrackerManager.TrackerCallback callback = new TrackerManager.TrackerCallback() {
    @Override
    public void OnTrackerUpdated(Tracker tracker) {
      events.add(tracker.trackerMacAddress + " status " + tracker.trackerStatus);
    }

    @Override
    public void OnStepRecordUpdated(String mac, long timestamp, int sampleInterval, int stepValue) {
      events.add(mac + " record " + timestamp + "," + sampleInterval + "," + stepValue);
    }

    @Override
    public void OnNumberOfStepRecord(String mac, int numberOfStepRecord) {
      events.add(mac + " count " + numberOfStepRecord);
    }

    @Override
    public void OnNumberOfStep(String mac, int numberOfStep) {
      events.add(mac + " steps " + numberOfStep);
    }
  };

  @Before
  public void setUp() {
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    manager = new TrackerManager(RuntimeEnvironment.getApplication());
    manager.registerTrackerCallback(callback);
  }

  /** count records from START, spaced by their interval, with steps 1, 2, 3, ... */
  private static List<Record> records(int count, int interval) {
    List<Record> records = new ArrayList<>();
    for (int i = 0; i < count; i++) {
      records.add(new Record(START + (long) i * interval, interval, i + 1));
    }
    return records;
  }

  private static void run(int seconds) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
  }

  /** The count, then each record with steps, as the callback should see them. */
  private static List<String> data(String mac, int count, List<Record> records) {
    // count is passed in because a live tracker reports whole pages of ten values rather than its
    // record count; records with zero steps are left out because the callback never sees them.
    List<String> lines = new ArrayList<>();
    lines.add(mac + " count " + count);
    for (Record record : records) {
      if (record.steps != 0) {
        lines.add(mac + " record " + record.time + "," + record.interval + "," + record.steps);
      }
    }
    return lines;
  }

  /**
   * Keeps the lines that contain kind when matching is true, or that lack it when false; events("
   * status ", false) thus gives every record, count and step line.
   */
  private List<String> events(String kind, boolean matching) {
    List<String> some = new ArrayList<>(events);
    some.removeIf(line -> line.contains(kind) != matching);
    return some;
  }

  /** Each status line once, in the order first seen. */
  private List<String> statuses() {
    // A status reported more than once appears once, at its first position.
    return new ArrayList<>(new LinkedHashSet<>(events(" status ", true)));
  }

  private static List<String> statuses(String mac, String... statuses) {
    List<String> lines = new ArrayList<>();
    for (String status : statuses) {
      lines.add(mac + " status " + status);
    }
    return lines;
  }

  @Test
  public void isBluetoothAdapterEnabledFollowsTheAdapter() {
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
    assertFalse(manager.isBluetoothAdapterEnabled());
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    assertTrue(manager.isBluetoothAdapterEnabled());
  }

  @Test
  public void aSyncWithBluetoothOffGivesUpAsUnknown() {
    // With Bluetooth off, and no LE scanning while it is off, the adapter gives no LE scanner.
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false);
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
    // The manager is rebuilt so that it starts with the adapter already off; eleven seconds then
    // let the scan time out.
    manager = new TrackerManager(RuntimeEnvironment.getApplication());
    manager.registerTrackerCallback(callback);

    manager.Sync(new Tracker(ARCHIVE));
    run(11);

    assertEquals(statuses(ARCHIVE, "Unknown"), statuses());
  }

  @Test
  public void syncReadsEveryRecordOfAnArchiveTracker() {
    List<Record> records = records(6, 300);
    new SimulatedTracker(ARCHIVE, false, null, records).advertise();

    manager.Sync(new Tracker(ARCHIVE));
    run(5);

    assertEquals(statuses(ARCHIVE, "Ready", "Connecting", "Connected", "SyncData", "Completed"), statuses());
    assertEquals(data(ARCHIVE, 6, records), events(" status ", false));
  }

  @Test
  public void syncReadsEveryPageOfALiveTrackerOnNewAndOldFirmware() {
    // 52 records at 60 s make six pages, so the count is 60; the step total is 1 + 2 + ... + 52 =
    // 1378.
    List<Record> records = records(52, 60);
    new SimulatedTracker(LIVE, true, "20190830", records).advertise();
    manager.Sync(new Tracker(LIVE));
    run(5);

    List<String> data = data(LIVE, 60, records);
    data.add(LIVE + " steps " + 52 * 53 / 2);
    assertEquals(statuses(LIVE, "Ready", "Connecting", "Connected", "SyncData", "Completed"), statuses());
    assertEquals(data, events(" status ", false));

    events.clear();
    // With the older firmware date, 15 records make two pages and a count of 20, and no step-total
    // line is expected.
    List<Record> old = records(15, 120);
    new SimulatedTracker(ARCHIVE, true, "20190822", old).advertise();
    manager.Sync(new Tracker(ARCHIVE));
    run(5);

    assertEquals(statuses(ARCHIVE, "Ready", "Connecting", "Connected", "SyncData", "Completed"), statuses());
    assertEquals(data(ARCHIVE, 20, old), events(" status ", false));
  }

  @Test
  public void aLivePageSentTwiceIsCountedOnce() {
    List<Record> records = records(40, 60);
    SimulatedTracker tracker = new SimulatedTracker(LIVE, true, "20190830", records);
    // 40 records make four pages; when a batch holds several pages the first page is sent twice,
    // yet each record must show up once.
    tracker.repeatsFirstPage = true;
    tracker.advertise();

    manager.Sync(new Tracker(LIVE));
    run(5);

    List<String> data = data(LIVE, 40, records);
    data.add(LIVE + " steps " + 40 * 41 / 2);
    assertEquals(data, events(" status ", false));
  }

  @Test
  public void syncOfATargetListWalksItInOrderAndSkipsAMissingTracker() {
    String missing = "C4:7C:8D:6A:00:00";
    List<Record> archiveRecords = records(3, 300);
    List<Record> liveRecords = records(10, 60);
    new SimulatedTracker(ARCHIVE, false, null, archiveRecords).advertise();
    new SimulatedTracker(LIVE, true, "20200101", liveRecords).advertise();
    // The middle address has no tracker behind it.
    manager.setTargetTracker(new ArrayList<>(Arrays.asList(
        new Tracker(ARCHIVE), new Tracker(missing), new Tracker(LIVE))));

    manager.Sync();
    // Ten seconds in, the missing tracker has not yet timed out, since its scan starts only after
    // the archive tracker's sync ends.
    run(10);
    assertFalse(events.contains(missing + " status Unknown"));
    run(5);

    List<String> expected = statuses(ARCHIVE, "Ready", "Connecting", "Connected", "SyncData", "Completed");
    // The missing tracker is given up as Unknown, and the walk goes on to LIVE.
    expected.addAll(statuses(missing, "Unknown"));
    expected.addAll(statuses(LIVE, "Ready", "Connecting", "Connected", "SyncData", "Completed"));
    assertEquals(expected, statuses());
    List<String> data = data(ARCHIVE, 3, archiveRecords);
    data.addAll(data(LIVE, 10, liveRecords));
    // 1 + 2 + ... + 10 = 55; ten records fill one page, so the count is 10.
    data.add(LIVE + " steps 55");
    assertEquals(data, events(" status ", false));

    // The run has ended, so a later Sync starts over.
    events.clear();
    // The target list is kept, so the same three trackers are walked again.
    manager.Sync();
    run(5);
    assertTrue(events.contains(ARCHIVE + " status Completed"));
  }

  @Test
  public void updateConnectsAndCompletesWithoutRecords() {
    new SimulatedTracker(ARCHIVE, false, null, records(6, 300)).advertise();

    manager.Update(new Tracker(ARCHIVE));
    // Long enough for the 30 s idle timer, which must not end it again.
    run(40);

    // Update goes from Connected straight to Completed, with no SyncData, records or count.
    assertEquals(statuses(ARCHIVE, "Ready", "Connecting", "Connected", "Completed"), statuses());
    assertEquals(Collections.emptyList(), events(" status ", false));
  }

  @Test
  public void aSyncDuringARunIsIgnored() {
    new SimulatedTracker(ARCHIVE, false, null, records(2, 300)).advertise();
    new SimulatedTracker(LIVE, true, "20200101", records(10, 60)).advertise();

    manager.Sync(new Tracker(ARCHIVE));
    // Both calls land while the archive run is going and are dropped, so LIVE gets no line at all.
    manager.Sync(new Tracker(LIVE));
    manager.Update(new Tracker(LIVE));
    run(5);

    assertEquals(Collections.emptyList(), events(LIVE, true));
    assertTrue(events.contains(ARCHIVE + " status Completed"));
  }

  @Test
  public void aTrackerWithoutRecordsCompletesAtOnce() {
    new SimulatedTracker(ARCHIVE, false, null, new ArrayList<>()).advertise();
    new SimulatedTracker(LIVE, true, "20190822", new ArrayList<>()).advertise();
    manager.setTargetTracker(new ArrayList<>(Arrays.asList(new Tracker(ARCHIVE), new Tracker(LIVE))));

    manager.Sync();
    run(5);

    // With no records, the archive tracker still passes through SyncData, while the live one
    // completes right after Connected and reports no step total.
    List<String> expected = statuses(ARCHIVE, "Ready", "Connecting", "Connected", "SyncData", "Completed");
    expected.addAll(statuses(LIVE, "Ready", "Connecting", "Connected", "Completed"));
    assertEquals(expected, statuses());
    assertEquals(Arrays.asList(ARCHIVE + " count 0", LIVE + " count 0"), events(" status ", false));
  }

  @Test
  public void aZeroStepRecordIsDroppedAndTheIdleTimerEndsTheSync() {
    List<Record> records = records(3, 300);
    // The middle record has zero steps: data() leaves it out while the count stays 3.
    records.set(1, new Record(START + 300, 300, 0));
    new SimulatedTracker(ARCHIVE, false, null, records).advertise();

    manager.Sync(new Tracker(ARCHIVE));
    run(5);
    assertEquals(data(ARCHIVE, 3, records), events(" status ", false));
    assertFalse(events.contains(ARCHIVE + " status Disconnected"));

    // The sync never completes; it ends as Disconnected only after the 30-second idle timer.
    run(30);
    assertEquals(statuses(ARCHIVE, "Ready", "Connecting", "Connected", "SyncData", "Disconnected"), statuses());
  }
}
