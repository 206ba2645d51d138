/*
 * Covers the pages reached from Setting in each protocol against the bike field: changing the bike
 * password, the self-check rows built from the bike's fault bits, and system info. Two cases open
 * a page while the bike is only in range, close Setting's disconnect dialog, then connect from the
 * page's own dialog through discover() and bikePassword() before any report arrives.
 */
package com.elmetro.evercross.vehicle;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.elmetro.evercross.R;
import com.elmetro.evercross.bluetoothcore.BikeTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The pages Setting leads to, in both protocols. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SettingPagesTest extends BikeTest {

    public SettingPagesTest(String protocol) {
        super(protocol);
    }

    @Test
    public void bikePassword() throws Exception {
        mainConnected();
        Activity change = openFrom(setting(), R.id.settings_bluetooth_repwd);
        type(change, R.id.enter_old_password, "123456");
        type(change, R.id.enter_new_password, "654321");
        type(change, R.id.confirm_new_password, "654321");
        click(change, R.id.change_password_save);
        // 123456 is not the bike's current password (000000 in BikeStandIn), so the save is
        // refused and nothing changes.
        assertEquals(change.getString(R.string.validation_error_old_password), toast());

        // Only the old password is retyped; the new and confirm fields still hold 654321 from the
        // first try, which must reach both the bike and the blue_password preference.
        type(change, R.id.enter_old_password, "000000");
        click(change, R.id.change_password_save);
        assertEquals(change.getString(R.string.validation_password_successed), toast());
        assertTrue(change.isFinishing());
        assertEquals("654321", bike.password);
        assertEquals("654321", pref("blue_password"));
    }

    @Test
    public void selfCheck() throws Exception {
        mainConnected();
        bike.faults = FAULTS;
        Activity s = setting();
        click(s, R.id.set_self_check);
        // For the FD bike selfChecking has to stay false, as BikeStandIn only sets it from the AA
        // 8F command.
        assertEquals(!feiShen, bike.selfChecking);
        Activity check = open(waitForStarted(s));
        report();
        assertRows(check);
        check.sendBroadcast(new Intent("EverCross.ACTION_DATA_AVAILABLE").putExtra("EverCross.EXTRA_DATA", new byte[9]));
        idle();
        assertRows(check); // a frame too short for the 11 rows is not read
        click(check, R.id.top_back);
        // Leaving the screen turns self-check off again (AA 8F 00); for FD it was never on.
        assertFalse(bike.selfChecking);
        assertTrue(check.isFinishing());
    }

    /** Opened before the bike is connected (FD on a new install), the bike is connected from its
     *  disconnect dialog; the bike's rows show. The AA bike reports only while checking: the 8F 01 that Setting
     *  sent went nowhere, so it is checking already. */
    @Test
    public void selfCheckConnectedFromItsDialog() throws Exception {
        mainWithBikeInRange();
        bike.faults = FAULTS;
        bike.selfChecking = !feiShen;
        Activity s = setting();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_close).performClick();
        click(s, R.id.set_self_check);
        ActivityController<Activity> shown = start(waitForStarted(s));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_connect).performClick();
        shown.pause().stop(); // Discover covers it
        discover(shown.get(), bike);
        bikePassword("000000");
        shown.restart().resume();
        report();
        assertRows(shown.get());
    }

    // rows at fault (FD reads row 5 as always OK, rows 10 and 11 from one bit)
    private static final int FAULTS = 1 | 1 << 3 | 1 << 6 | 1 << 7 | 1 << 9 | 1 << 10;

    /**
     * Looks each row up by resource name, self_check01 to self_check11, and expects fault text
     * where bit row-1 of bike.faults is set; with FAULTS (bits 0, 3, 6, 7, 9, 10) rows 1, 4, 7, 8,
     * 10 and 11 show fault and the rest OK.
     */
    private void assertRows(Activity check) {
        for (int row = 0; row < 11; row++) {
            int id = check.getResources().getIdentifier(String.format("self_check%02d", row + 1), "id",
                    check.getPackageName());
            boolean fault = (bike.faults >> row & 1) == 1;
            assertEquals("row " + (row + 1), check.getString(fault ? R.string.self_check_fault : R.string.self_check_ok),
                    text(check, id));
        }
    }

    /** Opened before the bike is connected: the disconnect dialog leads to Discover, then the versions show. */
    @Test
    public void systemInfo() throws Exception {
        mainWithBikeInRange();
        Activity s = setting();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_close).performClick();
        Activity info = openFrom(s, R.id.settings_system_info);
        // The latest dialog now is the one the system info page opened while disconnected, not
        // Setting's closed one.
        Dialog disconnected = ShadowDialog.getLatestDialog();
        assertTrue(disconnected.isShowing());
        disconnected.findViewById(R.id.dialog_connect).performClick();
        discover(info, bike);
        bikePassword("000000");
        report();
        // Versions are kept times ten on the bike: hardware 12 shows as 1.2 and software 23 as
        // 2.3.
        assertEquals("1.2", text(info, R.id.system_hardware_version));
        assertEquals("2.3", text(info, R.id.system_software_version));
    }
}
