package com.elmetro.evercross.challenge;

import android.app.Activity;

import com.elmetro.evercross.AppTest;
import com.elmetro.evercross.R;
import com.elmetro.evercross.vehicle.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import bike.BikeStandIn;

import static org.junit.Assert.assertEquals;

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
        return Double.parseDouble(text(run, R.id.box_time_tv).replace("s", ""));
    }

    /** The distance shown (in inches: MPH) is what 5 m/s makes of the time shown. */
    private static void assertRodeAt18(Activity run) {
        double inches = Double.parseDouble(text(run, R.id.circle_distance_tv).replace("in", ""));
        assertEquals(seconds(run) * 5 / 0.0254, inches, 15);
    }

    /** Job 26: a new 30 s challenge ridden at 18 km/h on an FD bike, in MPH; 150 m uploaded (issue 7 item 13). */
    @Test
    public void thirtySecondsOnBikeSpeed() throws Exception {
        logIn(user("Ann", "5550101"));
        MainActivity main = riding(BikeStandIn.FD);
        ChallengeCreateActivity create = openFrom(openFrom(main, R.id.main_challenge), R.id.challenge_style01);
        ShortChallengeActivity run = openFrom(openFrom(create, R.id.create_start_now), R.id.invite_friends_ll);
        assertEquals("30 Seconds", text(run, R.id.top_title));
        pass(1000);
        click(run, R.id.short_challenge_ll);
        long end = System.currentTimeMillis() + 60000;
        while (!"30 seconds challenge save successful!".equals(toast()) && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(2);
        }
        assertEquals(30, seconds(run), 0.05);
        assertRodeAt18(run);

        RankingActivity ranking = openFrom(run, R.id.top_setting);
        ChallengeDetailActivity detail = openFrom(ranking, R.id.top_setting);
        waitForRows(detail, R.id.detail_listView, R.id.friends_item_top_speed, "11.18 mph");
    }

    /** Issue 5: the run follows an AA bike's speed as well; two seconds of it, then stopped. */
    @Test
    public void distanceFromAABikeSpeed() throws Exception {
        riding(BikeStandIn.AA);
        ShortChallengeActivity run = open(ShortChallengeActivity.class);
        pass(1000);
        click(run, R.id.short_challenge_ll);
        waitFor(() -> seconds(run) >= 2);
        assertRodeAt18(run);
        click(run, R.id.short_challenge_ll);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
    }
}
