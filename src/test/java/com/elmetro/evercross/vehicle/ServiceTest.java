/*
 * Walks from About to the service screen: the hotline icon must first ask for CALL_PHONE and start
 * nothing, and only the granted result starts an ACTION_CALL intent. The feedback screen then
 * refuses to send with an empty field or with no mail app, staying open each time, and otherwise
 * starts an ACTION_SENDTO mail carrying subject and text and finishes.
 */
package com.elmetro.evercross.vehicle;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.elmetro.evercross.AppTest;
import com.elmetro.evercross.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ServiceTest extends AppTest {

    @Test
    public void callHotlineAndMailFeedback() throws Exception {
        Activity about = open(AboutActivity.class);
        Activity service = openFrom(about, R.id.about_service);

        // the phone asks for the call permission first; once granted the call goes out
        click(service, R.id.service_iv);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(service).getNextStartedActivity().getAction());
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(service).getLastRequestedPermission().requestedPermissions[0]);
        // The permission request was the only started intent, so no call went out before the
        // permission was granted.
        assertNull(shadowOf(service).getNextStartedActivity());
        grantPermissions(Manifest.permission.CALL_PHONE);
        // The result is delivered by hand with request code 1 after the shadow grant, in place of
        // the user's answer to the dialog.
        service.onRequestPermissionsResult(1, new String[]{Manifest.permission.CALL_PHONE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = waitForStarted(service);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5550100000", call.getDataString());

        Activity feedback = openFrom(service, R.id.service_questions);
        type(feedback, R.id.feed_back_subject, "Brakes");
        click(feedback, R.id.top_setting);
        assertEquals("Can not be empty", toast());
        assertFalse(feedback.isFinishing());
        type(feedback, R.id.feed_back_describe, "They squeak");
        // With checkActivities on, Robolectric makes startActivity throw when no activity resolves
        // the intent, so the mail intent fails.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);   // no mail app on the phone
        click(feedback, R.id.top_setting);
        assertEquals(feedback.getString(R.string.feed_back_no_mail_app), toast());
        assertFalse(feedback.isFinishing());
        // Turned off again, so the same click's intent is started without being resolved.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        click(feedback, R.id.top_setting);
        Intent mail = waitForStarted(feedback);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + feedback.getString(R.string.feed_back_email), mail.getDataString());
        assertEquals("Brakes", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("They squeak", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(feedback.isFinishing());
    }
}
