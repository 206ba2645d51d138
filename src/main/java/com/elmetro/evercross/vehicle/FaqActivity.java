/*
 * Shows a bundled English FAQ page from the app assets in a WebView, reloaded each time the screen
 * resumes, with overview scaling so the page fits the screen width; the back button closes the
 * screen.
 */
package com.elmetro.evercross.vehicle;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.elmetro.evercross.R;

public class FaqActivity extends Activity implements View.OnClickListener{
	private WebView introWv;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_faq);
		((TextView)findViewById(R.id.top_title)).setText(getText(R.string.about_faq));
		introWv = (WebView) findViewById(R.id.intro_wv);
		findViewById(R.id.top_back).setOnClickListener(this);
	}
	@Override
    protected void onResume() {
        super.onResume();
        WebSettings webSettings = introWv.getSettings();
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
        introWv.setBackgroundColor(Color.TRANSPARENT);
        introWv.loadUrl("file:///android_asset/introduction/faq_en.html");
    }
	@Override
	public void onClick(View v) {
		// Only the back button is registered with this listener, so any click here finishes the
		// activity.
		finish();
	}
}
