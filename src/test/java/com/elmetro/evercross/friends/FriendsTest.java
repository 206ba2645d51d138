/*
 * Robolectric tests of the friends screens. They cover the friend list with its search and message
 * badge, searching for and asking a user, matching the phone's contacts against registered users,
 * a friend's profile, and the message list of friend requests and challenge invites. Each test
 * builds users and their relations on StubServer, logs in, and walks the screens the way a user
 * taps through them. It then checks both the screen and what the server recorded. The nested
 * PhoneBook provider serves contacts from an in-memory SQLite database so ContactsActivity has a
 * phone book to read. Failures are tried by setting StubServer.down or turning the network off.
 */
package com.elmetro.evercross.friends;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.elmetro.evercross.AppTest;
import com.elmetro.evercross.R;
import com.elmetro.evercross.challenge.RankingActivity;
import com.elmetro.evercross.utils.MyApplication;
import com.elmetro.evercross.vehicle.MainActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.time.Period;

import server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Friends screens against the server stand-in, and the rules they rest on. */
public class FriendsTest extends AppTest {

    /** A 30 s challenge created by u, inviting the others, in which u rides 150 m (5 m/s). */
    static String challenge(String[] u, String... invited) throws Exception {
        // Creates the challenge with u as creator, then posts a score of 150 m for u, as if u had
        // ridden 30 s at 5 m/s. The returned id lets a test match the invite later.
        String cid = createChallenge(u, "challenge time", "now", invited);
        post("challenge.php", "method", "saveChallengeTime", "token", u[1], "cid", cid,
                "challengeType", "challenge time", "challengeScore", "150");
        return cid;
    }

    static String string(int id) {
        // Reads the app's resource strings, so the assertions follow whatever the resources say.
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Main -> Friends, as the user goes. */
    static FriendsActivity friends() throws Exception {
        // Goes through the main screen's button instead of opening FriendsActivity directly, so
        // the user's own path is exercised.
        return openFrom(open(MainActivity.class), R.id.main_friends);
    }

    @Test
    public void friendsListSearchAndBadge() throws Exception {
        String[] me = user("Alice", "5550001"), bob = user("Bob", "5550002"), dan = user("Dan", "5550004");
        // Bob and Dan become Alice's friends. Carol only asks, which leaves a pending request for
        // the badge.
        befriend(me, bob, dan);
        askFriend(user("Carol", "5550003"), me);
        challenge(bob);
        uploadPortrait(bob, 40, 30);

        // Opened before logging in, the screen is expected to show the no-login toast.
        friends();
        assertEquals(string(R.string.no_login), toast());

        logIn(me);
        FriendsActivity f = friends();
        // Two rows, Bob and Dan: Carol's pending request does not put her in the list.
        waitFor(() -> rowCount(f, R.id.listView_friends) == 2);
        View r = row(f, R.id.listView_friends, 0);
        assertEquals("Bob", text(r, R.id.friends_item_name));
        // Bob's 150 m is 0.0932 miles, shown as 0.09, and his 18 km/h average is 11.18 mph.
        assertEquals("0.09 miles", text(r, R.id.friends_item_distance));
        assertEquals("11.18 mph", text(r, R.id.friends_item_top_speed));
        ImageView logo = r.findViewById(R.id.friends_item_logo);
        // The portrait loads asynchronously; a width of 40 shows that Bob's uploaded 40×30 image
        // reached the row.
        waitFor(() -> ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth() == 40);
        // Carol's pending request turns the message button to its "yes" icon.
        assertEquals(R.mipmap.message_yes, imageResource(f.findViewById(R.id.top_setting)));

        // The search filters by name: "da" keeps only Dan, and the empty-list notice stays hidden
        // while there is a match.
        type(f, R.id.friends_et, "da");
        waitFor(() -> rowCount(f, R.id.listView_friends) == 1);
        assertEquals("Dan", text(row(f, R.id.listView_friends, 0), R.id.friends_item_name));
        assertEquals(View.GONE, f.findViewById(R.id.no_friends).getVisibility());
    }

    @Test
    public void addFriend() throws Exception {
        String[] me = user("Alice", "5550001"), bob = user("Bob", "5550002");
        logIn(me);
        AddFriendsActivity a = openFrom(friends(), R.id.friends_add_ll);
        type(a, R.id.friends_search_et, "bob");
        click(a, R.id.add_friends_search);
        waitFor(() -> rowCount(a, R.id.add_friends_listView) == 1);
        View r = row(a, R.id.add_friends_listView, 0);
        assertEquals("Bob", text(r, R.id.add_friends_name));
        assertEquals(R.mipmap.friends_add_logo, imageResource(r.findViewById(R.id.add_friends_iv)));
        // With the server down the request fails and the network toast shows. The row's add button
        // must come back so the user can try again.
        StubServer.down = true;
        r.findViewById(R.id.add_friends_iv).performClick();
        waitForToast(string(R.string.homefragment_check_network));
        r = row(a, R.id.add_friends_listView, 0);   // not sent: the button is back
        assertEquals(R.mipmap.friends_add_logo, imageResource(r.findViewById(R.id.add_friends_iv)));
        StubServer.down = false;
        r.findViewById(R.id.add_friends_iv).performClick();
        // The waiting icon shows as soon as the tap is made, before the server answers.
        assertEquals(R.mipmap.waiting, imageResource(r.findViewById(R.id.add_friends_iv)));
        waitForToast(string(R.string.search_friends_succeed));
        // Checks on the server side that Bob now holds a pending request from Alice.
        JSONArray asked = post("friend.php", "method", "requestAddShow", "id", bob[0]).getJSONArray("friends");
        assertEquals("Alice", asked.getJSONObject(0).getString("nickName"));

        AddFriendsActivity again = open(AddFriendsActivity.class);
        type(again, R.id.friends_search_et, "nobody");
        click(again, R.id.add_friends_search);
        // A search with no match shows the no-results toast.
        waitFor(() -> string(R.string.no_results).equals(toast()));
    }

    /** Stands in for the phone's contacts provider: contacts with display_name, phones in data (data1). */
    public static class PhoneBook extends ContentProvider {
        /**
         * Created in onCreate; it lives only as long as this provider instance.
         */
        SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("create table contacts(_id integer primary key, display_name text)");
            db.execSQL("create table data(contact_id integer, data1 text)");
            return true;
        }

        /**
         * Inserts the contact and uses the row id returned by that insert as contact_id. It then
         * drops display_name, so each data row carries only contact_id and one number in data1. A
         * name with no numbers gets a contact row and no data rows.
         */
        void add(String name, String... numbers) {
            ContentValues v = new ContentValues();
            v.put("display_name", name);
            v.put("contact_id", db.insert("contacts", null, v));
            v.remove("display_name");
            for (String number : numbers) {
                v.put("data1", number);
                db.insert("data", null, v);
            }
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // The first path segment names the table: a URI whose path begins with contacts reads
            // the contacts table, and one beginning with data reads data. Grouping and having are
            // always null.
            return db.query(uri.getPathSegments().get(0), p, s, a, null, null, o);
        }

        /**
         * Every operation other than query returns null or 0, so the provider only answers reads.
         */
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues v) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void contacts() throws Exception {
        String[] me = user("Alice", "5550001");
        // Bob registers with a dashed number but is stored in the phone book with a space, so the
        // match has to ignore separators.
        uploadPortrait(user("Bob", "555-0102"), 40, 30);
        user("Dan", "5550103");
        // Registered under the contacts authority so the app's contact queries reach PhoneBook.
        PhoneBook book = Robolectric.setupContentProvider(PhoneBook.class, "com.android.contacts");
        book.add("Bob", "555 0102");
        book.add("Dan", "555-0103", "555 0300");   // each number is sent
        book.add("Eve", "555-0199");
        book.add("Zed");                            // no number: not sent
        grantPermissions(android.Manifest.permission.READ_CONTACTS);
        logIn(me);
        ContactsActivity c = openFrom(openFrom(friends(), R.id.friends_add_ll), R.id.add_friends_contacts);
        // Registered rows are Bob and Dan's first number; unregistered rows are Dan's second
        // number and Eve. Zed never appears.
        waitFor(() -> rowCount(c, R.id.has_sign_listView) == 2 && rowCount(c, R.id.no_sign_listView) == 2);
        assertEquals("Dan", text(row(c, R.id.has_sign_listView, 1), R.id.add_friends_name));
        // Numbers are shown with their separators removed, so "555 0300" becomes "5550300".
        assertEquals("5550300", text(row(c, R.id.no_sign_listView, 0), R.id.friends_birthday));
        ListView known = c.findViewById(R.id.has_sign_listView);
        // Builds Dan's row by reusing the view made for Bob's row, as a ListView does when
        // scrolling. This checks that Bob's portrait, arriving later, does not land on it.
        View recycled = known.getAdapter().getView(1, known.getAdapter().getView(0, null, known), known);
        Thread.sleep(500);   // Bob's portrait has come by now: it stays off Dan's row
        idle();
        // Dan has no portrait, so the reused row must keep the default logo.
        assertEquals(R.mipmap.friends_logo, imageResource(recycled.findViewById(R.id.add_friends_logo)));

        View other = row(c, R.id.no_sign_listView, 1);
        assertEquals("Eve", text(other, R.id.friends_name));
        assertEquals("5550199", text(other, R.id.friends_birthday));
        // Inviting a non-user opens an SMS to their number with the share text as its body.
        other.findViewById(R.id.add_friends).performClick();
        Intent sms = shadowOf(c).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:5550199", sms.getDataString());
        assertEquals(string(R.string.share_text), sms.getStringExtra("sms_body"));
        // After the SMS both lists reload, and the counts staying at two show that no contact was
        // added twice.
        waitFor(() -> rowCount(c, R.id.no_sign_listView) == 2); // both lists load again: each contact once
        assertEquals(2, rowCount(c, R.id.has_sign_listView));

        View bob = row(c, R.id.has_sign_listView, 0);
        assertEquals("Bob", text(bob, R.id.add_friends_name));
        assertEquals("555-0102", text(bob, R.id.add_friends_email));
        // Asking Bob reloads both lists; his row keeps its place but is hidden.
        bob.findViewById(R.id.add_friends_iv).performClick();
        // both lists load again; Bob, asked now, drops out of sight
        waitFor(() -> rowCount(c, R.id.has_sign_listView) == 2
                && row(c, R.id.has_sign_listView, 0).findViewById(R.id.ll_friend_item).getVisibility() == View.GONE);
        // Confirms that the request was recorded on the server, not only hidden on screen.
        assertEquals("1", post("friend.php", "method", "searchAddUser", "id", me[0], "searchUser", "bob")
                .getJSONArray("users").getJSONObject(0).getString("friendStatus"));

        // With the network off, opening the screen shows the network toast instead of loading.
        network(false);
        open(ContactsActivity.class);
        assertEquals(string(R.string.homefragment_check_network), toast());
    }

    @Test
    public void profile() throws Exception {
        String[] me = user("Alice", "5550001"), bob = user("Bob", "5550002");
        befriend(me, bob);
        challenge(bob, me[0]);
        StubServer.advance(2 * 24 * 3600);
        logIn(me);
        // Kilometres here, so 150 m shows as 0.15 km and 5 m/s as 18.00 km/h.
        MyApplication.preferences.edit().putString("Unit", "KMH").commit();
        FriendsActivity f = friends();
        waitFor(() -> rowCount(f, R.id.listView_friends) == 1);
        View r = row(f, R.id.listView_friends, 0);
        assertEquals("0.15 km", text(r, R.id.friends_item_distance));
        r.findViewById(R.id.social_item).performClick();
        PersonalProfileActivity p = open(waitForStarted(f));
        waitFor(() -> text(p, R.id.pp_user_name).equals("Bob"));
        assertEquals("0.15 km", text(p, R.id.pp_distance));
        assertEquals("18.00 km/h", text(p, R.id.pp_top_speed));
        // The expected age is worked out from today's date, so the check holds whenever the test
        // runs.
        assertEquals("" + Period.between(LocalDate.of(1990, 1, 1), LocalDate.now()).getYears(), text(p, R.id.pp_user_age));
        assertEquals(R.mipmap.sex_man, imageResource(p.findViewById(R.id.pp_user_sex)));
        // Bob rode one 30 s challenge and no 100 m one.
        assertEquals("1 " + string(R.string.profile_times), text(p, R.id.profile_30s_times));
        assertEquals("0 " + string(R.string.profile_times), text(p, R.id.profile_100m_times));

        network(false);
        open(PersonalProfileActivity.class);
        assertEquals(string(R.string.homefragment_check_network), toast());
    }

    @Test
    public void messages() throws Exception {
        String[] me = user("Alice", "5550001"), bob = user("Bob", "5550002");
        askFriend(user("Carol", "5550003"), me);
        String cid = challenge(bob, me[0]);
        logIn(me);
        MessageActivity m = openFrom(friends(), R.id.top_setting);
        waitFor(() -> rowCount(m, R.id.message_listView) == 1);
        View r = row(m, R.id.message_listView, 0);
        assertEquals("Carol", text(r, R.id.message_item_name));
        assertEquals(string(R.string.message_request), text(r, R.id.message_item_info));
        // Tapping the request accepts it: the row goes, the accepted toast shows, and Carol then
        // appears in Alice's friend list.
        r.findViewById(R.id.message_item).performClick();
        waitFor(() -> rowCount(m, R.id.message_listView) == 0);
        assertEquals(string(R.string.message_accepted), toast());
        FriendsActivity f = friends();
        waitFor(() -> rowCount(f, R.id.listView_friends) == 1);
        assertEquals("Carol", text(row(f, R.id.listView_friends, 0), R.id.friends_item_name));

        // The challenge hub's message button opens MessageActivity again, this time listing
        // invites instead of friend requests.
        MessageActivity inv = openFrom(openFrom(open(MainActivity.class), R.id.main_challenge), R.id.top_setting);
        waitFor(() -> rowCount(inv, R.id.message_listView) == 1);
        r = row(inv, R.id.message_listView, 0);
        assertEquals("Bob", text(r, R.id.message_item_name));
        // The invite text names the challenge style, here the 30 s one.
        assertEquals(inv.getString(R.string.message_invite, string(R.string.create_challenge_style01)), text(r, R.id.message_item_info));
        r.findViewById(R.id.message_item).performClick();
        assertEquals(RankingActivity.class.getName(), waitForStarted(inv).getComponent().getClassName());
        // Tapping the invite stores its challenge id under "cId", the key the ranking screen
        // reads.
        assertEquals(cid, MyApplication.preferences.getString("cId", ""));

        network(false);
        open(MessageActivity.class);
        assertEquals(string(R.string.homefragment_check_network), toast());
    }
}
