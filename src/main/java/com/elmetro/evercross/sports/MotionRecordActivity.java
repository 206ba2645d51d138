/*
 * Shows a finished ride's summary and route. onResume reads the ride's start time, distance,
 * duration, average speed and JSON point list from the launching intent's extras, scales distance
 * and speed by the unit stored in shared preferences, and fills the text views through
 * showViewValue. The map fragment calls onMapReady asynchronously: with fine location granted it
 * parses the point list, places start and end markers and builds the red track through repeated
 * drawTrack calls; otherwise it requests the permission, and onRequestPermissionsResult draws the
 * track once it is granted. A background thread prepares a JPEG for sharing, and the back button
 * closes the screen.
 */
package com.elmetro.evercross.sports;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.twitter.Twitter;
import cn.sharesdk.wechat.friends.Wechat;

import com.elmetro.evercross.R;
import com.elmetro.evercross.utils.ChangeToHour;
import com.elmetro.evercross.utils.MyApplication;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 运动信息展示界面
 */
public class MotionRecordActivity extends AppCompatActivity implements View.OnClickListener, OnMapReadyCallback {

	private static final String TAG = "MotionRecordActivity";

	private TextView mText_detail_date;
	private TextView mText_distance;
	private TextView mText_speed;
	private TextView mText_distance_unit;
	private TextView mText_time;
	private Bundle extras;
	private String myTimeInter;
	private String myDistance;
	private String myTime;
	private String topSpeed;
	/**
	 * Ride duration parsed from the "timeLong" extra and formatted by ChangeToHour.changeTomin.
	 */
	private int time;
	private String avgSpeed;
	private String distance;

	private JSONArray jsonArray;
	private String location;
	private SharedPreferences preferences;
	private String unit;
	/**
	 * Factor that turns the stored kilometre values into the shown unit: 0.6213712 for miles, 1.0
	 * for km. onResume sets it before showViewValue uses it.
	 */
	private double num = 1.0;
	/**
	 * Ride start in milliseconds, which drives the date label; it stays 0 when the intent carries
	 * no extras.
	 */
	private long timeInterval_start;
	private long timeInterval_stop;
	private boolean isSports;
	private String myLocation;
	float total_distance;//总距离

	SupportMapFragment mapFragment;
	private GoogleMap mMap;
	private Polyline polyline;
	private LatLng latLng;
	private PolylineOptions rectOptions;
	/**
	 * Current track point, passed from the parsing loops to drawTrack through these fields rather
	 * than as arguments.
	 */
	private Double latitude = 0.0;
	private Double longitude = 0.0;
	/**
	 * Every track point drawn so far; each drawTrack call hands the whole list to its polyline.
	 */
	private List<LatLng> pointList;
	/**
	 * The reply to this request arrives with code 123, which onRequestPermissionsResult does not
	 * act on; it only redraws on code 1.
	 */
	public static int MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION = 123;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initView, because every findViewById there depends on it.
		setContentView(R.layout.activity_sports_info);
		initView();
		initEvent();
	}

	private void initView() {
		((TextView) findViewById(R.id.top_title)).setText(getText(R.string.motion_record_title));
		((ImageView) findViewById(R.id.top_setting)).setImageResource(R.mipmap.sports_share);
		findViewById(R.id.top_setting).setOnClickListener(this);
		findViewById(R.id.top_setting).setVisibility(View.GONE);//分享按钮隐藏

		mText_detail_date = (TextView) findViewById(R.id.activities_to_history_detail_date);
		mText_distance = (TextView) findViewById(R.id.activities_to_history_distance);
		mText_distance_unit = (TextView) findViewById(R.id.activities_to_history_distance_unit);
		mText_time = (TextView) findViewById(R.id.activities_to_history_time);
		mText_speed = (TextView) findViewById(R.id.activities_to_history_speed);

		// Created before getMapAsync so that onMapReady always finds a list to clear and fill.
		pointList = new ArrayList<LatLng>();

		//得到SupportMapFragment的引用
		mapFragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map);
		//设置地图准备好时的回调监听 (once: onMapReady adds the markers and the track)
		mapFragment.getMapAsync(this);
	}


	private void initEvent() {
		findViewById(R.id.top_back).setOnClickListener(this);

		// onResume reads the unit and the inSports flag from this, so initEvent has to run in
		// onCreate first.
		preferences = MyApplication.preferences;
		timeInterval_stop = System.currentTimeMillis();
		Log.i("MotionRecordActivity", timeInterval_stop + "----" + timeInterval_start);

		// Writing the share image runs off the UI thread; it only sets the static TEST_IMAGE path.
		new Thread() {
			@Override
			public void run() {
				initImagePath();
			}
		}.start();

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

			//请求权限
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
					MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION);

			// 权限不足 说明（结果未使用）
			ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.BLUETOOTH);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// With no saved unit the default is MPH, so values are shown in miles.
		unit = preferences.getString("Unit", "MPH");
		isSports = preferences.getBoolean("inSports", true);

		// Example: a stored distance of 10 with MPH gives 10 × 0.6213712 = 6.21 miles, while km
		// keeps 10.00.
		if (unit.equals("MPH")) {
			mText_distance_unit.setText(" miles");
			num = 0.6213712;
		} else {
			mText_distance_unit.setText(" km");
			num = 1.000000;
		}

		// Extras are read again on each resume, and the labels are refilled from them.
		Intent intent = getIntent();
		Log.i("extras_intent==", String.valueOf(intent));

		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				myTimeInter = extras.getString("time");
				// the ride's start, in epoch seconds
				timeInterval_start = Long.valueOf(myTimeInter) * 1000;
				myDistance = extras.getString("distance");
				myTime = extras.getString("timeLong");
				topSpeed = extras.getString("topSpeed");
				avgSpeed = extras.getString("avgSpeed");
				myLocation = extras.getString("location");

				Log.i("extras==", "myTime==" + myTime + " myTimeInter==" + myTimeInter + "\nmyDistance==" + myDistance + " topSpeed==" + topSpeed + " avgSpeed==" + avgSpeed);
				Log.d(TAG, myTimeInter + "--" + myDistance + "--" + myTime + "--" + myLocation + "---" + avgSpeed);
			}
		}
		// Also runs without extras, showing zeros and a date built from timeInterval_start 0.
		showViewValue();
	}

	/**
	 * 显示View的值
	 */
	private void showViewValue() {
		if (myDistance == null) {
			mText_distance.setText("0.0");
		} else {
			// Example: "5" with MPH gives 5 × 0.6213712 = 3.106856, shown as "3.11". String.format
			// uses the default locale, so the decimal separator can be a comma.
			total_distance = (float) (Double.valueOf(myDistance) * num);
			mText_distance.setText(String.format("%.2f", total_distance));
		}

		// When "timeLong" is absent the time label keeps its layout text. Integer.parseInt throws
		// on a non-integer string.
		if (myTime != null) {
			time = Integer.parseInt(myTime);
			Log.d(TAG, "time==" + "time--" + total_distance);
			mText_time.setText(ChangeToHour.changeTomin(time));
		}

		if (avgSpeed == null) {
			mText_speed.setText("0.0");
		} else {

			float avg_speed = (float) (Double.valueOf(avgSpeed) * num);
			// 平均速度: the ride's own average, in the shown unit
			mText_speed.setText(String.format("%.2f", avg_speed));
		}

		// The device's 12/24-hour setting picks which ChangeToHour formatter turns the start time
		// into the date label.
		boolean is12 = ChangeToHour.getTime_12_24(MotionRecordActivity.this);
		if (is12) {
			String detail_date = ChangeToHour.changeTimeToDetailDate2(timeInterval_start);
			mText_detail_date.setText(detail_date);
		} else {
			String detail_date = ChangeToHour.changeTimeToDetailDate(timeInterval_start);
			mText_detail_date.setText(detail_date);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.top_back:
				// inSports defaults to true when unset, so the back button then opens
				// SportsActivity.
				if (isSports) {
					Intent intent = new Intent(this, SportsActivity.class);
					// FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing
					// SportsActivity in the task instead of stacking another copy.
					startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				}

				// Runs in both cases, so this screen always closes on back.
				finish();
				break;
			default:
				break;
		}
	}

	String url = "https://play.google.com/store/apps/details?id=com.elmetro.evercross";//下载地址

	/**
	 * Builds a full-screen dialog with one button per share platform. Each button fetches its
	 * platform, drops any stored login so sharing authorizes again, fills title and text,
	 * sometimes with the store link, and calls share.
	 */
	private void showShare() {
		// The SDK must be initialized before getPlatform is called in the button handlers.
		ShareSDK.initSDK(this);
		OnekeyShare oks = new OnekeyShare();

		oks.disableSSOWhenAuthorize();
		// 标题
		oks.setTitle(getString(R.string.my_app_name));

		Dialog dialog = new Dialog(MotionRecordActivity.this, R.style.dialog_warn);

		View vv = LayoutInflater.from(MotionRecordActivity.this).inflate(R.layout.sports_share_dialog, null);

		//获取屏幕的高度和宽度
		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();

		// The dialog content is sized to the whole display.
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(width, height);
		dialog.setContentView(vv, layoutParams);

		dialog.findViewById(R.id.share_facebook).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Platform platform = ShareSDK.getPlatform(MotionRecordActivity.this, Facebook.NAME);

				Facebook.ShareParams shareParams = new Facebook.ShareParams();

				if (platform.isValid()) {//判断用户是否登陆过
					// Removing the stored account makes the platform ask the user to authorize
					// again before sharing.
					platform.removeAccount();
				}

				shareParams.setTitle(getString(R.string.my_app_name)); //分享标题
				shareParams.setTitleUrl(url);
				shareParams.setText(getString(R.string.share_text)); //分享文本
				shareParams.setSite(getString(R.string.my_app_name));

				platform.share(shareParams);

				dialog.dismiss();
			}
		});

		dialog.findViewById(R.id.share_twitter).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Platform platform = ShareSDK.getPlatform(MotionRecordActivity.this, Twitter.NAME);

				Twitter.ShareParams shareParams = new Twitter.ShareParams();

				if (platform.isValid()) {
					platform.removeAccount();
				}

				shareParams.setTitle(getString(R.string.my_app_name)); //分享标题
				shareParams.setText(getString(R.string.share_text)); //分享文本

				platform.share(shareParams);

				dialog.dismiss();
			}
		});

		dialog.findViewById(R.id.share_qq).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Platform platform = ShareSDK.getPlatform(MotionRecordActivity.this, QQ.NAME);

				Twitter.ShareParams shareParams = new Twitter.ShareParams();

				if (platform.isValid()) {//判断用户是否登陆过
					platform.removeAccount();
				}

				shareParams.setTitle(getString(R.string.my_app_name)); //分享标题
				shareParams.setText(getString(R.string.share_text)); //分享文本

				platform.share(shareParams);

				dialog.dismiss();
			}
		});

		dialog.findViewById(R.id.share_wechat).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Platform platform = ShareSDK.getPlatform(MotionRecordActivity.this, Wechat.NAME);

				Wechat.ShareParams shareParams = new Wechat.ShareParams();

				if (platform.isValid()) {//判断用户是否登陆过
					platform.removeAccount();
				}

				shareParams.setTitle(getString(R.string.my_app_name)); //分享标题
				shareParams.setTitleUrl(url);
				shareParams.setText(getString(R.string.share_text)); //分享文本
				shareParams.setSite(getString(R.string.my_app_name));

				platform.share(shareParams);
			}
		});

		// Taps outside do not close the dialog; the share buttons that call dismiss, or the back
		// key, do.
		dialog.setCanceledOnTouchOutside(false);

		dialog.show();
	}


	@Override
	public void onMapReady(GoogleMap googleMap) {
		// Kept in a field because drawTrack and onRequestPermissionsResult draw on the same map.
		mMap = googleMap;
		mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

		// Only fine location is checked; a coarse-only grant still takes the request branch and
		// draws nothing.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED) {

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// Code 1 is the one onRequestPermissionsResult handles. Below Android M the
				// request call is skipped.
				requestPermissions(new String[]{
						Manifest.permission.ACCESS_FINE_LOCATION}, 1);
			}

			Log.d(TAG, "申请权限！--onClick");

		} else {
			if (mMap != null) {
				Log.d(TAG, "有权限--onClick");

				checkPermission();

				// The my-location layer needs a location permission, so it is enabled only in the
				// granted branch.
				mMap.setMyLocationEnabled(true);
				mMap.getUiSettings().setMyLocationButtonEnabled(true);
				mMap.getUiSettings().setAllGesturesEnabled(true);

				// If the map is ready before onResume has read the "location" extra, myLocation is
				// still null and no track is drawn here.
				if (myLocation != null) {
					try {
						// Expects a JSON array of objects whose "latitude" and "longitude" fields
						// are numeric strings, for example [{"latitude":"1.5","longitude":"2.5"}].
						jsonArray = new JSONArray(myLocation);
						pointList.clear();   // the track is drawn from its first point again

						for (int j = 0; j < jsonArray.length(); j++) {
							JSONObject js = jsonArray.getJSONObject(j);
							longitude = Double.valueOf(js.getString("longitude"));
							latitude = Double.valueOf(js.getString("latitude"));

							// A green marker goes on the first point and a red one on the last.
							// With 3 points, index 0 is green, index 2 is red and index 1 gets
							// none. A single point gets only the green marker.
							if (j == 0) {
								LatLng startLat = new LatLng(latitude, longitude);
								mMap.addMarker(new MarkerOptions()
										.position(startLat)
										.icon(BitmapDescriptorFactory.fromResource(R.mipmap.location_green)));
							} else if (j == jsonArray.length() - 1) {
								LatLng endLat = new LatLng(latitude, longitude);
								mMap.addMarker(new MarkerOptions()
										.position(endLat)
										.icon(BitmapDescriptorFactory.fromResource(R.mipmap.location_red)));
							}
							// Called once per point: every call adds a new polyline that holds the
							// whole list so far, so 3 points leave polylines of 1, 2 and 3 points,
							// the last covering the route.
							drawTrack();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * 定位绘制轨迹
	 */
	private void drawTrack() {

		// Reads latitude and longitude, which the caller must set first.
		latLng = new LatLng(latitude, longitude);
		rectOptions = new PolylineOptions();
		rectOptions.add(latLng);

		//绘制轨迹
		polyline = mMap.addPolyline(rectOptions);
		polyline.setWidth(15f);
		polyline.setColor(Color.RED);
		polyline.setGeodesic(true);

		// setPoints replaces the polyline's single starting point with the full accumulated list.
		pointList.add(latLng);
		polyline.setPoints(pointList);
	}

	public void checkPermission() {
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

			return;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		Log.d(TAG, "requestCode=" + requestCode);
		// Only request code 1, the fine-location request from onMapReady, is handled. An empty
		// grantResults array, as from an interrupted request, is ignored.
		if (requestCode == 1 && grantResults.length > 0) {
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				if (mMap != null) {
					checkPermission();

					mMap.setMyLocationEnabled(true);
					mMap.getUiSettings().setMyLocationButtonEnabled(true);
					mMap.getUiSettings().setAllGesturesEnabled(true);

					if (myLocation != null) {
						try {
							jsonArray = new JSONArray(myLocation);
							pointList.clear();   // the track is drawn from its first point again

							// This path rebuilds the track but adds no start or end markers.
							for (int j = 0; j < jsonArray.length(); j++) {
								JSONObject js = jsonArray.getJSONObject(j);
								longitude = Double.valueOf(js.getString("longitude"));
								latitude = Double.valueOf(js.getString("latitude"));

								drawTrack();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

				}
			} else {
				Log.d(TAG, "权限被拒绝--onRequestPermissionsResult");
			}
		}
	}


	/**
	 * Absolute path of the share image, or null when preparing it failed; it is written from the
	 * background thread started in initEvent.
	 */
	public static String TEST_IMAGE;
	private static final String FILE_NAME = "/share_pic.jpg";

	private void initImagePath() {
		try {
			// External storage is used when mounted, otherwise the app's internal files directory.
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
					&& Environment.getExternalStorageDirectory().exists()) {
				TEST_IMAGE = Environment.getExternalStorageDirectory().getAbsolutePath() + FILE_NAME;
			} else {
				TEST_IMAGE = getFilesDir().getAbsolutePath() + FILE_NAME;
			}

			File file = new File(TEST_IMAGE);
			// An existing file is reused as is; only a new file gets the app icon written into it
			// as a JPEG at quality 100.
			if (!file.exists()) {
				file.createNewFile();

				Bitmap pic = BitmapFactory.decodeResource(getResources(), R.mipmap.icon);
				FileOutputStream fos = new FileOutputStream(file);
				pic.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.flush();
				fos.close();

			}
		} catch (Throwable t) {
			// Catching Throwable also covers storage and permission errors, which leave no usable
			// image, so the path is cleared.
			t.printStackTrace();
			TEST_IMAGE = null;
		}
	}


}
