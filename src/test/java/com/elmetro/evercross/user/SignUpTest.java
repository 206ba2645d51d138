/*
 * Fills in the sign-up form and checks two validation toasts: an e-mail without a domain dot, and
 * passwords that do not match. It then chooses the gender and a birthday by dragging the day wheel
 * with synthetic touches. The date saved and sent to the server must match what the wheels then
 * show. The forgot-password tests cover an unknown address, an unreachable server and a successful
 * send, which opens the check-email screen and records one mail at the server.
 */
package com.elmetro.evercross.user;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.elmetro.evercross.AppTest;
import com.elmetro.evercross.R;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Calendar;

import server.StubServer;

import static com.elmetro.evercross.user.LoginTest.fromLaunch;
import static com.elmetro.evercross.utils.MyApplication.preferences;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign up with the pickers; forgot password. */
public class SignUpTest extends AppTest {

    /** Drags a picker wheel by whole items (negative: up, to the next item). */
    private static void drag(Activity a, int id, int items) {
        // The drag starts at the wheel's vertical centre and moves 0.35 of the view's height per
        // item; for a 100-pixel wheel and items = -3 it goes from y 50 to 50 - 105 = -55.
        View v = a.findViewById(id);
        float y = v.getHeight() / 2f, to = y + items * 0.35f * v.getHeight();
        long t = SystemClock.uptimeMillis();
        // Down, move and up are spaced 50 ms apart on the same x, forming one vertical drag.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, to, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, to, 0));
    }

    @Test
    public void signUpWithPickers() throws Exception {
        LoginActivity login = fromLaunch();
        Activity sign = openFrom(login, R.id.login_sign);
        type(sign, R.id.sign_name, "Bob");
        type(sign, R.id.sign_email, "bob@example");
        type(sign, R.id.sign_pwd, "secret2");
        type(sign, R.id.sign_confirm_pwd, "secret2");
        type(sign, R.id.sign_phone, "5550199");
        click(sign, R.id.ll_sign);
        assertEquals(sign.getString(R.string.sign_up_email_error), toast());

        type(sign, R.id.sign_email, "bob@example.com");
        type(sign, R.id.sign_confirm_pwd, "secret3");
        click(sign, R.id.ll_sign);
        assertEquals(sign.getString(R.string.validation_error_password_not_match), toast());
        type(sign, R.id.sign_confirm_pwd, "secret2");
        click(sign, R.id.sign_female);
        drag(sign, R.id.day_pv, -3);     // 16 -> 19
        drag(sign, R.id.day_pv, 1);      // 19 -> 18; the month and year wheels stay on what they show
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        // The test expects the year wheel to rest halfway between 1970 and the current year, using
        // integer division: in 2024, 1970 + 54 / 2 = 1997, giving "1997-07-18".
        String born = (1970 + (thisYear - 1970) / 2) + "-07-18";
        // With the form now valid, the sign-up opens the login screen, which is pre-filled with
        // the new e-mail and an empty password.
        login = openFrom(sign, R.id.ll_sign);
        assertEquals("Registration successful, please log in", toast());
        assertTrue(sign.findViewById(R.id.sign_female).isSelected());
        assertEquals(born, preferences.getString("age", ""));
        assertEquals("Bob", preferences.getString("username", ""));
        assertEquals("bob@example.com", text(login, R.id.login_email));
        assertEquals("", text(login, R.id.login_pwd));
        assertNotEquals("secret2", preferences.getString("password", ""));

        JSONObject user = LoginTest.serverLogin("bob@example.com", "secret2");
        assertEquals(born, user.getString("age"));
        // The server gets the female choice as sex "2", along with the typed phone number.
        assertEquals("2", user.getString("sex"));
        assertEquals("5550199", user.getString("phone"));
    }

    @Test
    public void forgotPassword() throws Exception {
        user("Ann", "5550100");
        LoginActivity login = fromLaunch();
        Activity forgot = openFrom(login, R.id.login_forgot);
        assertEquals(forgot.getString(R.string.forgot_title), text(forgot, R.id.top_title));
        type(forgot, R.id.forgot_enter, "nobody@example.com");
        click(forgot, R.id.ll_forgot_send);
        // An unknown e-mail gets the not-registered toast and stays on the screen.
        waitForToast("This e-mail is not registered");

        type(forgot, R.id.forgot_enter, "ann@mail.example");
        StubServer.down = true;
        click(forgot, R.id.ll_forgot_send);
        waitForToast(forgot.getString(R.string.homefragment_check_network));
        // With the server down, only the network toast is shown and no screen is started.
        assertNull(shadowOf(forgot).getNextStartedActivity());
        StubServer.down = false;
        Activity check = openFrom(forgot, R.id.ll_forgot_send);
        assertEquals(check.getString(R.string.check_email_title), text(check, R.id.top_title));
        assertTrue(forgot.isFinishing());
        // A successful send finishes the forgot screen, opens the check-email screen and leaves
        // exactly one mail, addressed to Ann, at the server.
        assertEquals(1, StubServer.mails.size());
        assertTrue(StubServer.mails.get(0).startsWith("To: ann@mail.example\n"));
    }
}
