/*
 * Covers the challenge hub's list and its pull-to-refresh. Logged out, a refresh stops the spinner
 * at once; logged in with the server down, the failed load hides the progress bar and shows a
 * toast. Logged in normally, the list starts empty with the message_no icon, then a challenge
 * another user creates appears after a refresh as a row and turns the icon to message_yes. Opening
 * that row stores its id and style, and coming back afterwards turns the icon back.
 */
package com.elmetro.evercross.challenge;

import android.view.View;

import com.elmetro.evercross.AppTest;
import com.elmetro.evercross.R;
import com.elmetro.evercross.utils.MyApplication;
import com.elmetro.evercross.vehicle.MainActivity;

import android.support.v4.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class ChallengeListTest extends AppTest {

    /** Logged out, a pull stops at once; logged in with the server down, the spinner stops and the user is told. */
    @Test
    public void refreshLoggedOutAndServerDown() throws Exception {
        ChallengeActivity out = open(ChallengeActivity.class);
        SwipeRefreshLayout swipe = out.findViewById(R.id.id_swipe_ly);
        // The spinner is set by hand and onRefresh called directly, as a pull would, so the check
        // shows whether the hub ends it.
        swipe.setRefreshing(true);
        out.onRefresh();
        assertFalse(swipe.isRefreshing());

        logIn(user("Ann", "5550101"));
        // Set before the hub opens, so its first load fails.
        StubServer.down = true;
        ChallengeActivity hub = open(ChallengeActivity.class);
        waitForToast("Please check your network connection");
        assertEquals(View.GONE, hub.findViewById(R.id.progressBar).getVisibility());
    }

    /** Empty list, then an invitation shows as a row and a badge; opening it stores its id and type. */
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
        // Lets delayed refresh work run before the rows are waited for.
        pass(2000);
        waitFor(() -> rowCount(hub, R.id.listView_challenge) == 1);
        View row = row(hub, R.id.listView_challenge, 0);
        assertEquals("Daily distance challenge", text(row, R.id.challenge_item_style));
        // Two, matching the creator and the one invited in the uid list.
        assertEquals("2", text(row, R.id.challenge_item_count));
        assertEquals("In progress", text(row, R.id.challenge_item_time_style));
        // Just created, the daily challenge shows 23:59 left.
        assertEquals("23:59", text(row, R.id.challenge_item_time));
        waitFor(() -> imageResource(hub.findViewById(R.id.top_setting)) == R.mipmap.message_yes);

        row.performClick();
        RankingActivity ranking = open(waitForStarted(hub));
        assertEquals(id, MyApplication.preferences.getString("cId", null));
        // A daily distance challenge is stored as style "03".
        assertEquals("03", MyApplication.preferences.getString("challengeStyle", null));
        waitForText(ranking, R.id.top_title, "Daily Distance");
        // Once the invitation has been opened, coming back to the hub clears the badge.
        c.pause().resume();
        waitFor(() -> imageResource(hub.findViewById(R.id.top_setting)) == R.mipmap.message_no);
    }
}
