/*
 * Checks the screen that picks friends for a new challenge. The first test stores a contact string
 * with three phones, befriends two of those users, and checks that the friend and contact tabs
 * list each person once through a delay, a refresh and a lock and unlock, then creates the
 * challenge with two picks. The second toggles picks among three friends, including an un-pick,
 * checks the pick markers, and sees the network warning both when the phone is offline as the
 * screen opens and when the server is down at send.
 */
package com.elmetro.evercross.challenge;

import android.view.View;

import com.elmetro.evercross.AppTest;
import com.elmetro.evercross.R;
import com.elmetro.evercross.utils.MyApplication;
import com.elmetro.evercross.vehicle.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import server.StubServer;

import static org.junit.Assert.assertEquals;

public class InviteFriendsTest extends AppTest {

    /** Bob and Cid, friends, in the contact list; Dan, who is no friend, in a row that shows none of theirs. */
    private static void contacts(InviteFriendsActivity invite) {
        // Only the first two names are compared, since the third row's name is not fixed; the
        // count must be exactly three.
        waitFor(() -> rowCount(invite, R.id.listView_contact) == 3
                && column(invite, R.id.listView_contact, R.id.friends_item_name).subList(0, 2).equals(Arrays.asList("Bob", "Cid")));
        // The contact who is no friend has no visible social_item to tap.
        assertEquals(View.GONE, row(invite, R.id.listView_contact, 2).findViewById(R.id.social_item).getVisibility());
    }

    /** Creating: friends and contacts listed once each, also after a refresh; a contact who is no friend shows
     *  no one; two picked are invited, also when the phone was locked and unlocked after a first pick. */
    @Test
    public void inviteFriendsAndCreate() throws Exception {
        // The second user registers with a dashed phone while the contacts list it without dashes,
        // and must still be matched.
        String[] ann = user("Ann", "5550101"), bob = user("Bob", "555-0102"), cid = user("Cid", "5550103");
        user("Dan", "5550104");
        befriend(ann, bob, cid);
        logIn(ann);
        // The string begins with "null," ahead of the quoted name and phone pairs, and the screen
        // must still list all three contacts from it.
        MyApplication.preferences.edit().putString("contacts_string",
                "null,\"Bob\":\"5550102\",\"Cid\":\"5550103\",\"Dan\":\"5550104\"").commit();
        ChallengeCreateActivity create = openFrom(openFrom(open(MainActivity.class), R.id.main_challenge), R.id.challenge_style03);
        click(create, R.id.create_start_now);
        ActivityController<InviteFriendsActivity> shown = start(waitForStarted(create));
        InviteFriendsActivity invite = shown.get();
        waitForRows(invite, R.id.listView_friends, R.id.friends_item_name, "Bob", "Cid");
        // With no Unit pref set, distances show in miles.
        assertEquals("0.00 miles", text(row(invite, R.id.listView_friends, 0), R.id.friends_item_distance));
        click(invite, R.id.invite_friends_contact);
        contacts(invite);
        // A second of real time lets any late reply land; the contact list must still have three
        // rows, not repeats.
        Thread.sleep(1000);
        idle();
        assertEquals(3, rowCount(invite, R.id.listView_contact));
        assertEquals("0.00 miles", text(row(invite, R.id.listView_contact, 1), R.id.friends_item_distance));
        invite.onRefresh();
        pass(2000);
        contacts(invite);

        // Each pass taps the first two friends; pause, stop, restart and resume act as the lock
        // and unlock, after which the list reloads and the second pass taps both rows again.
        for (int pick = 0; pick < 2; pick++) {
            click(invite, R.id.invite_friends_friends);
            row(invite, R.id.listView_friends, 0).findViewById(R.id.social_item).performClick();
            row(invite, R.id.listView_friends, 1).findViewById(R.id.social_item).performClick();
            if (pick == 0) {
                shown.pause().stop().restart().resume();
                waitForRows(invite, R.id.listView_friends, R.id.friends_item_name, "Bob", "Cid");
            }
        }
        RankingActivity ranking = openFrom(invite, R.id.invite_friends_ll);
        waitForToast("Challenge created!");
        waitForRows(ranking, R.id.ranking_listView, R.id.ranking_item_name, "Ann", "Bob", "Cid");
    }

    /** Pick friends 1, 3 and 12, un-pick 1: 3 and 12 are invited. No network: the warning. */
    @Test
    public void pickSeveralUnpickOne() throws Exception {
        String[][] u = new String[13][];
        // u[0] stays null so indexes match names, e.g. u[3] is U3 with phone 5553.
        for (int i = 1; i <= 12; i++) u[i] = user("U" + i, "555" + i);
        // Only U2 befriends U1, U3 and U12, so its friend list has three rows, in that order,
        // which is not text order, where U12 would come before U3.
        befriend(u[2], u[1], u[3], u[12]);
        logIn(u[2]);
        MyApplication.preferences.edit().putString("challengeStyle", "03").putString("addFriendType", "01").commit();
        // The network is off only while the screen first loads; pause and resume then load again
        // with it back on.
        network(false);
        ActivityController<InviteFriendsActivity> c = Robolectric.buildActivity(InviteFriendsActivity.class).setup();
        waitForToast("Please check your network connection");
        network(true);
        c.pause().resume();
        InviteFriendsActivity invite = c.get();
        waitForRows(invite, R.id.listView_friends, R.id.friends_item_name, "U1", "U3", "U12");
        int friends = R.id.listView_friends;
        // Taps rows 0, 1, 2 and then row 0 again, so row 0 ends un-picked while rows 1 and 2 stay
        // picked.
        for (int i : new int[]{0, 1, 2, 0}) row(invite, friends, i).findViewById(R.id.social_item).performClick();
        // The picture's background shows the pick state: invite_normal on the un-picked row,
        // invite_press on a picked one.
        assertEquals(R.mipmap.invite_normal, backgroundResource(row(invite, friends, 0).findViewById(R.id.friends_item_iv)));
        assertEquals(R.mipmap.invite_press, backgroundResource(row(invite, friends, 2).findViewById(R.id.friends_item_iv)));
        StubServer.down = true;
        // Clears the earlier network toast, so the wait below needs a new one from the failed
        // send.
        ShadowToast.reset();
        click(invite, R.id.invite_friends_ll);
        waitForToast("Please check your network connection");
        StubServer.down = false;
        RankingActivity ranking = openFrom(invite, R.id.invite_friends_ll);
        // The creator leads the ranking, followed by the two friends still picked.
        waitForRows(ranking, R.id.ranking_listView, R.id.ranking_item_name, "U2", "U3", "U12");
    }
}
