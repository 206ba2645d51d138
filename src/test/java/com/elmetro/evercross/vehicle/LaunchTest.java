/*
 * Drives start-up routing through repeated launch() calls: the first launch shows WelcomeActivity,
 * whose start button opens LoginActivity and finishes itself; later launches land on LoginActivity
 * until is_login is true, then on MainActivity.
 */
package com.elmetro.evercross.vehicle;

import android.app.Activity;

import com.elmetro.evercross.AppTest;
import com.elmetro.evercross.R;
import com.elmetro.evercross.user.LoginActivity;
import com.elmetro.evercross.utils.MyApplication;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LaunchTest extends AppTest {

    @Test
    public void firstLaunchWelcomesThenRoutesByLogin() throws Exception {
        Activity welcome = launch();
        assertEquals(WelcomeActivity.class, welcome.getClass());
        click(welcome, R.id.welcome_start);
        // With true as the default, this passes only if the click stored false, not if the key is
        // simply absent.
        assertFalse(MyApplication.preferences.getBoolean("first_launching", true));
        assertEquals(LoginActivity.class, open(waitForStarted(welcome)).getClass());
        assertTrue(welcome.isFinishing());

        assertEquals(LoginActivity.class, launch().getClass());
        MyApplication.preferences.edit().putBoolean("is_login", true).commit();
        assertEquals(MainActivity.class, launch().getClass());
    }
}
