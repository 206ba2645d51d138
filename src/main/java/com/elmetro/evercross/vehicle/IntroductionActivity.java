/*
 * Shows the introduction screen with a title and a link label. The back button closes it, and
 * tapping the label hands the URL in the intro_web string to whichever app handles ACTION_VIEW.
 */
package com.elmetro.evercross.vehicle;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.elmetro.evercross.R;

public class IntroductionActivity extends Activity implements View.OnClickListener {

	private WebView introWv;

	private TextView introWeb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_introduction);
		((TextView) findViewById(R.id.top_title))
				.setText(getText(R.string.about_introduction));
		introWv = (WebView) findViewById(R.id.intro_wv);
		introWeb = (TextView) findViewById(R.id.intro_web);
		// setFlags replaces the paint's flags with just the underline flag, so the label reads as
		// a link without styling its text.
		introWeb.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

		findViewById(R.id.top_back).setOnClickListener(this);
		findViewById(R.id.intro_web).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.top_back:
			finish();
			break;
		case R.id.intro_web:
			// getText can return styled text, so String.valueOf turns it into a plain string
			// before Uri.parse.
			Uri uri = Uri.parse(String.valueOf(getText(R.string.intro_web)));
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it); // open in browser
			break;
		}
	}
}
