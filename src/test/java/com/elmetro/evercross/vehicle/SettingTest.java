/*
 * Works Setting's controls in each protocol against the connected bike: the unit switch, the max
 * speed, power and sensitivity sliders, the auto-off dialog and the rename dialog. Commands are
 * read back from the bike's fields after pass(200), reports arrive through report(), and the sent,
 * autoOff and rename helpers wrap the slider and dialog steps. Units start in mph; one
 * switch_style click turns them to km/h.
 */
package com.elmetro.evercross.vehicle;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;

import com.elmetro.evercross.R;
import com.elmetro.evercross.bluetoothcore.BikeTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import bike.BikeStandIn;

import static org.junit.Assert.assertEquals;

/** Settings in both protocols: the frames the bike reports and the commands sent to it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SettingTest extends BikeTest {
    /**
     * Indexed by autoOff's choice: 0 to 4 stand for 10, 30, 60, 90 and 120 minutes, the order
     * everyCommandReachesTheBike checks.
     */
    private static final int[] TIMES = {R.id.shutdown_time_10, R.id.shutdown_time_30, R.id.shutdown_time_60,
            R.id.shutdown_time_90, R.id.shutdown_time_120};

    public SettingTest(String protocol) {
        super(protocol);
    }

    @Test
    public void settings() throws Exception {
        mainConnected();
        Activity s = setting();
        click(s, R.id.switch_style);
        assertEquals("KMH", pref("Unit"));
        assertEquals(s.getString(R.string.set_maximum_speed_kmh), text(s, R.id.maximum_speed_title));
        report();
        // In km/h the bar is speed minus 6, so the bike's 10 km/h shows 4; power 4 and sensitivity
        // 3 are the bike's own starting values.
        assertEquals(4, progress(s, R.id.seekBar_max));
        assertEquals(4, progress(s, R.id.seekBar_power));
        assertEquals(3, progress(s, R.id.seekBar_sensitivity));

        // Progress 14 in km/h is 6 + 14 = 20 km/h, the value the toast and the bike must show.
        drag(s, R.id.seekBar_max, 14);
        assertEquals(s.getString(R.string.seekbar_highest_speed) + " 20 " + s.getString(R.string.seekbar_set_succeed),
                toast());
        pass(200);
        drag(s, R.id.seekBar_power, 6);
        pass(200);
        drag(s, R.id.seekBar_sensitivity, 10);
        pass(200);
        assertEquals(20, bike.maxSpeed);
        assertEquals(6, bike.power);
        assertEquals(10, bike.sensitivity);

        autoOff(s, 3);
        assertEquals("90", pref("time_value")); // the choice itself, before the bike reports it
        pass(200);
        assertEquals(90, bike.autoOff);

        // A name of blanks only is refused like an empty one.
        rename(s, " ");
        assertEquals(s.getString(R.string.empty_name), toast());
        rename(s, "My bike");
        assertEquals(s.getString(R.string.bluetooth_rename_success), toast());
        assertEquals("My bike", bike.name);
    }

    /** Every command of the sliders and of the auto-off dialog reaches the bike: checksums right. */
    @Test
    public void everyCommandReachesTheBike() throws Exception {
        mainConnected();
        Activity s = setting();
        // Before the unit switch the bar has nine mph marks, 0 to 8, and each must send the km/h
        // value at the same index.
        int[] mph = {6, 9, 10, 12, 14, 15, 17, 18, 20};
        for (int i = 0; i < mph.length; i++) {
            assertEquals(mph[i], sent(s, R.id.seekBar_max, i).maxSpeed);
        }
        click(s, R.id.switch_style);
        // In km/h the bar runs 0 to 14 and sends 6 to 20 km/h directly.
        for (int i = 0; i <= 14; i++) {
            assertEquals(6 + i, sent(s, R.id.seekBar_max, i).maxSpeed);
        }
        for (int i = 0; i <= 6; i++) {
            assertEquals(i, sent(s, R.id.seekBar_power, i).power);
        }
        for (int i = 0; i <= 10; i++) {
            assertEquals(i, sent(s, R.id.seekBar_sensitivity, i).sensitivity);
        }
        int[] minutes = {10, 30, 60, 90, 120};
        for (int i = 0; i < minutes.length; i++) {
            autoOff(s, i);
            pass(200);
            assertEquals(minutes[i], bike.autoOff);
        }
    }

    /** The bike's reports: max speed in mph, auto-off minutes rounded up to a choice. */
    @Test
    public void barsAndTimeFollowTheBike() throws Exception {
        mainConnected();
        bike.maxSpeed = 16;
        bike.autoOff = 45;
        Activity s = setting();
        assertEquals(5, progress(s, R.id.seekBar_max)); // 16 km/h = 9.9 mph, under the "9" of 4..12
        assertEquals("60", pref("time_value"));
        click(s, R.id.set_shutdown_time);
        ShadowDialog.getLatestDialog().findViewById(R.id.shutdown_time_ok).performClick();
        pass(200);
        assertEquals(60, bike.autoOff); // OK alone sends the stored choice
        bike.autoOff = 5;
        // 5 minutes rounds up to the lowest choice, 10; 91 is past 90, so it rounds up to 120.
        report();
        assertEquals("10", pref("time_value"));
        bike.autoOff = 91;
        report();
        assertEquals("120", pref("time_value"));
        click(s, R.id.switch_style);
        report();
        // After the switch the same 16 km/h shows as 16 - 6 = 10 on the km/h bar.
        assertEquals(10, progress(s, R.id.seekBar_max));
    }

    /** A drag while not connected or while riding sends nothing, and the sliders follow the bike again. */
    @Test
    public void slidersFollowTheBikeAfterARefusedDrag() throws Exception {
        mainConnected();
        Activity s = setting();
        int[] bars = {R.id.seekBar_max, R.id.seekBar_power, R.id.seekBar_sensitivity};
        for (int bar : bars) {
            // Each bar is tried from a dropped link, and connect() brings the link back before
            // assertBars checks every bar against the bike.
            bike.switchOff();
            idle();
            drag(s, bar, 1);
            assertEquals(s.getString(R.string.settings_no_connect), toast());
            connect(main, bike);
            assertBars(s, bars);
        }
        bike.startRide(12);
        report();
        for (int bar : bars) {
            drag(s, bar, 1);
            assertEquals(s.getString(R.string.settings_riding), toast());
            report();
            assertBars(s, bars);
        }
        // Power is still the bike's starting 4 although the power bar was dragged to 1 while
        // riding, so nothing was sent.
        assertEquals(4, bike.power);
    }

    private static void assertBars(Activity s, int[] bars) {
        int[] bike = {2, 4, 3}; // 10 km/h in mph (6 mph, the third mark), power, sensitivity
        for (int i = 0; i < bars.length; i++) {
            assertEquals(bike[i], progress(s, bars[i]));
        }
    }

    /**
     * Returns the bike itself, so the caller reads the field the command just set.
     */
    private BikeStandIn sent(Activity s, int bar, int progress) {
        drag(s, bar, progress);
        pass(200);
        return bike;
    }

    /**
     * Opens the auto-off dialog, picks TIMES[choice] and confirms; what reaches the bike still
     * needs a pass afterwards, as the callers do.
     */
    private static void autoOff(Activity s, int choice) {
        click(s, R.id.set_shutdown_time);
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(TIMES[choice]).performClick();
        d.findViewById(R.id.shutdown_time_ok).performClick();
    }

    /**
     * Types into the rename dialog and confirms, then idles so the toast and the bike's name can
     * be read.
     */
    private static void rename(Activity s, String name) {
        click(s, R.id.settings_bluetooth_rename);
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.bluetooth_new_name)).setText(name);
        d.findViewById(R.id.change_name_ok).performClick();
        idle();
    }
}
