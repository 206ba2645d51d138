/*
 * Gives the app's Robolectric tests one shared harness: each test begins with StubServer running
 * and emptied, and ends by checking that nothing reached it over plain http. Screens are driven
 * only through the main looper: idle runs what is due, pass moves looper time forward in 100 ms
 * slices, and waitFor alternates idling with real sleeps until replies from StubServer's threads
 * have landed. On top of waitFor, click taps a shown view, waitForStarted takes the next intent,
 * and open or start builds the activity it names, so a test walks from screen to screen. Server
 * helpers post forms straight to StubServer to make users, friendships and challenges before any
 * screen opens, and logIn writes the prefs that make screens act for that user.
 */
package com.elmetro.evercross;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elmetro.evercross.utils.MultipartEntity;
import com.elmetro.evercross.utils.MyApplication;
import com.elmetro.evercross.vehicle.LaunchActivity;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import bike.BikeStandIn;
import server.StubServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: the server stand-in (started once, emptied per test), main-looper driving, and what
 * several parts share: users made at the server stand-in, toasts, lists, permissions, network, the bike, the splash.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /** Any host name of stubs/hosts reaches the server stand-in. */
    protected static final String SERVER = "https://www.app-host.example/";

    /**
     * Runs before every test; the reset drops what earlier tests stored, so users and challenges
     * made with post exist only for the test that made them.
     */
    @Before
    public void serverStandIn() {
        StubServer.start();
        StubServer.reset();
    }

    /** The app sent nothing to its server over plain http. */
    @After
    public void noPlainRequests() {
        // Compares the list's string form with an empty list's "[]", so any request that got there
        // fails the test after it ends, and the failure message lists those requests.
        assertEquals("[]", StubServer.plain.toString());
    }

    /** Runs what the main looper has due now. */
    protected static void idle() {
        // Only tasks already due run; delayed posts stay queued until pass moves the clock.
        shadowOf(getMainLooper()).idle();
    }

    /** Lets time pass on the main looper, drawing frames as the screen would. */
    protected static void pass(long millis) {
        // Steps in 100 ms slices rather than one jump, so timers fire in order, each with the
        // clock at its own slice; a span that is not a multiple of 100 is rounded up, e.g.
        // pass(250) runs the slices at 0, 100 and 200, 300 ms in all.
        for (long t = 0; t < millis; t += 100) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    /** Idles the main looper until the condition holds (answers from the server stand-in arrive on other threads). */
    protected static void waitFor(BooleanSupplier condition) {
        // The 10 s limit is wall-clock time, not looper time, because the wait is for other
        // threads.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // Fails as soon as a check finds the deadline gone, instead of looping forever on a
            // condition that never holds.
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            // Idling on both sides of the sleep first runs work posted before it, then runs the
            // callbacks other threads posted during it, before the condition is checked again.
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Wrapped so that callers need not declare InterruptedException.
                throw new RuntimeException(e);
            }
            idle();
        }
    }

    /** Waits for the next screen the activity starts, and returns its intent. */
    protected static Intent waitForStarted(Activity activity) {
        // A one-element array lets the lambda keep the intent it polled; getNextStartedActivity
        // takes the intent off Robolectric's queue, so it must be kept rather than polled again.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Builds and shows the screen the intent names, as the system would start it; the controller for later steps. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> ActivityController<T> start(Intent intent) throws ClassNotFoundException {
        // The class comes from the intent's component, so the intent must be explicit; without a
        // component this throws a NullPointerException. The cast is unchecked, so a caller
        // expecting another type fails with a ClassCastException only where it uses the result.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // setup takes the activity through create, start, resume and visible, so its views are
        // laid out and shown when this returns.
        return Robolectric.buildActivity(type, intent).setup();
    }

    /**
     * Same as start for tests that need no later lifecycle steps; T is taken from the caller's
     * target, e.g. ChallengeActivity hub = open(intent).
     */
    protected static <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
        return AppTest.<T>start(intent).get();
    }

    /**
     * Builds the screen with a plain intent and no extras, as when a test opens it directly rather
     * than from another screen.
     */
    protected static <T extends Activity> T open(Class<T> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    /** Taps the entry and opens the screen it starts. */
    protected static <T extends Activity> T openFrom(Activity from, int id) throws ClassNotFoundException {
        // The tap must start a screen within waitFor's 10 s, or the test fails with "timed out".
        click(from, id);
        return open(waitForStarted(from));
    }

    protected static void click(Activity activity, int id) {
        // findViewById returns null for an id that is not in the layout, and that fails here as a
        // NullPointerException.
        View view = activity.findViewById(id);
        // Checking isShown keeps a test from tapping a hidden or gone view, which performClick
        // would still accept; the message names the view by its resource entry name.
        assertTrue("not shown: " + activity.getResources().getResourceEntryName(id), view.isShown());
        view.performClick();
        // Idling after the tap runs what the click handler posted, so whatever the tap changes is
        // visible on the caller's next line.
        idle();
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static String text(Activity activity, int id) {
        // The id must name a TextView or a subclass of it, such as an EditText or a Button, or the
        // cast fails.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String text(View view, int id) {
        // Searches from the given view, such as a list row or a dialog view, instead of the whole
        // screen.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    protected static void waitForText(Activity activity, int id, String text) {
        // Matching is exact, so a text that differs only by spaces or letter case runs on until
        // the timeout.
        waitFor(() -> text(activity, id).equals(text));
    }

    /** The latest toast's text, null before any. */
    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Because toast() keeps returning the latest toast even if it was shown long before, a wait
     * for the text that is already latest passes at once; tests call ShadowToast.reset first where
     * the same text can show twice.
     */
    protected static void waitForToast(String text) {
        waitFor(() -> text.equals(toast()));
    }

    /** The list's row at the position, laid out as shown. */
    protected static View row(Activity activity, int list, int position) {
        ListView view = activity.findViewById(list);
        // populateItems makes the ListView create its child views from the adapter, so getChildAt
        // can find the row.
        shadowOf(view).populateItems();
        // The child index adds the header views and subtracts the first visible position, e.g.
        // with one header and the list scrolled to the top, position 2 is child 3; a row scrolled
        // out of view gives null.
        return view.getChildAt(view.getHeaderViewsCount() + position - view.getFirstVisiblePosition());
    }

    protected static int rowCount(Activity activity, int list) {
        ListView view = activity.findViewById(list);
        // A list with no adapter yet counts as empty, so waits for rows can begin before the
        // screen has loaded anything.
        return view.getAdapter() == null ? 0 : view.getAdapter().getCount();
    }

    /** The text of the view id in each row of the list. */
    protected static List<String> column(Activity activity, int list, int id) {
        List<String> texts = new ArrayList<>();
        // rowCount is read again on every turn, so the loop follows the adapter's current count;
        // each row is laid out afresh by row.
        for (int i = 0; i < rowCount(activity, list); i++) texts.add(text(row(activity, list, i), id));
        return texts;
    }

    protected static void waitForRows(Activity activity, int list, int id, String... texts) {
        // The whole column must match in order and in length, so an extra or repeated row keeps
        // the wait going until it times out.
        waitFor(() -> column(activity, list, id).equals(Arrays.asList(texts)));
    }

    /** The resource the ImageView's picture was made from. */
    protected static int imageResource(View image) {
        // Reads the resource id Robolectric recorded when the drawable was loaded, so tests
        // compare against R.mipmap ids rather than pixels.
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    protected static int backgroundResource(View view) {
        // Same for the view's background drawable; a view without a background fails here.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    protected static void grantPermissions(String... permissions) {
        // Grants through the application's shadow, so later permission checks by any screen in the
        // test pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /**
     * The network info that was active at the last network(false), kept for network(true) to
     * restore.
     */
    private static NetworkInfo activeNetwork;

    /** Switches the phone's network off, or back on as it was. */
    protected static void network(boolean on) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The info is saved only when switching off, so calls must alternate: a second off in a
        // row would save null, and the next on would restore null.
        if (!on) activeNetwork = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(on ? activeNetwork : null);
    }

    /** Posts a form to the server stand-in as the app's Volley requests do; the answer must be a success. */
    protected static JSONObject post(String file, String... pairs) {
        try {
            StringBuilder form = new StringBuilder();
            for (int i = 0; i < pairs.length; i += 2) {
                // Arguments go name, value, name, value; only values are URL-encoded, so names
                // must be plain, e.g. "method","login","email","a@b" gives
                // method=login&email=a%40b. An odd count throws ArrayIndexOutOfBoundsException,
                // which the catch below wraps.
                form.append(i > 0 ? "&" : "").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
            }
            // The file name is appended after the app/Model/ path, e.g. "user.php" or
            // "challenge.php".
            HttpURLConnection c = (HttpURLConnection) new URL(SERVER + "app/Model/" + file).openConnection();
            // With output enabled, the connection sends a POST once the body is written.
            c.setDoOutput(true);
            c.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
            // Reading the input stream sends the request and waits for the whole answer; an HTTP
            // error status throws an IOException here.
            JSONObject answer = new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
            // A "status" other than "0" fails with the whole answer as the message, so a broken
            // set-up step stops the test at once.
            assertEquals(answer.toString(), "0", answer.getString("status"));
            return answer;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Signs a user up as SignUpActivity posts (name@mail.example, password "secret", born 1990-01-01, male) and
     *  logs in at the server; returns {id, token}. */
    protected static String[] user(String name, String phone) throws JSONException {
        // The email is made from the lower-cased name, so names must differ by more than letter
        // case for each user to get an email of their own.
        String email = name.toLowerCase() + "@mail.example";
        post("user.php", "method", "register", "email", email, "userName", name, "password", "secret", "phone", phone,
                "age", "1990-01-01", "sex", "1");
        // Login after registering gives the id and the token: every later post for this user
        // carries the token, while friend and challenge lists use the id.
        JSONObject login = post("user.php", "method", "login", "email", email, "password", "secret");
        // Index 0 is the id and index 1 the token; every helper below relies on this order.
        return new String[]{login.getString("id"), login.getString("token")};
    }

    /** The prefs LoginActivity writes after the user's login. */
    protected static void logIn(String[] user) {
        // commit rather than apply writes at once, so a screen opened on the caller's next line
        // already sees the login.
        MyApplication.preferences.edit().putBoolean("is_login", true).putString("userID", user[0])
                .putString("token", user[1]).commit();
    }

    /** A friend request, as AddFriends sends it. */
    protected static void askFriend(String[] from, String[] to) {
        // The asker is named by its token and the asked user by its id.
        post("friend.php", "method", "requestAdd", "token", from[1], "friendId", to[0]);
    }

    /** A friend request each way between the user and each other one (the second one accepts). */
    protected static void befriend(String[] user, String[]... others) {
        // Each other user is made a friend of user only, not of one another, e.g. befriend(ann,
        // bob, cid) leaves bob and cid strangers.
        for (String[] other : others) {
            askFriend(user, other);
            askFriend(other, user);
        }
    }

    /** createChallenge as InviteFriendsActivity posts it; returns the challenge id. */
    protected static String createChallenge(String[] by, String type, String begin, String... invitedIds)
            throws JSONException {
        // uid is a bracketed list that starts with the creator's id, then the invited ids, e.g.
        // creator 7 inviting 8 and 9 gives [7,8,9], and inviting no one gives [7].
        return post("challenge.php", "method", "createChallenge", "token", by[1], "challengeType", type,
                "beginTime", begin, "uid", "[" + by[0] + (invitedIds.length > 0 ? "," + String.join(",", invitedIds) : "") + "]")
                .getString("challengeId");
    }

    /** The bike stand-in in range: Bluetooth on, the bike in scans. */
    protected static BikeStandIn bikeInRange(boolean feiShen) {
        // The protocol flag also picks the advertised name, which Discover's rows are matched on;
        // the address is the same for both.
        return new BikeStandIn(feiShen, feiShen ? "FD bike" : "AA bike", "00:11:22:33:44:55").install();
    }

    /** Opens the Discover screen the activity started and taps the bike's row. */
    protected static Activity discover(Activity from, BikeStandIn bike) throws ClassNotFoundException {
        Activity discover = open(waitForStarted(from));
        // The row is found by text containing the bike's name, so that name must be unique among
        // the scanned rows.
        shadowOf((ListView) discover.findViewById(R.id.listView)).clickFirstItemContainingText(bike.name);
        idle();
        return discover;
    }

    /** Types into Discover's password dialog and confirms. */
    protected static void bikePassword(String password) {
        // Takes the latest AlertDialog, so the row tap must have just shown the password dialog;
        // its custom view is taken to be the EditText.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the app's handling of the confirm button before the caller checks the
        // result.
        idle();
    }

    /** Main → connect → Discover: taps the bike and unlocks it; its first report arrives. */
    protected static void connect(Activity main, BikeStandIn bike) throws ClassNotFoundException {
        // Discover is started by this tap, so its intent is the next one discover waits for.
        click(main, R.id.main_connect);
        Activity discover = discover(main, bike);
        // The password that unlocks the bike in these tests; DiscoverTest shows another one
        // refused.
        bikePassword("000000");
        // A successful unlock closes Discover and marks the BikeStandIn as unlocked.
        assertTrue(discover.isFinishing());
        assertTrue(bike.unlocked);
        shadowOf(discover).clearNextStartedActivities(); // Discover's location request, never answered
        // One second covers one report from the bike, so the caller starts with bike data shown.
        pass(1000);
    }

    /** Starts the launcher screen as a phone does; returns the screen it goes on to after its 3 s fade. */
    protected static Activity launch() throws ClassNotFoundException {
        // uptimeMillis follows the looper's clock, so the check below measures looper time, not
        // wall time.
        long start = SystemClock.uptimeMillis();
        Activity splash = open(LaunchActivity.class);
        Activity next = open(waitForStarted(splash));
        // The next screen must not be reached sooner than 3000 ms of looper time after the splash
        // opened.
        assertTrue(SystemClock.uptimeMillis() - start >= 3000);
        assertTrue(splash.isFinishing());
        return next;
    }

    /**
     * A solid-colour PNG of the given size, so a test controls exactly how large the uploaded
     * picture is.
     */
    protected static byte[] png(int width, int height) {
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xff3366cc);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Uploads a picture as the user's portrait, the way the app's avatar upload sends it. */
    protected static void uploadPortrait(String[] user, int width, int height) throws Exception {
        HttpPost upload = new HttpPost("https://api.carapp.example/server/Model/upload.php");
        upload.setHeader("Content-Type", "multipart/form-data; boundary=AaB03x");
        MultipartEntity entity = new MultipartEntity();
        entity.addPart(user[1], "upfile", "1.png", new ByteArrayInputStream(png(width, height)));
        upload.setEntity(entity);
        // The answer is not read: this only sends, and checking the stored portrait is left to the
        // test that shows it.
        new DefaultHttpClient().execute(upload);
    }
}
