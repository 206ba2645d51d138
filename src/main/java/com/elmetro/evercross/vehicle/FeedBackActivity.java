package com.elmetro.evercross.vehicle;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elmetro.evercross.R;

public class FeedBackActivity extends Activity implements View.OnClickListener {

	private TextView mTitleTV;//title

	private TextView mEmailAddress_tv;//email address

	private EditText mSubject_et;
	
	private String mSubject;

	private EditText mDescribe_et;

	private String mDescribe;

	private String mEmailAddress;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feed_back);
		initView();
		mTitleTV.setText(R.string.feedback_title);
	}
	/**
	 * initial view component
	 */
	private void initView() {
		// topbar
		mTitleTV=(TextView) findViewById(R.id.top_title);
		mEmailAddress_tv=(TextView) findViewById(R.id.feed_back_emaiaddress);
		mSubject_et=(EditText) findViewById(R.id.feed_back_subject);
		mDescribe_et=(EditText) findViewById(R.id.feed_back_describe);
		findViewById(R.id.top_back).setOnClickListener(this);	
		findViewById(R.id.top_setting).setOnClickListener(this);	
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.top_back: // Back
			FeedBackActivity.this.finish();
			break;
		case R.id.top_setting: // send
			sendEmail();
			break;
		default:
			break;
		}
	}
	/**
	 * Simply implement the email sending function
	 */
	private void sendEmail() {
		// The recipient comes from a string resource, so the empty check below also rejects it if
		// that resource is blank.
		mEmailAddress=getResources().getString(R.string.feed_back_email);
		// The subject and description are what their fields hold now; a field left blank is empty.
		mSubject = mDescribe = null;
		if (!TextUtils.isEmpty(mSubject_et.getText())) {
			 mSubject = mSubject_et.getText().toString();
		}
		if (!TextUtils.isEmpty(mDescribe_et.getText())) {
			mDescribe = mDescribe_et.getText().toString();
		}
		if (TextUtils.isEmpty(mEmailAddress) || TextUtils.isEmpty(mSubject)	
				|| TextUtils.isEmpty(mDescribe)) {
			Toast.makeText(FeedBackActivity.this, "Can not be empty", Toast.LENGTH_SHORT).show();
		} else {
			// ACTION_SENDTO with a mailto: URI is offered only to apps that handle mailto links.
			// This screen closes once the mail app has been started; without one it stays.
			Intent intent=new Intent(Intent.ACTION_SENDTO);
			intent.setData(Uri.parse("mailto:"+ mEmailAddress));
			intent.putExtra(Intent.EXTRA_SUBJECT, mSubject);
			intent.putExtra(Intent.EXTRA_TEXT, mDescribe);
			try {
				startActivity(intent);
				finish();
			} catch (ActivityNotFoundException e) {
				Toast.makeText(FeedBackActivity.this, R.string.feed_back_no_mail_app, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
