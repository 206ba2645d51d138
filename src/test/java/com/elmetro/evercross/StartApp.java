/*
 * Opens the launcher screen, lets 3.5 s of looper time pass the splash's fade, then opens whatever
 * screen it started, printing each class name along the way. The Welcome screen alone gets one
 * more tap on its start button, and the screen that tap starts is printed too.
 */
package com.elmetro.evercross;

import android.app.Activity;
import android.content.Intent;

import com.elmetro.evercross.vehicle.LaunchActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app in its host as a phone does: the manifest's launcher activity under MyApplication, lets the
 * splash run and prints each screen it lands on; on the Welcome screen it taps "start" once.
 * Run: mvn test -Dtest=StartApp (kept out of the plain test run by its name).
 */
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        Activity screen = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        System.out.println("Started: " + screen.getLocalClassName());
        pass(3500);
        Intent next = waitForStarted(screen);
        screen = open(next);
        System.out.println("Landed on: " + screen.getLocalClassName());
        // getLocalClassName gives the class name relative to the app's package, hence the
        // "vehicle." prefix.
        if (screen.getLocalClassName().equals("vehicle.WelcomeActivity")) {
            click(screen, R.id.welcome_start);
            screen = open(waitForStarted(screen));
            System.out.println("After Welcome: " + screen.getLocalClassName());
        }
    }
}
