package com.elmetro.evercross.challenge;

import com.elmetro.evercross.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import bike.BikeStandIn;

import static org.junit.Assert.assertEquals;

public class ShortChallengeTest extends ChallengeBase {

    /** Job 26: a new 30 s challenge ridden at 18 km/h on an FD bike, in MPH; 150 m uploaded (issue 7 item 13). */
    @Test
    public void thirtySecondsOnBikeSpeed() throws Exception {
        login(user("Ann", "5550101"));
        BikeStandIn bike = bike(BikeStandIn.FD);
        bike.startRide(18);
        ChallengeCreateActivity create = next(next(main().get(), R.id.main_challenge), R.id.challenge_style01);
        ShortChallengeActivity run = next(next(create, R.id.create_start_now), R.id.invite_friends_ll);
        assertEquals("30 Seconds", text(run, R.id.top_title));
        pass(1000);
        click(run, R.id.short_challenge_ll);
        long end = System.currentTimeMillis() + 60000;
        while (!"30 seconds challenge save successful!".equals(ShadowToast.getTextOfLatestToast())
                && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(2);
        }
        double seconds = Double.parseDouble(text(run, R.id.box_time_tv).replace("s", ""));
        double inches = Double.parseDouble(text(run, R.id.circle_distance_tv).replace("in", ""));
        assertEquals(30, seconds, 0.05);
        assertEquals(seconds * 5 / 0.0254, inches, 15);

        RankingActivity ranking = next(run, R.id.top_setting);
        ChallengeDetailActivity detail = next(ranking, R.id.top_setting);
        waitRows(detail, R.id.detail_listView, R.id.friends_item_top_speed, "11.18 mph");
    }
}
