/*
 * A single start button finishes this screen. The first-launch flag and the login state both live
 * in MyApplication.preferences.
 */
package com.elmetro.evercross.vehicle;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.elmetro.evercross.R;
import com.elmetro.evercross.user.LoginActivity;
import com.elmetro.evercross.utils.MyApplication;

// Shown on the first launch only: marks it seen, then routes on as LaunchActivity does.
public class WelcomeActivity extends Activity implements View.OnClickListener {
	private SharedPreferences preferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		preferences = MyApplication.preferences;
		findViewById(R.id.welcome_start).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// commit() writes before returning, so the flag is stored before the next screen opens.
		preferences.edit().putBoolean("first_launching", false).commit();
		// is_login picks the target: MainActivity when logged in, LoginActivity otherwise. Each
		// opens with CLEAR_TOP, and finish() drops this screen from the back stack.
		if (preferences.getBoolean("is_login", false)) {
			startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		} else {
			startActivity(new Intent(this, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		}
		finish();
	}
}
