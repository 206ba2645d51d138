/*
 * Shared set-up for the bike tests, which are parameterised by protocol: the Parameters list feeds
 * "AA" and "FD" to the subclass constructor, which turns the name into the feiShen flag. Tests
 * first call mainWithBikeInRange or mainConnected, which fill bike and main; setting, drag and
 * report then act on those. What the app saved is read back through pref.
 */
package com.elmetro.evercross.bluetoothcore;

import android.app.Activity;
import android.widget.SeekBar;

import com.elmetro.evercross.AppTest;
import com.elmetro.evercross.R;
import com.elmetro.evercross.utils.MyApplication;
import com.elmetro.evercross.vehicle.MainActivity;

import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.util.Arrays;
import java.util.List;

import bike.BikeStandIn;

import static org.robolectric.Shadows.shadowOf;

/** Base of the bike tests: the bike stand-in in range, found and unlocked from Main; run per protocol. */
public abstract class BikeTest extends AppTest {
    /**
     * True only for "FD"; any other protocol name means the AA bike.
     */
    protected boolean feiShen;
    protected BikeStandIn bike;
    protected MainActivity main;

    @Parameters(name = "{0}")
    public static List<String> protocols() {
        return Arrays.asList("AA", "FD");
    }

    protected BikeTest(String protocol) {
        feiShen = "FD".equals(protocol);
    }

    /** Bluetooth on, the bike in scans; Main shown. */
    protected void mainWithBikeInRange() {
        bike = bikeInRange(feiShen);
        main = open(MainActivity.class);
    }

    /** Main shown, the bike connected and unlocked from it. */
    protected void mainConnected() throws Exception {
        mainWithBikeInRange();
        connect(main, bike);
    }

    protected Activity setting() throws Exception {
        Activity setting = openFrom(main, R.id.main_setting);
        // Waits one report after opening, so the setting screen already shows values from the
        // bike.
        report();
        return setting;
    }

    /** The bike's next report (it reports every second). */
    protected static void report() {
        pass(1000);
    }

    /** A drag of the slider to the position, as the user lets go of it. */
    protected static void drag(Activity activity, int id, int progress) {
        SeekBar bar = activity.findViewById(id);
        // Calling the listener's start and stop around setProgress makes the app see a whole drag,
        // including what it does on let-go, which setProgress alone would not trigger.
        shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    protected static int progress(Activity activity, int id) {
        return ((SeekBar) activity.findViewById(id)).getProgress();
    }

    protected static String pref(String key) {
        // String.valueOf turns a missing key into "null" and a boolean into "true" or "false", so
        // tests compare strings whatever type the app stored.
        return String.valueOf(MyApplication.preferences.getAll().get(key));
    }
}
