/*
 * Reads optional step records from a CSV file, makes a SimulatedTracker advertise them, and gives
 * a ReactApplicationContext an event emitter that prints each event and watches for an ending
 * status. The module is taken from NativeTrackerPackage as the host would get it, and syncData's
 * callbacks are set before the scan. The main looper is then advanced one simulated second at a
 * time, which is when the tracker's replies and the module's timers run.
 */
package com.belrilia;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lanvalix.trackerlib.simulated.SimulatedTracker;
import org.lanvalix.trackerlib.simulated.SimulatedTracker.Record;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Does the React Native host's part for one scan of a simulated tracker and prints what the JS side
 * gets. Run it as the README shows: mvn -q test -Dtest=NativeTrackerExample -Dtracker=ADDRESS
 * -Dkind=archive|live -Dfirmware=yyyyMMdd -Drecords=FILE -Dscan=ADDRESS
 */
@RunWith(RobolectricTestRunner.class)
public class NativeTrackerExample {

  /**
   * Set once a Completed, Disconnected or Unknown status arrives; it ends the looper loop early.
   */
  private boolean ended;

  @Test
  public void scan() throws Exception {
    String address = System.getProperty("tracker", "C4:7C:8D:6A:12:34");
    List<Record> records = new ArrayList<>();
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    String file = System.getProperty("records");
    // Without -Drecords the tracker holds no records; a line that does not split into exactly
    // three comma-separated fields, such as a header, is skipped.
    for (String line : file == null ? new ArrayList<String>() : Files.readAllLines(Paths.get(file))) {
      String[] fields = line.split(",");
      if (fields.length == 3) {
        // The time is read in the JVM's default zone and kept as epoch seconds.
        records.add(new Record(format.parse(fields[0].trim()).getTime() / 1000,
            Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[2].trim())));
      }
    }
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    new SimulatedTracker(address, "live".equals(System.getProperty("kind")),
        System.getProperty("firmware", "20190830"), records).advertise();

    ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    context.setJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class, (eventName, data) -> {
      System.out.println("\nevent " + eventName + " " + data);
      // Only UpdateTrackerStatus carries a status map; every other event gives an empty status,
      // which never ends the run.
      String status = eventName.equals("UpdateTrackerStatus") ? ((WritableMap) data).getString("status") : "";
      ended |= Arrays.asList("Completed", "Disconnected", "Unknown").contains(status);
    });
    NativeTrackerManager module = (NativeTrackerManager) new NativeTrackerPackage().createNativeModules(context).get(0);
    module.syncData(args -> { }, args -> System.out.println("\nsyncData callback " + args[0]));
    module.scanDeviceWithAddress(System.getProperty("scan", address));
    // The loop caps the run at 60 simulated seconds when no ending status comes.
    for (int second = 0; second < 60 && !ended; second++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
  }
}
