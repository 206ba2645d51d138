/*
 * Shows the challenge type picked earlier and lets the user start it now or tomorrow. onCreate
 * wires the views and click listeners once. onResume reads "challengeStyle" from the app-wide
 * shared preferences each time the screen comes to the front, then fills in the title, logo and
 * texts. A start click writes "startStyle" and "addFriendType" to the same preferences, commits
 * them, opens InviteFriendsActivity and closes this screen.
 */
package com.elmetro.evercross.challenge;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetro.evercross.R;
import com.elmetro.evercross.utils.MyApplication;

/**
 * 挑战创建
 */
public class ChallengeCreateActivity extends Activity implements View.OnClickListener {
	/**
	 * Taken from MyApplication in initView, so other screens read and write the same store.
	 */
	private SharedPreferences preferences;
	/**
	 * Created once in initView and reused by every start click in onClick.
	 */
	private SharedPreferences.Editor editor;
	/**
	 * Set only in onClick, just before it is saved under "startStyle".
	 */
	private String startStyle;
	private String challengeStyle;
	private TextView mTitle, mChallengeStyleTv, mChallengeStyleInfoTv;
	private ImageView mChallengeLogo;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_challenge_create);
		MyApplication.addActivity(this);
		initView();
		initEvent();
	}
	
	/**
	 * Must run before onResume, which uses preferences and the views; Android calls onCreate
	 * before onResume, so this holds.
	 */
	private void initView() {
		preferences = MyApplication.preferences;
		editor = preferences.edit();
		mTitle = (TextView) findViewById(R.id.top_title);
		mChallengeLogo = (ImageView) findViewById(R.id.create_challenge_style_iv);
		mChallengeStyleTv = (TextView) findViewById(R.id.create_challenge_style);
		mChallengeStyleInfoTv = (TextView) findViewById(R.id.create_challenge_style_info);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Falls back to "01" when no style has been saved. A value outside "01" to "06" matches no
		// branch, so the layout keeps its default texts and image.
		challengeStyle = preferences.getString("challengeStyle", "01");
		if (challengeStyle.equals("01")) {
			mTitle.setText(getText(R.string.create_second_30));
			mChallengeLogo.setImageResource(R.mipmap.create_challenge_style01);
			mChallengeStyleTv.setText(getText(R.string.create_challenge_style01));
			mChallengeStyleInfoTv.setText(getText(R.string.create_challenge_style01_info));
			// Styles "01" and "02" hide the start-tomorrow button. INVISIBLE keeps its space in
			// the layout, and an invisible view gets no clicks.
			findViewById(R.id.create_start_tomorrow).setVisibility(View.INVISIBLE);
		} else if (challengeStyle.equals("02")) {
			mTitle.setText(getText(R.string.create_distance_100));
			mChallengeLogo.setImageResource(R.mipmap.create_challenge_style02);
			mChallengeStyleTv.setText(getText(R.string.create_challenge_style02));
			mChallengeStyleInfoTv.setText(getText(R.string.create_challenge_style02_info));
			findViewById(R.id.create_start_tomorrow).setVisibility(View.INVISIBLE);
		} else if (challengeStyle.equals("03")) {
			mTitle.setText(getText(R.string.create_daily_distance));
			mChallengeLogo.setImageResource(R.mipmap.create_challenge_style03);
			mChallengeStyleTv.setText(getText(R.string.create_challenge_style03));
			mChallengeStyleInfoTv.setText(getText(R.string.create_challenge_style03_info));
			findViewById(R.id.create_start_tomorrow).setVisibility(View.VISIBLE);
		} else if (challengeStyle.equals("04")) {
			mTitle.setText(getText(R.string.create_daily_speed));
			mChallengeLogo.setImageResource(R.mipmap.create_challenge_style04);
			mChallengeStyleTv.setText(getText(R.string.create_challenge_style04));
			mChallengeStyleInfoTv.setText(getText(R.string.create_challenge_style04_info));
			findViewById(R.id.create_start_tomorrow).setVisibility(View.VISIBLE);
		} else if (challengeStyle.equals("05")) {
			mTitle.setText(getText(R.string.create_weekly_distance));
			mChallengeLogo.setImageResource(R.mipmap.create_challenge_style05);
			mChallengeStyleTv.setText(getText(R.string.create_challenge_style05));
			mChallengeStyleInfoTv.setText(getText(R.string.create_challenge_style05_info));
			findViewById(R.id.create_start_tomorrow).setVisibility(View.VISIBLE);
		} else if (challengeStyle.equals("06")) {
			mTitle.setText(getText(R.string.create_weekly_speed));
			mChallengeLogo.setImageResource(R.mipmap.create_challenge_style06);
			mChallengeStyleTv.setText(getText(R.string.create_challenge_style06));
			mChallengeStyleInfoTv.setText(getText(R.string.create_challenge_style06_info));
			findViewById(R.id.create_start_tomorrow).setVisibility(View.VISIBLE);
		}
	}
	
	private void initEvent() {
		findViewById(R.id.top_back).setOnClickListener(this);
		findViewById(R.id.create_start_now).setOnClickListener(this);
		// Registered even for styles that hide this button; it only fires when onResume has made
		// the button visible.
		findViewById(R.id.create_start_tomorrow).setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.top_back:
				finish();
				break;
			case R.id.create_start_now:
				startStyle = "now";
				editor.putString("startStyle", startStyle);
				editor.putString("addFriendType", "01");
				// commit writes synchronously, so InviteFriendsActivity reads the new values once
				// it starts.
				editor.commit();
				// CLEAR_TOP removes screens above an existing InviteFriendsActivity in the task.
				// finish then drops this screen, so Back does not return to it.
				startActivity(new Intent(ChallengeCreateActivity.this, InviteFriendsActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				finish();
				break;
			case R.id.create_start_tomorrow:
				// Same as start-now except for the value; both keys are saved in one commit, so
				// their order does not matter.
				startStyle = "tomorrow";
				editor.putString("addFriendType", "01");
				editor.putString("startStyle", startStyle);
				editor.commit();
				startActivity(new Intent(ChallengeCreateActivity.this, InviteFriendsActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				finish();
				break;
		}
	}
}
