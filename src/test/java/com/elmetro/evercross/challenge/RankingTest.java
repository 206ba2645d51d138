/*
 * Robolectric tests of the challenge ranking screen. One test opens it for a challenge id that the
 * server rejects. The other reaches it from the challenge list as an invited rider and then starts
 * a retry run from it. Both tests log in first, because the screens read the logged-in user. They
 * pick the challenge either through the "cId" preference or by tapping its row in the list.
 */
package com.elmetro.evercross.challenge;

import android.app.Dialog;
import android.view.View;

import com.elmetro.evercross.AppTest;
import com.elmetro.evercross.R;
import com.elmetro.evercross.utils.MyApplication;
import com.elmetro.evercross.vehicle.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;

public class RankingTest extends AppTest {

    /** A challenge the server does not know: its error answer stops the spinner. */
    @Test
    public void unknownChallengeStopsTheSpinner() throws Exception {
        logIn(user("Ann", "5550101"));
        // The id is written before the screen opens, so the screen finds it when it loads.
        MyApplication.preferences.edit().putString("cId", "99").commit();
        RankingActivity ranking = open(RankingActivity.class);
        waitFor(() -> ranking.findViewById(R.id.progressBar).getVisibility() == View.GONE);
    }

    /** From the list: title, my medal, time left, riders; "try again" of a 100 m challenge. */
    @Test
    public void rankingAndTryAgain() throws Exception {
        String[] ann = user("Ann", "5550101"), bob = user("Bob", "5550102");
        createChallenge(ann, "challenge distance", "now", bob[0]);
        logIn(bob);
        ChallengeActivity hub = openFrom(open(MainActivity.class), R.id.main_challenge);
        waitFor(() -> rowCount(hub, R.id.listView_challenge) == 1);
        row(hub, R.id.listView_challenge, 0).performClick();
        RankingActivity ranking = open(waitForStarted(hub));
        waitForRows(ranking, R.id.ranking_listView, R.id.ranking_item_name, "Ann", "Bob");
        assertEquals("100 Meters", text(ranking, R.id.top_title));
        // The viewer, Bob, gets the second-place medal in the header, and row 0, Ann, gets the
        // first.
        assertEquals(R.mipmap.place_02, backgroundResource(ranking.findViewById(R.id.user_rank_tv)));
        assertEquals(R.mipmap.place_01, backgroundResource(row(ranking, R.id.ranking_listView, 0)
                .findViewById(R.id.ranking_item_rank)));
        assertEquals("Under way", text(ranking, R.id.ranking_under_way));
        // Time left is expected one minute short of 24 hours for a challenge started "now".
        assertEquals("23h59min", text(ranking, R.id.under_way_tv));

        // no bike: stopped before 100 m, the run asks and starts over
        ShortChallengeActivity run = openFrom(ranking, R.id.try_again_ll);
        assertEquals("100 Meters", text(run, R.id.top_title));
        click(run, R.id.short_challenge_ll);
        assertEquals("Pause", text(run, R.id.short_challenge_tv));
        click(run, R.id.short_challenge_ll);
        // The second tap asks through a dialog rather than stopping at once. The idle() before OK
        // lets the dialog settle, and the idle() after it lets the reset reach the views.
        Dialog stop = ShadowDialog.getLatestDialog();
        assertEquals("Do you want to stop the challenge?", text(stop.findViewById(R.id.tv_info_text), R.id.tv_info_text));
        idle();
        stop.findViewById(R.id.dialog_ok).performClick();
        idle();
        assertEquals("Start", text(run, R.id.short_challenge_tv));
        assertEquals("0.0s", text(run, R.id.circle_time_tv));
    }
}
