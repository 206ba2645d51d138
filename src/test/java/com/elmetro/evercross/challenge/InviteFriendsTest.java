package com.elmetro.evercross.challenge;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;

import com.elmetro.evercross.R;
import com.elmetro.evercross.utils.MyApplication;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowConnectivityManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class InviteFriendsTest extends ChallengeBase {

    /** Job 23 (create): friends and contacts listed once each (issue 7 items 6, 15); two picked are invited. */
    @Test
    public void inviteFriendsAndCreate() throws Exception {
        String[] ann = user("Ann", "5550101"), bob = user("Bob", "555-0102"), cid = user("Cid", "5550103");
        friends(ann, bob, cid);
        login(ann);
        MyApplication.preferences.edit().putString("contacts_string", "null,\"Bob\":\"5550102\",\"Cid\":\"5550103\"").commit();
        ChallengeCreateActivity create = next(next(main().get(), R.id.main_challenge), R.id.challenge_style03);
        InviteFriendsActivity invite = next(create, R.id.create_start_now);
        waitRows(invite, R.id.listView_friends, R.id.friends_item_name, "Bob", "Cid");
        ListView friends = invite.findViewById(R.id.listView_friends);
        assertEquals("0.00 miles", text(row(friends, 0), R.id.friends_item_distance));
        click(invite, R.id.invite_friends_contact);
        waitRows(invite, R.id.listView_contact, R.id.friends_item_name, "Bob", "Cid");
        Thread.sleep(1000);
        idle();
        assertEquals(2, column(invite, R.id.listView_contact, R.id.friends_item_name).size());
        assertEquals("0.00 miles", text(row(invite.findViewById(R.id.listView_contact), 1), R.id.friends_item_distance));

        click(invite, R.id.invite_friends_friends);
        row(friends, 0).findViewById(R.id.social_item).performClick();
        row(friends, 1).findViewById(R.id.social_item).performClick();
        RankingActivity ranking = next(invite, R.id.invite_friends_ll);
        waitToast("Challenge created!");
        waitRows(ranking, R.id.ranking_listView, R.id.ranking_item_name, "Ann", "Bob", "Cid");
    }

    /** Issue 7 item 17: pick friends 1, 3 and 12, un-pick 1: 3 and 12 are invited. No network: the warning. */
    @Test
    public void pickSeveralUnpickOne() throws Exception {
        String[][] u = new String[13][];
        for (int i = 1; i <= 12; i++) u[i] = user("U" + i, "555" + i);
        friends(u[2], u[1], u[3], u[12]);
        login(u[2]);
        MyApplication.preferences.edit().putString("challengeStyle", "03").putString("addFriendType", "01").commit();
        ShadowConnectivityManager network = shadowOf((ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo on = ((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        network.setActiveNetworkInfo(null);
        ActivityController<InviteFriendsActivity> c = Robolectric.buildActivity(InviteFriendsActivity.class).setup();
        waitToast("Please check your network connection");
        network.setActiveNetworkInfo(on);
        c.pause().resume();
        InviteFriendsActivity invite = c.get();
        waitRows(invite, R.id.listView_friends, R.id.friends_item_name, "U1", "U3", "U12");
        ListView friends = invite.findViewById(R.id.listView_friends);
        for (int i : new int[]{0, 1, 2, 0}) row(friends, i).findViewById(R.id.social_item).performClick();
        assertEquals(R.mipmap.invite_normal, background(row(friends, 0).findViewById(R.id.friends_item_iv)));
        assertEquals(R.mipmap.invite_press, background(row(friends, 2).findViewById(R.id.friends_item_iv)));
        RankingActivity ranking = next(invite, R.id.invite_friends_ll);
        waitRows(ranking, R.id.ranking_listView, R.id.ranking_item_name, "U2", "U3", "U12");
    }
}
