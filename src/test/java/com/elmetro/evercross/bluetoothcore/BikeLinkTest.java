package com.elmetro.evercross.bluetoothcore;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elmetro.evercross.R;
import com.elmetro.evercross.challenge.ShortChallengeActivity;
import com.elmetro.evercross.sports.SportsActivity;
import com.elmetro.evercross.utils.MyApplication;
import com.elmetro.evercross.vehicle.ChangePasswordActivity;
import com.elmetro.evercross.vehicle.ModeActivity;
import com.elmetro.evercross.vehicle.SelfCheckActivity;
import com.elmetro.evercross.vehicle.SettingActivity;
import com.elmetro.evercross.vehicle.SystemInfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import bike.BikeStandIn;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's Bluetooth screens against the bike stand-in, in both protocols. */
@RunWith(RobolectricTestRunner.class)
public class BikeLinkTest {

    @Test
    public void aaBike() throws Exception {
        ride(new BikeStandIn(BikeStandIn.AA, "AA bike", "00:11:22:33:44:55").install());
    }

    @Test
    public void fdBike() throws Exception {
        ride(new BikeStandIn(BikeStandIn.FD, "FD bike", "00:11:22:33:44:66").install());
    }

    private void ride(BikeStandIn bike) throws Exception {
        MyApplication.preferences.edit().putString("Unit", "KMH").commit();
        unlock(bike);
        assertEquals(bike.feiShen, MyApplication.preferences.getBoolean("isFeiShen", !bike.feiShen));

        // mode: shows the bike's (normal), sends advanced
        Activity mode = Robolectric.buildActivity(ModeActivity.class).setup().get();
        report();
        assertEquals(2, MyApplication.preferences.getInt("select_mode", 0));
        mode.findViewById(R.id.mode_advanced).performClick();
        report();
        assertEquals(6, bike.power);
        assertEquals(15, bike.maxSpeed);
        assertEquals(10, bike.sensitivity);

        // settings: bars from the bike, rename, auto-off time, self-check
        Activity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        report();
        assertEquals(6, ((SeekBar) setting.findViewById(R.id.seekBar_power)).getProgress());
        assertEquals(9, ((SeekBar) setting.findViewById(R.id.seekBar_max)).getProgress());
        assertEquals(10, ((SeekBar) setting.findViewById(R.id.seekBar_sensitivity)).getProgress());
        setting.findViewById(R.id.settings_bluetooth_rename).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.bluetooth_new_name)).setText("My bike");
        dialog.findViewById(R.id.change_name_ok).performClick();
        setting.findViewById(R.id.set_shutdown_time).performClick();
        dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.shutdown_time_60).performClick();
        dialog.findViewById(R.id.shutdown_time_ok).performClick();
        setting.findViewById(R.id.set_self_check).performClick();
        report();
        assertEquals("My bike", bike.name);
        assertEquals(60, bike.autoOff);
        assertEquals(!bike.feiShen, bike.selfChecking);

        // Bluetooth password
        MyApplication.preferences.edit().putString("changeStyle", "car").commit();
        Activity change = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        ((EditText) change.findViewById(R.id.enter_old_password)).setText("000000");
        ((EditText) change.findViewById(R.id.enter_new_password)).setText("654321");
        ((EditText) change.findViewById(R.id.confirm_new_password)).setText("654321");
        change.findViewById(R.id.change_password_save).performClick();
        report();
        assertEquals("654321", bike.password);
        assertEquals("654321", MyApplication.preferences.getString("blue_password", null));

        // self-check: row 1 at fault
        bike.faults = 1;
        Activity check = Robolectric.buildActivity(SelfCheckActivity.class).setup().get();
        report();
        assertEquals(check.getString(R.string.self_check_fault), text(check, R.id.self_check01));
        assertEquals(check.getString(R.string.self_check_ok), text(check, R.id.self_check02));

        Activity info = Robolectric.buildActivity(SystemInfoActivity.class).setup().get();
        report();
        assertEquals("1.2", text(info, R.id.system_hardware_version));
        assertEquals("2.3", text(info, R.id.system_software_version));

        bike.startRide(12.5);
        Activity sports = Robolectric.buildActivity(SportsActivity.class).setup().get();
        report();
        assertEquals("12.50km/h", text(sports, R.id.sports_speed));

        MyApplication.preferences.edit().putString("challengeStyle", "02").commit();
        Activity challenge = Robolectric.buildActivity(ShortChallengeActivity.class).setup().get();
        report();
        challenge.findViewById(R.id.short_challenge_ll).performClick();
        Thread.sleep(300);
        shadowOf(getMainLooper()).idle();
        assertNotEquals("0.0m", text(challenge, R.id.circle_distance_tv));
        challenge.findViewById(R.id.short_challenge_ll).performClick();
    }

    private void unlock(BikeStandIn bike) {
        assertFalse(MyApplication.preferences.getBoolean("isConnect", true));
        DiscoverActivity discover = Robolectric.buildActivity(DiscoverActivity.class).setup().get();
        ListView list = discover.findViewById(R.id.listView);
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        shadowOf(getMainLooper()).idle();

        typePassword("123456");
        assertEquals(discover.getString(R.string.bluetooth_alert_connect_error1_message),
                ShadowToast.getTextOfLatestToast());
        assertFalse(discover.isFinishing());
        assertFalse(bike.unlocked);

        typePassword("000000");
        assertTrue(discover.isFinishing());
        assertTrue(bike.unlocked);
        assertEquals("000000", MyApplication.preferences.getString("blue_password", null));
        assertTrue(MyApplication.preferences.getBoolean("isConnect", false));
    }

    private void typePassword(String password) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static void report() {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
