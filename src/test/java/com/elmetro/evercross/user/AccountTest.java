/*
 * Drives the account screen end to end against the test server: each test first signs Ann up and
 * logs her in through the login screen, then opens the account screen directly or by way of Main
 * and About. The avatar tests feed a picture back to the account screen, either through the real
 * picker or as a ready-made result. They check the stored path, the logo shown and the portrait
 * the server then serves. The logout and password tests check the confirmation dialog, the
 * preferences that get cleared and what the server accepts afterwards.
 */
package com.elmetro.evercross.user;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.elmetro.evercross.AppTest;
import com.elmetro.evercross.R;
import com.elmetro.evercross.vehicle.ChangePasswordActivity;
import com.yancy.imageselector.ImageSelectorActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import static com.elmetro.evercross.user.LoginTest.serverPortrait;
import static com.elmetro.evercross.utils.MyApplication.preferences;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account screen (avatar upload, log out) and the account password. */
public class AccountTest extends AppTest {

    /** Signs Ann up and logs her in on the login screen; returns the screen it opens (Main). */
    private static Activity loggedIn() throws Exception {
        // Location permissions are granted before Main opens, and the intent the login screen
        // starts is opened so the caller gets a live Main activity.
        user("Ann", "5550100");
        grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        return open(LoginTest.logInOnScreen(open(LoginActivity.class), "ann@mail.example", "secret"));
    }

    /**
     * Reads the width of the bitmap in the account logo; the cast fails if the ImageView holds
     * anything other than a BitmapDrawable, so a default vector or colour logo would throw here.
     */
    private static int logoWidth(Activity account) {
        return ((BitmapDrawable) ((ImageView) account.findViewById(R.id.account_logo)).getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void accountAvatarAndLogOut() throws Exception {
        Activity main = loggedIn();
        Activity about = openFrom(main, R.id.main_about);
        Activity account = openFrom(about, R.id.about_account);
        assertEquals("Ann", text(account, R.id.account_name));
        assertEquals("ann@mail.example", text(account, R.id.account_email));

        // With the network off, tapping the portrait must only show the network toast; the null
        // check proves no picker was started.
        network(false);
        click(account, R.id.account_portrait);
        assertEquals(account.getString(R.string.homefragment_check_network), toast());
        assertNull(shadowOf(account).getNextStartedActivity());
        network(true);

        // The PNG is written under ImageSelector/Pictures, which is where the picker lists images,
        // so it becomes entry 0 in the picker's list.
        File picture = LoginTest.pngFile(new File(Environment.getExternalStorageDirectory(), "ImageSelector/Pictures"), "ride.png", 40, 30);
        click(account, R.id.account_portrait);
        Intent pick = waitForStarted(account);
        ImageSelectorActivity picker = open(pick);
        // The list is found by its position in the view tree: the second child of the first child
        // of the content view, so a layout change in the picker breaks this lookup.
        ListView list = (ListView) ((ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        list.performItemClick(null, 0, 0);
        // Hands the picker's own result code and intent back to the account screen, as the
        // framework would when the picker finishes.
        shadowOf(account).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The stored path is the picked file itself, and the logo (40 wide) and the server copy
        // (30 high) both match its 40 by 30 size.
        assertEquals(picture.getPath(), preferences.getString("picture path", ""));
        assertEquals(40, logoWidth(account));
        assertEquals(30, serverPortrait("ann@mail.example", "secret").getHeight());

        click(account, R.id.account_logout);
        // The logout only happens once the dialog's confirm button is pressed; afterwards the user
        // id and picture path are stored as empty strings, not removed.
        ShadowDialog.getLatestDialog().findViewById(R.id.blt_set_ok_fix).performClick();
        assertTrue(account.isFinishing());
        assertFalse(preferences.getBoolean("is_login", true));
        assertEquals("", preferences.getString("userID", null));
        assertEquals("", preferences.getString("picture path", null));
    }

    @Test
    public void avatarOutsidePicturesUploads() throws Exception {
        loggedIn();
        Activity account = open(AccountActivity.class);
        File photo = LoginTest.pngFile(new File(Environment.getExternalStorageDirectory(), "DCIM"), "cam.png", 50, 20);
        click(account, R.id.account_portrait);
        // Skips the picker and delivers a result by hand, with the "select_result" list holding
        // one DCIM path, to show that a file outside the picker folder is still uploaded (the
        // server copy is 50 wide).
        shadowOf(account).receiveResult(waitForStarted(account), Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("select_result", new ArrayList<>(Arrays.asList(photo.getPath()))));
        assertEquals(50, serverPortrait("ann@mail.example", "secret").getWidth());
    }

    @Test
    public void changeAccountPassword() throws Exception {
        loggedIn();
        Activity account = open(AccountActivity.class);
        Activity change = openFrom(account, R.id.account_pwd);
        assertTrue(change instanceof ChangePasswordActivity);
        // Opening the password screen from the account screen marks the change as a "user" one.
        assertEquals("user", preferences.getString("changeStyle", ""));
        type(change, R.id.enter_old_password, "wrong1");
        type(change, R.id.enter_new_password, "newpass1");
        type(change, R.id.confirm_new_password, "newpass1");
        click(change, R.id.change_password_save);
        // The new and confirm fields keep "newpass1", so only the old password is retyped before
        // the second save.
        assertEquals(change.getString(R.string.validation_error_old_password), toast());

        type(change, R.id.enter_old_password, "secret");
        click(change, R.id.change_password_save);
        waitForToast(change.getString(R.string.password_change_success));
        assertTrue(change.isFinishing());
        assertNotEquals("newpass1", preferences.getString("password", ""));   // its hash
        // Logging in with the new password returns status "0" from the server.
        assertEquals("0", LoginTest.serverLogin("ann@mail.example", "newpass1").getString("status"));
    }
}
