/*
 * Walks the About screen from Main. It checks that the introduction, manual and video pages start
 * ACTION_VIEW intents for their string-resource URLs. The FAQ and terms pages must load bundled
 * HTML assets, the version text must match, and the share dialog must close after a choice. A
 * second test seeds a logged-in state straight into the preferences and checks that logging out
 * needs the network, clears the user and switches the About views to the logged-out layout.
 */
package com.elmetro.evercross.vehicle;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.elmetro.evercross.AppTest;
import com.elmetro.evercross.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;

import static com.elmetro.evercross.utils.MyApplication.preferences;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AboutTest extends AppTest {

    /**
     * Clicks an entry, waits for the activity it starts, requires a view intent and returns its
     * URI as a string.
     */
    private static String viewed(Activity page, int id) {
        click(page, id);
        Intent view = waitForStarted(page);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        return view.getDataString();
    }

    private static void assetPage(Activity page, String name) throws Exception {
        // Reads the URL the page's WebView last loaded rather than rendering it.
        String url = shadowOf((WebView) page.findViewById(R.id.intro_wv)).getLastLoadedUrl();
        assertEquals("file:///android_asset/introduction/" + name, url);
        try (InputStream in = page.getAssets().open("introduction/" + name)) {
            // Reading a first byte above zero proves the asset exists and is not empty, since read
            // returns -1 at end of stream.
            assertTrue(in.read() > 0);
        }
    }

    @Test
    public void aboutPagesFromMain() throws Exception {
        Activity main = open(MainActivity.class);
        Activity about = openFrom(main, R.id.main_about);
        assertEquals(about.getString(R.string.about_title), text(about, R.id.top_title));

        Activity intro = openFrom(about, R.id.about_introduction);
        assertEquals(intro.getString(R.string.intro_web), viewed(intro, R.id.intro_web));
        for (String n : new String[]{"01", "02"}) {
            // About is reopened on each pass because choosing a manual finishes the manual screen.
            Activity manual = openFrom(about, R.id.about_manual);
            // The ids and URL strings are looked up by name, so "01" resolves to about_manual01
            // and manual_url01.
            int entry = manual.getResources().getIdentifier("about_manual" + n, "id", manual.getPackageName());
            int url = manual.getResources().getIdentifier("manual_url" + n, "string", manual.getPackageName());
            assertEquals(manual.getString(url), viewed(manual, entry));
            // Choosing a manual also stores its number as pdfStyle.
            assertEquals(n, preferences.getString("pdfStyle", ""));
            assertTrue(manual.isFinishing());
        }
        Activity videos = openFrom(about, R.id.about_video);
        assertEquals(videos.getString(R.string.video_url01), viewed(videos, R.id.video_url01));
        assetPage(openFrom(about, R.id.about_faq), "faq_en.html");
        assetPage(openFrom(about, R.id.about_terms), "terms_en.html");
        assertEquals("Version 1.0", text(openFrom(about, R.id.about_version), R.id.version_name));

        click(about, R.id.about_share);
        Dialog share = ShadowDialog.getLatestDialog();
        assertTrue(share.isShowing());
        // Picking Facebook in the share dialog must dismiss it.
        share.findViewById(R.id.share_facebook).performClick();
        assertFalse(share.isShowing());
    }

    @Test
    public void logoutNeedsNetwork() throws Exception {
        // The login state is written straight into preferences, so About shows Ann without any
        // server login.
        preferences.edit().putBoolean("is_login", true).putString("username", "Ann")
                .putString("userID", "7").commit();
        Activity about = open(AboutActivity.class);
        assertEquals("Ann", text(about, R.id.about_user_tv));
        network(false);
        click(about, R.id.about_logout);
        assertEquals(about.getString(R.string.homefragment_check_network), toast());
        // Offline, the logout shows only the network toast and the user stays logged in.
        assertTrue(preferences.getBoolean("is_login", false));

        network(true);
        click(about, R.id.about_logout);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.blt_set_ok_fix).performClick();
        assertFalse(preferences.getBoolean("is_login", true));
        // After confirmation the user id is stored as an empty string; the "?" default would
        // reveal a removed key.
        assertEquals("", preferences.getString("userID", "?"));
        assertEquals("", text(about, R.id.about_user_tv));
        assertEquals(View.VISIBLE, about.findViewById(R.id.about_login).getVisibility());
        assertEquals(View.GONE, about.findViewById(R.id.about_logout).getVisibility());
        // Once logged out, the account entry starts nothing.
        click(about, R.id.about_account);
        assertNull(shadowOf(about).getNextStartedActivity());
    }
}
