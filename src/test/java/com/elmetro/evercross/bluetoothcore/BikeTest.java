package com.elmetro.evercross.bluetoothcore;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import com.elmetro.evercross.AppTest;
import com.elmetro.evercross.R;
import com.elmetro.evercross.utils.MyApplication;
import com.elmetro.evercross.vehicle.MainActivity;

import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import bike.BikeStandIn;

import static org.robolectric.Shadows.shadowOf;

/** Base of the bike tests: the bike stand-in in range, found and unlocked from Main; run per protocol. */
public abstract class BikeTest extends AppTest {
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
    protected void bikeInRange() {
        bike = new BikeStandIn(feiShen, feiShen ? "FD bike" : "AA bike", "00:11:22:33:44:55").install();
        main = open(MainActivity.class);
    }

    /** Opens the Discover screen the activity started and taps the bike's row. */
    protected Activity discover(Activity from) throws Exception {
        Activity discover = open(waitForStarted(from));
        shadowOf((ListView) discover.findViewById(R.id.listView)).clickFirstItemContainingText(bike.name);
        idle();
        return discover;
    }

    /** Types into Discover's password dialog and confirms. */
    protected static void password(String password) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Main → connect → the bike unlocked; its first reports arrive. */
    protected void connect() throws Exception {
        bikeInRange();
        click(main, R.id.main_connect);
        discover(main);
        password("000000");
        report();
    }

    protected Activity setting() throws Exception {
        click(main, R.id.main_setting);
        Activity setting = open(waitForStarted(main));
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
        shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    protected static int progress(Activity activity, int id) {
        return ((SeekBar) activity.findViewById(id)).getProgress();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static String pref(String key) {
        return String.valueOf(MyApplication.preferences.getAll().get(key));
    }
}
