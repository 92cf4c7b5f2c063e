package org.lanvalix.trackerlib.User;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrackerManagerTest {

  @Test
  public void isBluetoothAdapterEnabledFollowsTheAdapter() {
    TrackerManager manager = new TrackerManager(RuntimeEnvironment.getApplication());
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
    assertFalse(manager.isBluetoothAdapterEnabled());
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    assertTrue(manager.isBluetoothAdapterEnabled());
  }
}
