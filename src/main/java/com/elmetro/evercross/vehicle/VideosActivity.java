/*
 * Sets up a screen with two underlined link texts and a back button. Tapping a link opens a video
 * URL, read from a string resource, through an ACTION_VIEW intent in whatever app handles it. Back
 * closes the screen.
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

public class VideosActivity extends Activity implements View.OnClickListener {
	private WebView introWv,introWv01;
	private TextView textView01,textView02;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_viedos);
		initView();
		// initEvent uses textView01 and textView02, which initView assigns, so initView must run
		// first or the underline calls hit null fields.
		initEvent();
	}
	private void initView() {
		introWv = (WebView) findViewById(R.id.intro_wv);
		introWv01 = (WebView) findViewById(R.id.intro_wv01);
		textView01 = (TextView) findViewById(R.id.video_url01);
		textView02 = (TextView) findViewById(R.id.video_url02);
	}
	private void initEvent() {
		// setFlags replaces the paint's whole flag set with just the underline flag rather than
		// adding it to the existing flags.
		textView01.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
		textView02.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
	    ((TextView)findViewById(R.id.top_title)).setText(getText(R.string.about_video));
		findViewById(R.id.top_back).setOnClickListener(this);
		findViewById(R.id.video_url01).setOnClickListener(this);
		findViewById(R.id.video_url02).setOnClickListener(this);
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
		case R.id.video_url01:
			// getText returns a CharSequence, so String.valueOf converts it for Uri.parse.
			Uri uri = Uri.parse(String.valueOf(getText(R.string.video_url01)));
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
			break;
		case R.id.video_url02:
			Uri uri02 = Uri.parse(String.valueOf(getText(R.string.video_url02)));
			Intent intent02 = new Intent(Intent.ACTION_VIEW, uri02);
			startActivity(intent02);
			break;
		default:
			break;
		}
	}
}
