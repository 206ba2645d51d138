/*
 * Opens the app-private SharedPreferences file under one fixed name.
 */
package com.elmetro.evercross.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class MyPreference {

    public static SharedPreferences getMyPref(Context context) {
        return context.getSharedPreferences("prefence_name", Context.MODE_PRIVATE);
    }
}
