/*
 * Covers logging in by e-mail and by Facebook, skipping, and caching of the portrait. It also
 * holds static helpers that the other user tests import. Those helpers ask the test server for a
 * user's login reply and poll it until a portrait URL appears. They write PNG files of a given
 * size and reach the login screen from a launch with location granted and the Welcome screen
 * marked as seen. The tests flip StubServer.down to simulate an unreachable server, and they use
 * LoginManager.setAccount to decide whether a Facebook sign-in succeeds or is cancelled.
 */
package com.elmetro.evercross.user;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import com.elmetro.evercross.AppTest;
import com.elmetro.evercross.R;
import com.elmetro.evercross.vehicle.MainActivity;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Map;

import server.StubServer;

import static android.os.Looper.getMainLooper;
import static com.elmetro.evercross.utils.MyApplication.preferences;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Log in (portrait cached), Facebook login, skip; shared helpers of the user tests. */
public class LoginTest extends AppTest {

    /**
     * The path where the tests expect the app to cache the logged-in user's portrait; it is
     * compared with the "picture path" preference.
     */
    static final File PORTRAIT = new File("/storage/emulated/0/ImageSelector/Pictures/evercross_touxiang.jpeg");

    /** The server's login answer for the user. */
    static JSONObject serverLogin(String email, String password) {
        return post("user.php", "method", "login", "email", email, "password", password);
    }

    /** Waits for the user's portrait at the server stand-in and returns it as served. */
    static Bitmap serverPortrait(String email, String password) throws Exception {
        // A one-element array, because the lambda below must assign the URL and captured locals
        // must be effectively final.
        String[] url = new String[1];
        // Polls the login reply until its portraitUrl is non-empty, since the upload can still be
        // in flight.
        waitFor(() -> !(url[0] = serverLogin(email, password).optString("portraitUrl")).isEmpty());
        byte[] data = new URL(SERVER + url[0]).openStream().readAllBytes();
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    static File pngFile(File dir, String name, int width, int height) throws Exception {
        // Creates the folder first, because FileOutputStream fails when the parent directory is
        // missing; an existing file of the same name is overwritten.
        dir.mkdirs();
        File f = new File(dir, name);
        try (OutputStream out = new FileOutputStream(f)) {
            out.write(png(width, height));
        }
        return f;
    }

    /** The login screen as the splash opens it for a user who has seen the Welcome screen. */
    static LoginActivity fromLaunch() throws Exception {
        grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        // Marking first_launching false makes the launch skip the Welcome screen, so the cast to
        // LoginActivity holds.
        preferences.edit().putBoolean("first_launching", false).commit();
        return (LoginActivity) launch();
    }

    /** Logs in on the login screen; returns the next screen's intent. */
    static Intent logInOnScreen(Activity login, String email, String password) {
        type(login, R.id.login_email, email);
        type(login, R.id.login_pwd, password);
        click(login, R.id.ll_login);
        // Returns the intent the login screen started, which the caller can check or open.
        return waitForStarted(login);
    }

    static void assertMain(Intent intent) {
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void logInWithEmail() throws Exception {
        user("Ann", "5550100");
        LoginActivity login = fromLaunch();
        type(login, R.id.login_email, "ann@mail.example");
        type(login, R.id.login_pwd, "wrong1");
        click(login, R.id.ll_login);
        waitForToast(login.getString(R.string.login_email_pwd_error));
        // While the server is down the same click must give the network toast instead of the
        // credentials toast; the flag is reset before the valid login, or that login would also
        // fail.
        StubServer.down = true;
        click(login, R.id.ll_login);
        waitForToast(login.getString(R.string.homefragment_check_network));
        StubServer.down = false;

        assertMain(logInOnScreen(login, "ann@mail.example", "secret"));
        assertTrue(login.isFinishing());
        assertTrue(preferences.getBoolean("is_login", false));
        assertEquals("Ann", preferences.getString("username", ""));
        assertEquals("ann@mail.example", preferences.getString("name", ""));
        assertEquals("1990-01-01", preferences.getString("age", ""));
        // Ann is the only user created, and the test expects her id to be "1".
        assertEquals("1", preferences.getString("userID", ""));
        assertEquals("no", preferences.getString("facebook", ""));
        assertFalse(preferences.getString("token", "").isEmpty());
        // The stored password must differ from the one typed.
        assertNotEquals("secret", preferences.getString("password", ""));
    }

    @Test
    public void portraitCachedOnFirstTryAndMainOpensOnce() throws Exception {
        String[] ann = user("Ann", "5550100");
        uploadPortrait(ann, 40, 30);
        // Deleting the cached file and its folder means the app must recreate the folder and still
        // cache the portrait on its first attempt.
        PORTRAIT.delete();
        PORTRAIT.getParentFile().delete();

        LoginActivity login = fromLaunch();
        assertMain(logInOnScreen(login, "ann@mail.example", "secret"));
        // Waits and drains the main looper so any late second start of Main would show up; the
        // null check proves Main was opened only once.
        Thread.sleep(300);
        idle();
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals(PORTRAIT.getPath(), preferences.getString("picture path", ""));
        // A width of 40 shows the cached file is the uploaded 40 by 30 portrait.
        assertEquals(40, BitmapFactory.decodeFile(PORTRAIT.getPath()).getWidth());
    }

    /** The portrait the server names cannot be fetched: Main opens all the same. */
    @Test
    public void missingPortraitStillOpensMain() throws Exception {
        // The server's static picture map is cleared by reflection, so the portrait URL in the
        // login reply points at nothing.
        uploadPortrait(user("Ann", "5550100"), 40, 30);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(StubServer.class, "pictures")).clear();
        assertMain(logInOnScreen(fromLaunch(), "ann@mail.example", "secret"));
    }

    /** Fay, whose account has a portrait, logs in with Facebook and out on About, then on Account: Ann, who has
     *  none, logs in by e-mail after her and sees the default logo. */
    @Test
    public void logInWithFacebook() throws Exception {
        uploadPortrait(user("Fay", "5550101"), 40, 30);
        user("Ann", "5550100");
        // With no Facebook account set, the sign-in is cancelled and the cancel toast is shown.
        LoginManager.setAccount(null, null, null, null);
        LoginActivity login = fromLaunch();
        click(login, R.id.ll_facebook);
        assertEquals("facebook_account_oauth_Cancel", toast());

        // Runs twice, logging out once from About and once from the Account screen, and starts
        // each pass from a fresh launch.
        for (int logout : new int[]{R.id.about_logout, R.id.account_logout}) {
            LoginManager.setAccount("fb-7", "Fay Book", "fay@mail.example", "female");
            click(login, R.id.ll_facebook);
            Intent main = waitForStarted(login);
            assertMain(main);
            LoginManager.setAccount(null, null, null, null);
            assertTrue(preferences.getBoolean("is_login", false));
            assertEquals("yes", preferences.getString("facebook", ""));
            assertEquals("Fay", preferences.getString("username", ""));
            assertEquals("fay@mail.example", preferences.getString("name", ""));
            // The test expects the Facebook gender "female" to be stored as "2".
            assertEquals("2", preferences.getString("sex", ""));
            assertFalse(preferences.getString("token", "").isEmpty());
            // Fay's uploaded portrait is cached at the shared path.
            assertEquals(PORTRAIT.getPath(), preferences.getString("picture path", ""));

            Activity about = openFrom(open(main), R.id.main_about);
            Activity page = logout == R.id.about_logout ? about : openFrom(about, R.id.about_account);
            AccessToken.setCurrentAccessToken(null);   // Facebook's token has expired
            click(page, logout);
            ShadowDialog.getLatestDialog().findViewById(R.id.blt_set_ok_fix).performClick();
            assertEquals("no", preferences.getString("facebook", ""));
            assertFalse(preferences.getBoolean("is_login", true));

            about = openFrom(open(logInOnScreen(fromLaunch(), "ann@mail.example", "secret")), R.id.main_about);
            // After Fay logs out, Ann (who has no portrait) must see the default logo, so nothing
            // from Fay's session may carry over.
            assertEquals(R.mipmap.user_logo, imageResource(about.findViewById(R.id.about_user_logo)));
            click(about, R.id.about_logout);
            ShadowDialog.getLatestDialog().findViewById(R.id.blt_set_ok_fix).performClick();
            // Ann logs out and the login screen is launched again for the next pass.
            login = fromLaunch();
        }
    }

    /** The Graph "me" request fails, then the server: the spinner stops and the user is told. */
    @Test
    public void facebookLoginFails() throws Exception {
        LoginActivity login = fromLaunch();
        View spinner = login.findViewById(R.id.progressBar);
        LoginManager.setAccount("fb-7", "Fay Book", "fay@mail.example", "female");
        login.findViewById(R.id.ll_facebook).performClick();
        shadowOf(getMainLooper()).runOneTask();    // signed in; the "me" request is on its way
        LoginManager.setAccount(null, null, null, null);
        idle();                                    // ... and answers nothing
        assertEquals("facebook_account_oauth_Error", toast());
        assertEquals(View.GONE, spinner.getVisibility());

        LoginManager.setAccount("fb-7", "Fay Book", "fay@mail.example", "female");
        // In the second case Facebook signs in but the server is down, so the network toast is
        // shown, the spinner is hidden and the user stays logged out.
        StubServer.down = true;
        click(login, R.id.ll_facebook);
        waitForToast(login.getString(R.string.homefragment_check_network));
        assertEquals(View.GONE, spinner.getVisibility());
        assertFalse(preferences.getBoolean("is_login", false));
    }

    @Test
    public void skipFromLoginAndSignUp() throws Exception {
        // Skipping from the login screen opens Main and finishes the login screen.
        LoginActivity login = fromLaunch();
        click(login, R.id.login_skip);
        assertMain(waitForStarted(login));
        assertTrue(login.isFinishing());

        // The same happens from the sign-up screen, and neither skip counts as a login.
        login = fromLaunch();
        Activity signUp = openFrom(login, R.id.login_sign);
        click(signUp, R.id.sign_skip);
        assertMain(waitForStarted(signUp));
        assertTrue(signUp.isFinishing());
        assertFalse(preferences.getBoolean("is_login", false));
    }
}
