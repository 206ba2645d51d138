/*
 * Splash screen that fades its image in and, once the fade ends, opens the welcome, main or login
 * screen based on two flags in MyApplication.preferences, then finishes itself.
 */
package com.elmetro.evercross.vehicle;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.elmetro.evercross.R;
import com.elmetro.evercross.user.LoginActivity;
import com.elmetro.evercross.utils.MyApplication;

public class LaunchActivity extends Activity {


	private boolean firstLaunching;
	private boolean isLogin;
	private SharedPreferences preferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_launch);
		preferences = MyApplication.preferences;
	}

	@Override
	protected void onStart() {
		super.onStart();
		ImageView image = (ImageView) findViewById(R.id.launcher_image);

		// The fade starts at 0.1 alpha, so the image is faintly visible from the first frame.
		AlphaAnimation alpha = new AlphaAnimation(0.1f, 1.0f);
		alpha.setDuration(3000);// fade-in duration
		alpha.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				// Routing waits for the 3000 ms fade to end, so preferences are only read after
				// it.
				startMainActivity();
			}
			@Override
			public void onAnimationRepeat(Animation animation) {}
		});
		image.setAnimation(alpha);
	}

	private void startMainActivity() {
		// With nothing stored, first_launching counts as true and is_login as false, so a fresh
		// install goes to WelcomeActivity. Once first_launching is false, is_login alone chooses
		// between MainActivity and LoginActivity.
		firstLaunching = preferences.getBoolean("first_launching", true);
		isLogin = preferences.getBoolean("is_login", false);
		Log.i("firstLaunching=",firstLaunching+"");
		Log.i("firstLaunching=",firstLaunching+"");
		if (firstLaunching) {
			startActivity(new Intent(LaunchActivity.this,
					WelcomeActivity.class).addFlags(
					Intent.FLAG_ACTIVITY_CLEAR_TOP));
		} else if (isLogin){
			startActivity(new Intent(LaunchActivity.this,
					MainActivity.class).addFlags(
					Intent.FLAG_ACTIVITY_CLEAR_TOP));
		}else {
            startActivity(new Intent(LaunchActivity.this,LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
		// Finishing here removes the splash from the back stack, so back on the next screen does
		// not return to it.
		finish();
	}
}
