/*
 * Runs once per process before any activity. It fills the static preferences field that screens
 * such as WelcomeActivity read, and initialises LFBluetootService. addActivity keeps each activity
 * passed to it in a static list.
 */
package com.elmetro.evercross.utils;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;

import com.elmetro.evercross.bluetoothcore.LFBluetootService;

import java.util.ArrayList;
import java.util.List;

public class MyApplication extends Application {

    public static SharedPreferences preferences;

    // screens opened so far
    private static List<Activity> activityList = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        preferences = MyPreference.getMyPref(this);
        LFBluetootService.init(this);
    }

    public static void addActivity(Activity activity) {
        activityList.add(activity);
    }
}
