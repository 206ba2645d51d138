/*
 * Shows a screen with a back button and two manual entries. Picking a manual stores its choice,
 * "01" or "02", under "pdfStyle" in the app-wide preferences held by MyApplication. It then hands
 * that manual's URL, read from a string resource, to whichever app handles an ACTION_VIEW intent.
 */
package com.elmetro.evercross.vehicle;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.elmetro.evercross.R;
import com.elmetro.evercross.utils.MyApplication;

//手册查看
public class UserManualActivity extends Activity implements View.OnClickListener{
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;
	private String pdfStyle;	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manual);
	    ((TextView)findViewById(R.id.top_title)).setText(getText(R.string.about_manual));
	    preferences = MyApplication.preferences;
	    // Kept as a field so onClick can write through it; it edits the shared MyApplication
	    // preferences, so other readers of that object see the stored choice.
	    editor = preferences.edit();
		findViewById(R.id.top_back).setOnClickListener(this);
		findViewById(R.id.about_manual01).setOnClickListener(this);
		findViewById(R.id.about_manual02).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
	    // Every click closes this screen; a manual entry records its choice and opens that manual.
	    finish();
		switch (v.getId()) {
		case R.id.top_back:
			finish();
			break;
		case R.id.about_manual01:
			pdfStyle ="01";
			editor.putString("pdfStyle", pdfStyle);
			// commit writes synchronously, so the choice is saved before the viewer activity is
			// launched.
			editor.commit();
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.valueOf(getText(R.string.manual_url01)))));
			break;
		case R.id.about_manual02:
			pdfStyle ="02";
			editor.putString("pdfStyle", pdfStyle);
			editor.commit();
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.valueOf(getText(R.string.manual_url02)))));
			break;
		default:
			break;
		}
	}
}
