package com.elmetro.evercross.vehicle;

import android.app.Activity;
import android.os.SystemClock;

import com.elmetro.evercross.AppTest;
import com.elmetro.evercross.R;
import com.elmetro.evercross.user.LoginActivity;
import com.elmetro.evercross.utils.MyApplication;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LaunchTest extends AppTest {

    /** Starts the launcher screen as a phone does; returns the screen it goes on to after its 3 s fade. */
    static Activity launch() throws Exception {
        long start = SystemClock.uptimeMillis();
        Activity splash = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Activity next = open(waitForStarted(splash));
        assertTrue(SystemClock.uptimeMillis() - start >= 3000);
        assertTrue(splash.isFinishing());
        return next;
    }

    @Test
    public void firstLaunchWelcomesThenRoutesByLogin() throws Exception {
        Activity welcome = launch();
        assertEquals(WelcomeActivity.class, welcome.getClass());
        click(welcome, R.id.welcome_start);
        assertFalse(MyApplication.preferences.getBoolean("first_launching", true));
        assertEquals(LoginActivity.class, open(waitForStarted(welcome)).getClass());
        assertTrue(welcome.isFinishing());

        assertEquals(LoginActivity.class, launch().getClass());
        MyApplication.preferences.edit().putBoolean("is_login", true).commit();
        assertEquals(MainActivity.class, launch().getClass());
    }
}
