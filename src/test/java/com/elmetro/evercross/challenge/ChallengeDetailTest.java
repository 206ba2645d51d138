/*
 * Two flows through the challenge detail screen. The first builds three users and a 30-second
 * challenge on StubServer, reaches the detail through the hub's list and Ranking's top button,
 * checks its riders, that a pause and resume does not list them twice, that a rider row opens a
 * profile, and that inviting one more friend adds them to the ranking. The second opens two detail
 * screens for one challenge as the invitee, quits from the first, then tries again from the second
 * with the server down and once it is back.
 */
package com.elmetro.evercross.challenge;

import android.app.Activity;
import android.app.Dialog;

import com.elmetro.evercross.AppTest;
import com.elmetro.evercross.R;
import com.elmetro.evercross.friends.PersonalProfileActivity;
import com.elmetro.evercross.utils.MyApplication;
import com.elmetro.evercross.vehicle.MainActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ChallengeDetailTest extends AppTest {

    /** Details from Ranking, no repeated riders on return; a profile; invite more. */
    @Test
    public void detailsInviteMoreProfile() throws Exception {
        String[] ann = user("Ann", "5550101"), bob = user("Bob", "5550102"), cid = user("Cid", "5550103");
        befriend(ann, bob, cid);
        // Only the second user is invited, so the third is left for invite-more; "challenge time"
        // is shown below as 30 Seconds.
        createChallenge(ann, "challenge time", "now", bob[0]);
        logIn(ann);
        // KMH makes distances read in km; InviteFriendsTest, which leaves Unit unset, sees miles.
        MyApplication.preferences.edit().putString("Unit", "KMH").commit();
        ChallengeActivity hub = openFrom(open(MainActivity.class), R.id.main_challenge);
        waitFor(() -> rowCount(hub, R.id.listView_challenge) == 1);
        row(hub, R.id.listView_challenge, 0).performClick();
        Activity rankingFromList = open(waitForStarted(hub));
        click(rankingFromList, R.id.top_setting);
        ActivityController<ChallengeDetailActivity> c = start(waitForStarted(rankingFromList));
        ChallengeDetailActivity detail = c.get();
        assertEquals("30 Seconds", text(detail, R.id.top_title));
        assertEquals("30 seconds challenge", text(detail, R.id.detail_style));
        waitForRows(detail, R.id.detail_listView, R.id.friends_item_name, "Ann", "Bob");
        assertEquals("Under way", text(detail, R.id.detail_under_way));
        // Started "now", the challenge shows just under a day left.
        assertEquals("23h:59min", text(detail, R.id.detail_challenge_rest));
        assertEquals("0.00 km", text(row(detail, R.id.detail_listView, 1), R.id.friends_item_distance));
        // Pause and resume make the screen load again; the real sleep and idle let that reply
        // arrive, and each rider must still be listed once.
        c.pause().resume();
        Thread.sleep(1000);
        idle();
        assertEquals(Arrays.asList("Ann", "Bob"), column(detail, R.id.detail_listView, R.id.friends_item_name));

        row(detail, R.id.detail_listView, 1).findViewById(R.id.social_item).performClick();
        PersonalProfileActivity profile = open(waitForStarted(detail));
        // The tapped row's user id is stored as friend_id before the profile screen loads.
        assertEquals(bob[0], MyApplication.preferences.getString("friend_id", null));
        waitForText(profile, R.id.pp_user_name, "Bob");

        InviteFriendsActivity invite = openFrom(detail, R.id.invite_more);
        waitForRows(invite, R.id.listView_friends, R.id.friends_item_name, "Bob", "Cid");
        // Row 1 is the friend not yet in the challenge; row 0, already in, is left unpicked.
        row(invite, R.id.listView_friends, 1).findViewById(R.id.social_item).performClick();
        RankingActivity ranking = openFrom(invite, R.id.invite_friends_ll);
        waitForToast("Invite successfully!");
        waitForRows(ranking, R.id.ranking_listView, R.id.ranking_item_name, "Ann", "Bob", "Cid");
    }

    /** Quit; quitting again elsewhere fails with the server's word, or unsent with the server down, and
     *  back still works. */
    @Test
    public void quitAndFailedQuit() throws Exception {
        String[] ann = user("Ann", "5550101"), bob = user("Bob", "5550102");
        String id = createChallenge(ann, "daily distance", "now", bob[0]);
        logIn(bob);
        // The detail screen is opened directly, so the challenge id and style it shows are given
        // through prefs instead of by navigation.
        MyApplication.preferences.edit().putString("cId", id).putString("challengeStyle", "03").commit();
        ChallengeDetailActivity first = open(ChallengeDetailActivity.class);
        // Both screens are open before any quit, so the second still offers quit after the first
        // has left.
        ChallengeDetailActivity second = open(ChallengeDetailActivity.class);
        quit(first);
        waitForToast("You have quit the challenge");
        // A successful quit goes on to the challenge hub.
        assertEquals(ChallengeActivity.class.getName(), waitForStarted(first).getComponent().getClassName());
        StubServer.down = true;
        quit(second);
        // With StubServer down the quit never gets an answer, and the network message is shown.
        waitForToast("Please check your network connection");
        StubServer.down = false;
        quit(second);
        // Back up, the server refuses because this user already quit, and its own message is the
        // toast.
        waitForToast("You are not in this challenge");
        click(second, R.id.top_back);
        assertTrue(second.isFinishing());
    }

    private static void quit(ChallengeDetailActivity detail) {
        click(detail, R.id.detail_quick);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The text view is passed as its own search root, which works because findViewById also
        // matches the view itself.
        assertEquals("Do you want to quit this challenge?", text(dialog.findViewById(R.id.tv_info_value), R.id.tv_info_value));
        // Only the confirm button sends the quit; callers wait for its toast.
        dialog.findViewById(R.id.dialog_ok).performClick();
    }
}
