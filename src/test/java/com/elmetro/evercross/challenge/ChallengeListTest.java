package com.elmetro.evercross.challenge;

import android.view.View;
import android.widget.ListView;

import com.elmetro.evercross.R;
import com.elmetro.evercross.utils.MyApplication;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;

public class ChallengeListTest extends ChallengeBase {

    /** Job 21: empty list, then an invitation shows as a row and a badge; opening it stores its id and type. */
    @Test
    public void listAndInvitationBadge() throws Exception {
        String[] ann = user("Ann", "5550101"), bob = user("Bob", "5550102");
        login(ann);
        ActivityController<ChallengeActivity> c = start(main().get(), R.id.main_challenge);
        ChallengeActivity hub = c.get();
        waitFor(() -> hub.findViewById(R.id.no_challenge_ll).isShown());
        assertEquals(R.mipmap.message_no, image(hub.findViewById(R.id.top_setting)));

        String id = create(bob, "daily distance", "now", ann[0]);
        hub.onRefresh();
        pass(2000);
        ListView list = hub.findViewById(R.id.listView_challenge);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        View row = row(list, 0);
        assertEquals("Daily distance challenge", text(row, R.id.challenge_item_style));
        assertEquals("2", text(row, R.id.challenge_item_count));
        assertEquals("In progress", text(row, R.id.challenge_item_time_style));
        assertEquals("23:59", text(row, R.id.challenge_item_time));
        waitFor(() -> image(hub.findViewById(R.id.top_setting)) == R.mipmap.message_yes);

        row.performClick();
        RankingActivity ranking = open(waitForStarted(hub));
        assertEquals(id, MyApplication.preferences.getString("cId", null));
        assertEquals("03", MyApplication.preferences.getString("challengeStyle", null));
        waitText(ranking, R.id.top_title, "Daily Distance");
        c.pause().resume();
        waitFor(() -> image(hub.findViewById(R.id.top_setting)) == R.mipmap.message_no);
    }
}
