package com.elmetro.evercross.challenge;

import android.app.Dialog;
import android.widget.ListView;

import com.elmetro.evercross.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;

public class RankingTest extends ChallengeBase {

    /** Job 24 from the list: title, my medal, time left, riders; "try again" of a 100 m challenge (issue 7 item 14). */
    @Test
    public void rankingAndTryAgain() throws Exception {
        String[] ann = user("Ann", "5550101"), bob = user("Bob", "5550102");
        create(ann, "challenge distance", "now", bob[0]);
        login(bob);
        ChallengeActivity hub = next(main().get(), R.id.main_challenge);
        ListView list = hub.findViewById(R.id.listView_challenge);
        waitFor(() -> list.getAdapter() != null);
        row(list, 0).performClick();
        RankingActivity ranking = open(waitForStarted(hub));
        waitRows(ranking, R.id.ranking_listView, R.id.ranking_item_name, "Ann", "Bob");
        assertEquals("100 Meters", text(ranking, R.id.top_title));
        assertEquals(R.mipmap.place_02, background(ranking.findViewById(R.id.user_rank_tv)));
        assertEquals(R.mipmap.place_01, background(row(ranking.findViewById(R.id.ranking_listView), 0)
                .findViewById(R.id.ranking_item_rank)));
        assertEquals("Under way", text(ranking, R.id.ranking_under_way));
        assertEquals("23h59min", text(ranking, R.id.under_way_tv));

        // no bike: stopped before 100 m, the run asks and starts over
        ShortChallengeActivity run = next(ranking, R.id.try_again_ll);
        assertEquals("100 Meters", text(run, R.id.top_title));
        click(run, R.id.short_challenge_ll);
        assertEquals("Pause", text(run, R.id.short_challenge_tv));
        click(run, R.id.short_challenge_ll);
        Dialog stop = ShadowDialog.getLatestDialog();
        assertEquals("Do you want to stop the challenge?", text(stop.findViewById(R.id.tv_info_text), R.id.tv_info_text));
        idle();
        stop.findViewById(R.id.dialog_ok).performClick();
        idle();
        assertEquals("Start", text(run, R.id.short_challenge_tv));
        assertEquals("0.0s", text(run, R.id.circle_time_tv));
    }
}
