/*
 * The screen keeps no state: the top bar's back button only closes it, and the login button leaves
 * for LoginActivity.
 */
package com.elmetro.evercross.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.elmetro.evercross.R;

// After ForgotActivity asked for the reset mail: tells the user to check the mailbox.
public class CheckEmailActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_email);
        ((TextView) findViewById(R.id.top_title)).setText(getText(R.string.check_email_title));
        findViewById(R.id.top_back).setOnClickListener(this);
        findViewById(R.id.check_email_login).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.check_email_login:
                // If a LoginActivity is already in the task, FLAG_ACTIVITY_CLEAR_TOP closes the
                // screens above it, so this flow is not left on the back stack. finish() removes
                // this screen either way.
                startActivity(new Intent(this, LoginActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                break;
            case R.id.top_back:
                finish();
                break;
        }
    }
}
