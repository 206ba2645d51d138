package com.elmetro.evercross.challenge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elmetro.evercross.AppTest;
import com.elmetro.evercross.R;
import com.elmetro.evercross.utils.MyApplication;
import com.elmetro.evercross.vehicle.MainActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import bike.BikeStandIn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Users, friendships and challenges made by posting to the server stand-in as the app posts; screen helpers. */
abstract class ChallengeBase extends AppTest {

    static JSONObject post(String file, String... kv) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) {
            body.append(i > 0 ? "&" : "").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL("http://www.app-host.example/app/Model/" + file).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        JSONObject answer = new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        assertEquals(answer.toString(), "0", answer.getString("status"));
        return answer;
    }

    /** Signs up and logs in a user (SignUp, Login); returns {id, token}. */
    static String[] user(String name, String phone) throws Exception {
        String email = name.toLowerCase() + "@mail.example";
        post("user.php", "method", "register", "email", email, "userName", name, "password", "secret", "phone", phone,
                "age", "1990-01-01", "sex", "1");
        JSONObject u = post("user.php", "method", "login", "email", email, "password", "secret");
        return new String[]{u.getString("id"), u.getString("token")};
    }

    /** The prefs LoginActivity writes after a login. */
    static void login(String[] u) {
        MyApplication.preferences.edit().putString("userID", u[0]).putString("token", u[1])
                .putBoolean("is_login", true).commit();
    }

    /** A friend request each way (AddFriends, then the other's accept). */
    static void friends(String[] a, String[]... others) throws Exception {
        for (String[] b : others) {
            post("friend.php", "method", "requestAdd", "token", a[1], "friendId", b[0]);
            post("friend.php", "method", "requestAdd", "token", b[1], "friendId", a[0]);
        }
    }

    /** createChallenge as InviteFriendsActivity posts it; returns the challenge id. */
    static String create(String[] by, String type, String begin, String... ids) throws Exception {
        return post("challenge.php", "method", "createChallenge", "token", by[1], "challengeType", type,
                "beginTime", begin, "uid", "[" + by[0] + (ids.length > 0 ? "," + String.join(",", ids) : "") + "]")
                .getString("challengeId");
    }

    static ActivityController<MainActivity> main() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Taps the view and opens the screen it starts. */
    static <T extends Activity> T next(Activity a, int id) throws Exception {
        click(a, id);
        return open(waitForStarted(a));
    }

    static <T extends Activity> ActivityController<T> start(Activity a, int id) throws Exception {
        click(a, id);
        Intent i = waitForStarted(a);
        @SuppressWarnings("unchecked")
        Class<T> type = (Class<T>) Class.forName(i.getComponent().getClassName());
        return Robolectric.buildActivity(type, i).setup();
    }

    static View row(ListView list, int i) {
        shadowOf(list).populateItems();
        return list.getChildAt(i);
    }

    static List<String> column(Activity a, int listId, int id) {
        ListView list = a.findViewById(listId);
        List<String> names = new ArrayList<>();
        if (list.getAdapter() != null) {
            for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(text(row(list, i), id));
        }
        return names;
    }

    static void waitRows(Activity a, int listId, int id, String... rows) {
        waitFor(() -> column(a, listId, id).equals(java.util.Arrays.asList(rows)));
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static void waitText(Activity a, int id, String text) {
        waitFor(() -> text(a, id).equals(text));
    }

    static void waitToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static int image(View v) {
        return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
    }

    static int background(View v) {
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    /** Scans from Main's connect entry, taps the bike and unlocks it with its password. */
    static BikeStandIn bike(boolean fd) throws Exception {
        BikeStandIn bike = new BikeStandIn(fd, "Bike", "00:11:22:33:44:55").install();
        Activity discover = next(main().get(), R.id.main_connect);
        shadowOf((ListView) discover.findViewById(R.id.listView)).performItemClick(0);
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(bike.password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        waitFor(() -> bike.unlocked);
        while (shadowOf(discover).getNextStartedActivity() != null) ;
        return bike;
    }
}
