/*
 * Shows the English terms page bundled in the app's assets in a WebView under the shared top bar;
 * the back button closes the screen.
 */
package com.elmetro.evercross.vehicle;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.elmetro.evercross.R;

public class TermsActivity extends Activity implements View.OnClickListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_terms);
		((TextView) findViewById(R.id.top_title)).setText(getText(R.string.terms_title));
		findViewById(R.id.top_back).setOnClickListener(this);
		WebView introWv = (WebView) findViewById(R.id.intro_wv);
		// Transparent so the layout's background shows through the page.
		introWv.setBackgroundColor(Color.TRANSPARENT);
		introWv.loadUrl("file:///android_asset/introduction/terms_en.html");
	}

	@Override
	public void onClick(View v) {
		// Only top_back is given this listener, so any click here means back.
		finish();
	}
}
