/*
 * Robolectric tests of the short challenge run, either timed (30 s) or by distance (100 m), fed by
 * a simulated bike whose speed sets the distance. Each test connects the bike on the main screen
 * and sets it riding at a fixed speed. It then waits a second for speed frames before tapping
 * start. The shown time and distance are checked against each other at 5 m/s. Other checks cover
 * the upload after a run, its failure with the server down, and a running clock stopping when its
 * screen is destroyed.
 */
package com.elmetro.evercross.challenge;

import android.app.Activity;

import com.elmetro.evercross.AppTest;
import com.elmetro.evercross.R;
import com.elmetro.evercross.utils.MyApplication;
import com.elmetro.evercross.vehicle.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

import bike.BikeStandIn;
import server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ShortChallengeTest extends AppTest {

    /** Main with the bike connected, riding at 18 km/h (5 m/s). */
    private static MainActivity riding(boolean feiShen) throws Exception {
        BikeStandIn bike = bikeInRange(feiShen);
        MainActivity main = open(MainActivity.class);
        connect(main, bike);
        bike.startRide(18);
        return main;
    }

    private static double seconds(Activity run) {
        // Parses the time label: under a German locale "30,0s" becomes 30.0 once the unit is
        // dropped and the comma made a point.
        return Double.parseDouble(text(run, R.id.box_time_tv).replace("s", "").replace(',', '.'));
    }

    /** The distance shown (in inches: MPH) is what 5 m/s makes of the time shown. */
    private static void assertRodeAt18(Activity run) {
        double inches = Double.parseDouble(text(run, R.id.circle_distance_tv).replace("in", "").replace(',', '.'));
        // At 5 m/s, 30 s gives 150 m, which is 150 / 0.0254 ≈ 5905.5 in. The 15 in margin leaves
        // room for the rounding of the two labels.
        assertEquals(seconds(run) * 5 / 0.0254, inches, 15);
    }

    /** A new 30 s challenge ridden at 18 km/h on an FD bike, in MPH, on a phone that writes a decimal comma;
     *  150 m uploaded. */
    @Test
    public void thirtySecondsOnBikeSpeed() throws Exception {
        logIn(user("Ann", "5550101"));
        MainActivity main = riding(BikeStandIn.FD);
        ChallengeCreateActivity create = openFrom(openFrom(main, R.id.main_challenge), R.id.challenge_style01);
        ShortChallengeActivity run = openFrom(openFrom(create, R.id.create_start_now), R.id.invite_friends_ll);
        assertEquals("30 Seconds", text(run, R.id.top_title));
        // One second lets the bike's speed frames arrive before the run starts.
        pass(1000);
        Locale locale = Locale.getDefault();
        // The German locale writes decimals with a comma. The finally block restores the old
        // default so later tests keep their own formatting.
        Locale.setDefault(Locale.GERMANY);
        try {
            click(run, R.id.short_challenge_ll);
            long end = System.currentTimeMillis() + 60000;
            // Polls the main looper for up to 60 s until the save toast shows, which marks the end
            // of the 30 s run and its upload.
            while (!"30 seconds challenge save successful!".equals(toast()) && System.currentTimeMillis() < end) {
                idle();
                Thread.sleep(2);
            }
            assertEquals(30, seconds(run), 0.05);
            assertRodeAt18(run);
        } finally {
            Locale.setDefault(locale);
        }

        RankingActivity ranking = openFrom(run, R.id.top_setting);
        ChallengeDetailActivity detail = openFrom(ranking, R.id.top_setting);
        // 150 m in 30 s averages 5 m/s, or 18 km/h, which shows as 11.18 mph in the detail list.
        waitForRows(detail, R.id.detail_listView, R.id.friends_item_top_speed, "11.18 mph");
    }

    /** 100 m at 360 km/h on an FD bike with the server down: the user is told and may leave; a run that is
     *  going when its screen closes stops with it. */
    @Test
    public void failedUploadAndClosedScreen() throws Exception {
        logIn(user("Ann", "5550101"));
        BikeStandIn bike = bikeInRange(BikeStandIn.FD);
        connect(open(MainActivity.class), bike);
        // 360 km/h is 100 m/s, so the 100 m run ends about a second after it starts and goes
        // straight to the upload.
        bike.startRide(360);
        // Selects the 100 m style directly, skipping the create screen, before the run screen
        // opens.
        MyApplication.preferences.edit().putString("challengeStyle", "02").commit();
        ShortChallengeActivity run = open(ShortChallengeActivity.class);
        pass(1000);
        StubServer.down = true;
        click(run, R.id.short_challenge_ll);
        waitForToast("Please check your network connection");
        click(run, R.id.top_back);
        assertTrue(run.isFinishing());

        // A second, bare run screen is started and then taken through pause, stop and destroy
        // while its clock is running.
        ActivityController<ShortChallengeActivity> closing = Robolectric.buildActivity(ShortChallengeActivity.class).setup();
        click(closing.get(), R.id.short_challenge_ll);
        closing.pause().stop().destroy();
        // The clock is read once the destroy has settled and again 300 ms later. Equal readings
        // mean no timer kept updating the view.
        Thread.sleep(50);
        idle();
        String shown = text(closing.get(), R.id.circle_time_tv);
        Thread.sleep(300);
        idle();
        assertEquals(shown, text(closing.get(), R.id.circle_time_tv));
    }

    /** The run follows an AA bike's speed as well; two seconds of it, then stopped. */
    @Test
    public void distanceFromAABikeSpeed() throws Exception {
        riding(BikeStandIn.AA);
        ShortChallengeActivity run = open(ShortChallengeActivity.class);
        pass(1000);
        click(run, R.id.short_challenge_ll);
        // At least 2 s on the clock leaves enough distance to compare.
        waitFor(() -> seconds(run) >= 2);
        assertRodeAt18(run);
        click(run, R.id.short_challenge_ll);
        // Confirming the stop dialog ends the run rather than leaving it paused.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
    }
}
