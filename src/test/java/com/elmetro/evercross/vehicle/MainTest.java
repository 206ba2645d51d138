/*
 * Follows a new user from WelcomeActivity past login by the skip button to MainActivity, then
 * checks that each of seven Main buttons opens its own screen, every one started from the same
 * Main activity.
 */
package com.elmetro.evercross.vehicle;

import android.app.Activity;

import com.elmetro.evercross.AppTest;
import com.elmetro.evercross.R;
import com.elmetro.evercross.bluetoothcore.DiscoverActivity;
import com.elmetro.evercross.challenge.ChallengeActivity;
import com.elmetro.evercross.friends.FriendsActivity;
import com.elmetro.evercross.sports.SportsActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class MainTest extends AppTest {

    @Test
    public void newUserSkipsLoginAndReachesEachScreenFromMain() throws Exception {
        Activity welcome = launch();
        Activity login = openFrom(welcome, R.id.welcome_start);
        Activity main = openFrom(login, R.id.login_skip);
        assertEquals(MainActivity.class, main.getClass());
        // entries and screens are parallel arrays: button i must open screens[i], so an entry
        // added to one needs its match at the same index in the other.
        int[] entries = {R.id.main_sports, R.id.main_challenge, R.id.main_friends, R.id.main_mode,
                R.id.main_setting, R.id.main_about, R.id.main_connect};
        Class<?>[] screens = {SportsActivity.class, ChallengeActivity.class, FriendsActivity.class,
                ModeActivity.class, SettingActivity.class, AboutActivity.class, DiscoverActivity.class};
        for (int i = 0; i < entries.length; i++) {
            assertEquals(screens[i], openFrom(main, entries[i]).getClass());
        }
    }
}
