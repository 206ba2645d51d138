/*
 * Checks unlocking from Main's connect button for both protocols: a wrong password is refused with
 * a toast and Discover stays, then the right one unlocks the bike, closes Discover and stores the
 * connection prefs. It also checks that Discover closes with a message when the phone lacks BLE or
 * Bluetooth. The tests set feiShen themselves, so the class is built once with the fixed "AA".
 */
package com.elmetro.evercross.bluetoothcore;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.elmetro.evercross.R;
import com.elmetro.evercross.vehicle.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Find, connect to and unlock the bike. */
public class DiscoverTest extends BikeTest {

    public DiscoverTest() {
        super("AA");
    }

    @Test
    public void unlockAA() throws Exception {
        unlock(false);
    }

    @Test
    public void unlockFD() throws Exception {
        unlock(true);
    }

    private void unlock(boolean fd) throws Exception {
        // Must be set before mainWithBikeInRange, which reads it to choose the bike's protocol.
        feiShen = fd;
        mainWithBikeInRange();
        click(main, R.id.main_connect);
        Activity discover = discover(main, bike);
        bikePassword("123456");
        assertEquals(discover.getString(R.string.bluetooth_alert_connect_error1_message), toast());
        assertFalse(discover.isFinishing());
        assertFalse(bike.unlocked);
        // "false", not "null", so a refused password makes the app store isConnect rather than
        // leave it unset.
        assertEquals("false", pref("isConnect"));

        bikePassword("000000");
        assertTrue(discover.isFinishing());
        assertTrue(bike.unlocked);
        assertEquals("true", pref("isConnect"));
        assertEquals("000000", pref("blue_password"));
        // Lets one report arrive before isFeiShen is compared with the protocol in use.
        report();
        assertEquals(String.valueOf(fd), pref("isFeiShen"));
    }

    /** Without BLE, or without Bluetooth, the screen says so and closes, nothing else. */
    @Test
    public void stopsWhenNotSupported() throws Exception {
        Activity main = open(MainActivity.class);
        // Robolectric's package manager lacks the BLE feature here, so the first attempt stops at
        // the BLE check; the second turns BLE on and Bluetooth off to reach the next check.
        assertFalse(RuntimeEnvironment.getApplication().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE));
        closesSaying(main, R.string.ble_not_supported);

        shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        closesSaying(main, R.string.error_bluetooth_not_supported);
    }

    private static void closesSaying(Activity main, int message) {
        click(main, R.id.main_connect);
        // The intent that Main's tap queued is built here directly, and its controller is kept so
        // the screen can be destroyed.
        ActivityController<DiscoverActivity> discover = Robolectric.buildActivity(DiscoverActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        assertEquals(main.getString(message), toast());
        assertTrue(discover.get().isFinishing());
        // Destroying the closed screen ends its lifecycle before the next attempt from the same
        // Main.
        discover.destroy();
    }
}
