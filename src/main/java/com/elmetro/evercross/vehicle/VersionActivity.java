/*
 * Shows the installed app's version name, read from PackageManager, in a formatted string under
 * the shared top bar; back closes the screen.
 */
package com.elmetro.evercross.vehicle;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.elmetro.evercross.R;

public class VersionActivity extends Activity implements View.OnClickListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_version);
		((TextView) findViewById(R.id.top_title)).setText(getText(R.string.version_title));
		findViewById(R.id.top_back).setOnClickListener(this);
		try {
			String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			((TextView) findViewById(R.id.version_name)).setText(getString(R.string.version_name, versionName));
		} catch (PackageManager.NameNotFoundException e) {
			// If the lookup fails, only the stack trace is printed and the label keeps the
			// layout's text.
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		finish();
	}
}
