/*
 * Fills the shared top bar with the app name, hides its back button and sends a tap on any of
 * seven entries to the matching activity.
 */
package com.elmetro.evercross.vehicle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.elmetro.evercross.R;
import com.elmetro.evercross.bluetoothcore.DiscoverActivity;
import com.elmetro.evercross.challenge.ChallengeActivity;
import com.elmetro.evercross.friends.FriendsActivity;
import com.elmetro.evercross.sports.SportsActivity;

// Home screen: one entry per part of the app. Works logged in or not.
public class MainActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		((TextView) findViewById(R.id.top_title)).setText(getText(R.string.app_name));
		findViewById(R.id.top_back).setVisibility(View.GONE);
		findViewById(R.id.main_sports).setOnClickListener(this);
		findViewById(R.id.main_challenge).setOnClickListener(this);
		findViewById(R.id.main_friends).setOnClickListener(this);
		findViewById(R.id.main_mode).setOnClickListener(this);
		findViewById(R.id.main_setting).setOnClickListener(this);
		findViewById(R.id.main_about).setOnClickListener(this);
		findViewById(R.id.main_connect).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Each known id sets the target. An unknown id returns in default, so startActivity never
		// gets a null class.
		Class<?> next = null;
		switch (v.getId()) {
		case R.id.main_sports:
			next = SportsActivity.class;
			break;
		case R.id.main_challenge:
			next = ChallengeActivity.class;
			break;
		case R.id.main_friends:
			next = FriendsActivity.class;
			break;
		case R.id.main_mode:
			next = ModeActivity.class;
			break;
		case R.id.main_setting:
			next = SettingActivity.class;
			break;
		case R.id.main_about:
			next = AboutActivity.class;
			break;
		case R.id.main_connect:
			next = DiscoverActivity.class;
			break;
		default:
			return;
		}
		// With FLAG_ACTIVITY_CLEAR_TOP, opening a part already in the task closes the screens
		// above it instead of stacking a second copy.
		startActivity(new Intent(this, next).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}
}
