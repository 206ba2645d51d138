package com.elmetro.evercross.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import static com.elmetro.evercross.user.LoginTest.serverPortrait;
import static com.elmetro.evercross.utils.MyApplication.preferences;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 8 and 9: the account screen (avatar upload, log out) and the account password. */
public class AccountTest extends AppTest {

    /** Signs Ann up and logs her in on the login screen; returns the screen it opens (Main). */
    private static Activity loggedIn() throws Exception {
        LoginTest.signUp("ann@example.com", "secret1");
        LoginTest.grantLocation();
        return open(LoginTest.logIn(open(LoginActivity.class), "ann@example.com", "secret1"));
    }

    private static int logoWidth(Activity account) {
        return ((BitmapDrawable) ((ImageView) account.findViewById(R.id.account_logo)).getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void accountAvatarAndLogOut() throws Exception {
        Activity main = loggedIn();
        click(main, R.id.main_about);
        Activity about = open(waitForStarted(main));
        click(about, R.id.about_account);
        Activity account = open(waitForStarted(about));
        assertEquals("Ann", text(account, R.id.account_name));
        assertEquals("ann@example.com", text(account, R.id.account_email));

        ConnectivityManager net = (ConnectivityManager) account.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo up = net.getActiveNetworkInfo();
        shadowOf(net).setActiveNetworkInfo(null);
        click(account, R.id.account_portrait);
        assertEquals(account.getString(R.string.homefragment_check_network), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(account).getNextStartedActivity());
        shadowOf(net).setActiveNetworkInfo(up);

        File picture = LoginTest.pngFile(new File(Environment.getExternalStorageDirectory(), "ImageSelector/Pictures"), "ride.png", 40, 30);
        click(account, R.id.account_portrait);
        Intent pick = waitForStarted(account);
        ImageSelectorActivity picker = open(pick);
        ListView list = (ListView) ((ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        list.performItemClick(null, 0, 0);
        shadowOf(account).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals(picture.getPath(), preferences.getString("picture path", ""));
        assertEquals(40, logoWidth(account));
        assertEquals(30, serverPortrait("ann@example.com", "secret1").getHeight());

        click(account, R.id.account_logout);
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
        shadowOf(account).receiveResult(waitForStarted(account), Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("select_result", new ArrayList<>(Arrays.asList(photo.getPath()))));
        assertEquals(50, serverPortrait("ann@example.com", "secret1").getWidth());
    }

    @Test
    public void changeAccountPassword() throws Exception {
        loggedIn();
        Activity account = open(AccountActivity.class);
        click(account, R.id.account_pwd);
        Activity change = open(waitForStarted(account));
        assertTrue(change instanceof ChangePasswordActivity);
        assertEquals("user", preferences.getString("changeStyle", ""));
        type(change, R.id.enter_old_password, "wrong1");
        type(change, R.id.enter_new_password, "newpass1");
        type(change, R.id.confirm_new_password, "newpass1");
        click(change, R.id.change_password_save);
        assertEquals(change.getString(R.string.validation_error_old_password), ShadowToast.getTextOfLatestToast());

        type(change, R.id.enter_old_password, "secret1");
        click(change, R.id.change_password_save);
        LoginTest.waitForToast(change.getString(R.string.password_change_success));
        assertTrue(change.isFinishing());
        assertEquals("newpass1", preferences.getString("password", ""));
        assertEquals("0", LoginTest.serverLogin("ann@example.com", "newpass1").getString("status"));
    }
}
