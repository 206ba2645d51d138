package com.elmetro.evercross.challenge;

import android.view.View;

import com.elmetro.evercross.AppTest;
import com.elmetro.evercross.R;
import com.elmetro.evercross.utils.MyApplication;
import com.elmetro.evercross.vehicle.MainActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;

public class ChallengeListTest extends AppTest {

    /** Job 21: empty list, then an invitation shows as a row and a badge; opening it stores its id and type. */
    @Test
    public void listAndInvitationBadge() throws Exception {
        String[] ann = user("Ann", "5550101"), bob = user("Bob", "5550102");
        logIn(ann);
        MainActivity main = open(MainActivity.class);
        click(main, R.id.main_challenge);
        ActivityController<ChallengeActivity> c = start(waitForStarted(main));
        ChallengeActivity hub = c.get();
        waitFor(() -> hub.findViewById(R.id.no_challenge_ll).isShown());
        assertEquals(R.mipmap.message_no, imageResource(hub.findViewById(R.id.top_setting)));

        String id = createChallenge(bob, "daily distance", "now", ann[0]);
        hub.onRefresh();
        pass(2000);
        waitFor(() -> rowCount(hub, R.id.listView_challenge) == 1);
        View row = row(hub, R.id.listView_challenge, 0);
        assertEquals("Daily distance challenge", text(row, R.id.challenge_item_style));
        assertEquals("2", text(row, R.id.challenge_item_count));
        assertEquals("In progress", text(row, R.id.challenge_item_time_style));
        assertEquals("23:59", text(row, R.id.challenge_item_time));
        waitFor(() -> imageResource(hub.findViewById(R.id.top_setting)) == R.mipmap.message_yes);

        row.performClick();
        RankingActivity ranking = open(waitForStarted(hub));
        assertEquals(id, MyApplication.preferences.getString("cId", null));
        assertEquals("03", MyApplication.preferences.getString("challengeStyle", null));
        waitForText(ranking, R.id.top_title, "Daily Distance");
        c.pause().resume();
        waitFor(() -> imageResource(hub.findViewById(R.id.top_setting)) == R.mipmap.message_no);
    }
}
