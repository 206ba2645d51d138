/*
 * Lists all six challenge kinds. Tapping one stores its two-digit code under challengeStyle in
 * MyApplication's shared preferences and opens ChallengeCreateActivity, while back simply
 * finishes. The codes run in the same order as ChallengeActivity's style buttons, from "01" for
 * the seconds30 entry to "06" for weekly speed.
 */
package com.elmetro.evercross.challenge;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.elmetro.evercross.R;
import com.elmetro.evercross.utils.MyApplication;

/**
 * Handles its own clicks. initEvent runs after setContentView, so the ids it looks up resolve to
 * views.
 */
public class ChallengeAllViewActivity extends Activity implements View.OnClickListener {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_view);
        initView();
        initEvent();
    }


    /**
     * Only the title is set here; the entries themselves come from the layout.
     */
    private void initView() {
        TextView title = (TextView) findViewById(R.id.top_action_title);
        title.setText(getText(R.string.all_challenge_title));
    }

    private void initEvent() {
        findViewById(R.id.top_action_back).setOnClickListener(this);
        findViewById(R.id.all_view_seconds30).setOnClickListener(this);
        findViewById(R.id.all_view_distance100).setOnClickListener(this);
        findViewById(R.id.all_view_daily_distance).setOnClickListener(this);
        findViewById(R.id.all_view_daily_speed).setOnClickListener(this);
        findViewById(R.id.all_view_weekly_distance).setOnClickListener(this);
        findViewById(R.id.all_view_weekly_speed).setOnClickListener(this);
    }
    /**
     * Each entry writes its code with commit(), which completes before startActivity, then opens
     * the create screen. FLAG_ACTIVITY_CLEAR_TOP reuses a create screen already in the task and
     * closes any screens above it.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.top_action_back:
                finish();
                break;
            case R.id.all_view_seconds30:
                // A new editor is built for each tap. MyApplication.preferences is the same store
                // that ChallengeActivity writes challengeStyle to.
                MyApplication.preferences.edit().putString("challengeStyle","01").commit();
                startActivity(new Intent(ChallengeAllViewActivity.this,ChallengeCreateActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                break;
            case R.id.all_view_distance100:
                MyApplication.preferences.edit().putString("challengeStyle","02").commit();
                startActivity(new Intent(ChallengeAllViewActivity.this,ChallengeCreateActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                break;
            case R.id.all_view_daily_distance:
                MyApplication.preferences.edit().putString("challengeStyle","03").commit();
                startActivity(new Intent(ChallengeAllViewActivity.this,ChallengeCreateActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                break;
            case R.id.all_view_daily_speed:
                MyApplication.preferences.edit().putString("challengeStyle","04").commit();
                startActivity(new Intent(ChallengeAllViewActivity.this,ChallengeCreateActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                break;
            case R.id.all_view_weekly_distance:
                MyApplication.preferences.edit().putString("challengeStyle","05").commit();
                startActivity(new Intent(ChallengeAllViewActivity.this,ChallengeCreateActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                break;
            case R.id.all_view_weekly_speed:
                MyApplication.preferences.edit().putString("challengeStyle","06").commit();
                startActivity(new Intent(ChallengeAllViewActivity.this,ChallengeCreateActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                break;
            default:
                break;
        }
    }
}
