/*
 * Walks from Main to challenge creation twice: through the hub's 30-second card, where
 * start-tomorrow is hidden and back closes the screen, and through view-all's weekly speed card,
 * where it is offered. Starting tomorrow closes the create screen, stores the start style and
 * friend-add type, and leads through Invite to a Ranking that has not started.
 */
package com.elmetro.evercross.challenge;

import android.view.View;

import com.elmetro.evercross.AppTest;
import com.elmetro.evercross.R;
import com.elmetro.evercross.utils.MyApplication;
import com.elmetro.evercross.vehicle.MainActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ChallengeCreateTest extends AppTest {

    /** A 30 s challenge cannot start tomorrow; a weekly one picked in "view all" can, and is made so. */
    @Test
    public void pickTypeAndStart() throws Exception {
        // A registered login gives the screens that call StubServer a valid token.
        logIn(user("Ann", "5550101"));
        ChallengeActivity hub = openFrom(open(MainActivity.class), R.id.main_challenge);
        ChallengeCreateActivity create = openFrom(hub, R.id.challenge_style01);
        assertEquals("30 Seconds", text(create, R.id.top_title));
        assertEquals("Ride as far as you can in 30 seconds.", text(create, R.id.create_challenge_style_info));
        assertEquals(View.INVISIBLE, create.findViewById(R.id.create_start_tomorrow).getVisibility());
        click(create, R.id.top_back);
        assertTrue(create.isFinishing());

        ChallengeAllViewActivity all = openFrom(hub, R.id.challenge_view_all);
        create = openFrom(all, R.id.all_view_weekly_speed);
        assertEquals("Weekly Speed", text(create, R.id.top_title));
        assertEquals("Weekly speed challenge", text(create, R.id.create_challenge_style));
        InviteFriendsActivity invite = openFrom(create, R.id.create_start_tomorrow);
        assertTrue(create.isFinishing());
        assertEquals("tomorrow", MyApplication.preferences.getString("startStyle", null));
        assertEquals("01", MyApplication.preferences.getString("addFriendType", null));

        // invite_friends_ll is tapped with no one picked, and Ranking still opens.
        RankingActivity ranking = openFrom(invite, R.id.invite_friends_ll);
        // The title is waited for rather than read at once, since it may be set only after the
        // screen has loaded.
        waitForText(ranking, R.id.top_title, "Weekly Speed");
        assertEquals("Not started", text(ranking, R.id.ranking_under_way));
    }
}
