/*
 * Runs a ride-tracking screen that combines a one-second tick, Bluetooth speed frames and platform
 * location fixes into a timed distance, speed and track record. Broadcasts registered in onCreate
 * feed currentSpeed and the top speed. A Timer posts message 10 to mHandler each second, which
 * advances current_time and integrates currentSpeed into ss. Location fixes from LocationManager
 * add points to mLocationArray and the red Polyline only while a ride is started and not paused.
 * The Start, Pause, Resume and Finish buttons move the isStart, isPause and isResume flags and
 * create or cancel the Timer, and saving hands the figures to GPSInfoService and
 * MotionRecordActivity.
 */
package com.elmetro.evercross.sports;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.elmetro.evercross.R;
import com.elmetro.evercross.utils.ChangeToHour;
import com.elmetro.evercross.utils.MyApplication;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the map, Play services connection and LocationSource callbacks itself, so they share
 * the fields below with the click, touch and broadcast handlers.
 */
public class SportsActivity extends FragmentActivity implements View.OnClickListener, View.OnTouchListener,
		LocationSource.OnLocationChangedListener, GoogleMap.OnMyLocationButtonClickListener,
		OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, LocationSource {

	private static String TAG = "SportsActivity";
	private static final boolean D = true;
	private FrameLayout mapShow;
	private Bundle extras;
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;
	/**
	 * isStart is true while the ride runs, and isPause from Pause until Resume or a finish-dialog
	 * button; back navigation is refused in either state.
	 */
	private boolean isStart = false;
	private boolean isPause = false;
	private boolean isLock = false;
	/**
	 * Set by Pause and cleared by Resume; while true, location fixes are not added to the track.
	 */
	private boolean isResume = false;
	private boolean isMap = false;
	private TextView mDistance;
	private TextView mDistanceStyle;
	private GPSInfoService gpsinfoService = null;
	/**
	 * Multiplier applied to each kilometre-based speed and distance before display; onResume sets
	 * it from the Unit preference, 0.6213712 for MPH and 1.0 otherwise.
	 */
	private double num = 1.0;
	double v_start = 0.0;
	double v_resume = 0.0;
	double v_resume1 = 0.0;
	double v_resume_sum = 0.0;
	double v_end = 0.0;
	private double sportsTopSpeed = 0;
	private double sportsAvgSpeed = 0;
	private float sportsDistance = 0;
	private float sportsBattery = 0;

	Map<String, String> map;
	private LatLng latLng;
	private Polyline polyline;

	private Double latitude = 0.0;
	private Double longitude = 0.0;
	private Double altitude = 0.0;
	private float mSpeed = 0;

	private LatLng startLat;
	private ImageView mTopBackIv;
	private ImageView mTopMsgIv;
	private ImageView mPhotoIv;
	private ImageView mLockIv;
	private ImageView mMapIv;
	private FrameLayout mStartIv, mPauseIv, mResumeIv, mFinishIv;
	private ViewFlipper mViewFlipper;
	private float touchDownY;
	private float touchUpY;
	private Timer timer;
	private double topSpeed;

	/**
	 * Compared against each decoded speed by both frame formats and never lowered while the
	 * activity lives.
	 */
	private int speedValue;

	private double totalDistance = 0;
	private boolean isStop = false;
	private TextView mSpeedValue;

	private long timeInterval_start;
	private long timeInterval_stop;

	/**
	 * Ride start in whole seconds since the epoch, set by startRide; it is saved as the ride's
	 * start and passed as the "time" extra.
	 */
	private long timeInterval;

	private Handler mTimerHandler;
	private JSONObject mLocationObject;
	/**
	 * Set when startRide runs with permission granted and cleared by both finish-dialog buttons;
	 * the location listener records track points only while it is true.
	 */
	private boolean isStartLocation = false;
	private double avg_speed;
	private double distance;

	/**
	 * Track points as altitude/longitude/latitude objects, appended by the location listener and
	 * serialised by changeJsonToData when the ride is saved.
	 */
	private JSONArray mLocationArray;
	private GoogleMap mMap;
	// GoogleApiClient 连接标志
	private boolean myConnected;
	// 联网类工具
	private ConnectivityManager cm;
	// 网络类型
	private NetworkInfo networkInfo;
	// 当前位置
	private Location mLocation;
	// 获取位置管理服务
	private LocationManager mLocationManager;
	private GoogleApiClient mGoogleApiClient;
	// 回调监听
	private OnLocationChangedListener mListener;
	private boolean isFeiShen = false;
	// 地图标签
	private MarkerOptions markerOptions;

	/**
	 * Latest decoded Bluetooth speed; it keeps its last value between frames, so each tick goes on
	 * adding distance at that speed until a new frame arrives.
	 */
	private double currentSpeed = 0.0;

	private SupportMapFragment mapFragment;
	private String mUnit;

	/**
	 * Receives both GPS and network updates registered in getCurrentLocation; it moves the
	 * previous fix into startLat and measures the step to the new one.
	 */
	private LocationListener mLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			if (location != null) {

				// latitude and longitude still hold the previous fix here, or the last-known
				// position from getCurrentLocation, or 0.0 before any, so startLat must be built
				// before they are overwritten below.
				startLat = new LatLng(latitude,longitude);
				Log.d(TAG, "onLocationChanged2---" +"latitude2=" + String.valueOf(latitude)+ "longitude=" +  String.valueOf(longitude));

				mLocation = location;

				latitude = mLocation.getLatitude();
				longitude = mLocation.getLongitude();
				altitude = mLocation.getAltitude();
				latLng = new LatLng(latitude, longitude);

				Log.d(TAG, "onLocationChanged2---" +"latitude3=" + String.valueOf(latitude)+ "longitude=" +  String.valueOf(longitude));

				// The step is measured between consecutive fixes, not from the last recorded
				// point, so a point is kept only when a single update moves at least 100 m.
				distance = getDistance(startLat,latLng);
				Log.d(TAG, "distance=" + distance);
				if (distance >= 100 && isStartLocation && !isResume) {

					mLocationObject = changeDataToJson(altitude, longitude, latitude);
					mLocationArray.put(mLocationObject);

					// topSpeed follows the fix speed in metres per second and is only logged; the
					// top speed saved with the ride comes from the Bluetooth frames.
					if (topSpeed < mLocation.getSpeed()) {

						topSpeed = mLocation.getSpeed();
					}

					// Each recorded point adds a new Polyline and sets it to the whole pointList,
					// so earlier polylines stay on the map under the newest one until the map is
					// cleared.
					rectOptions = new PolylineOptions();
					rectOptions.add(latLng);
					polyline = mMap.addPolyline(rectOptions);
					polyline.setWidth(15);
					polyline.setColor(Color.RED);
					polyline.setGeodesic(true);
					pointList.add(latLng);
					polyline.setPoints(pointList);
					Log.d(TAG, "speed=" + topSpeed);
				}

				// isStop is set by either finish-dialog button; the next fix handles it once and
				// clears the flag.
				if (isStop) {
					drawMarker(mLocation, R.mipmap.location_red);
					isStop = false;
					marker.remove();
				}
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};
	private Marker marker;
	private List<LatLng> pointList;
	private PolylineOptions rectOptions;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sports);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		intentFilter.addAction("EverCross.ACTION_GATT_CONNECTED");
		intentFilter.addAction("EverCross.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("EverCross.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("EverCross.ACTION_DATA_AVAILABLE");
		registerReceiver(mReceiver, intentFilter);
		initView();
		initEvent();
	}

	private void initView() {
		mTopBackIv = (ImageView) findViewById(R.id.top_back);
		mTopMsgIv = (ImageView) findViewById(R.id.top_setting);
		mStartIv = (FrameLayout) findViewById(R.id.sports_start);
		mPauseIv = (FrameLayout) findViewById(R.id.sports_pause);
		mResumeIv = (FrameLayout) findViewById(R.id.sports_resume);
		mFinishIv = (FrameLayout) findViewById(R.id.sports_finish);
		mapShow = (FrameLayout) findViewById(R.id.map_show);
		mPhotoIv = (ImageView) findViewById(R.id.sports_photo);
		mLockIv = (ImageView) findViewById(R.id.sports_lock);
		mMapIv = (ImageView) findViewById(R.id.sports_map);
		mViewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
		mDistance = (TextView) findViewById(R.id.sports_distance);
		mSpeedValue = (TextView) findViewById(R.id.sports_speed);
		mTime = (TextView) findViewById(R.id.sports_time);
		mTextView_current_time = (TextView) findViewById(R.id.home_current_time);
		mTextView_miles = (TextView) findViewById(R.id.home_miles);
		mDistanceStyle = (TextView) findViewById(R.id.home_miles_unit);

	}

	/**
	 * Must run after initView, since it attaches listeners to the views found there;
	 * initMyLocation has to come before mGoogleApiClient.connect(), which would otherwise be
	 * called on null.
	 */
	private void initEvent() {
		preferences = MyApplication.preferences;
		editor = preferences.edit();
		gpsinfoService = new GPSInfoService(this);

		TextView mTitle = (TextView) findViewById(R.id.top_title);
		mTitle.setText(getText(R.string.sports_title));

		mTopMsgIv.setImageResource(R.mipmap.sports_message);
		mTopBackIv.setOnClickListener(this);
		mTopMsgIv.setOnClickListener(this);
		mStartIv.setOnClickListener(this);
		mPauseIv.setOnClickListener(this);
		mResumeIv.setOnClickListener(this);
		mFinishIv.setOnClickListener(this);
		mPhotoIv.setOnClickListener(this);
		mLockIv.setOnClickListener(this);
		mMapIv.setOnClickListener(this);
		findViewById(R.id.map_return).setOnClickListener(this);
		// Both the slide-unlock view and the flipper route touches to onTouch, which treats a
		// downward swipe as unlock.
		findViewById(R.id.sports_slide_unlock).setOnTouchListener(this);
		mViewFlipper.setOnTouchListener(this);
		mTimerHandler = new Handler();
		initMyLocation();

		mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		// getMapAsync returns at once and onMapReady stores mMap later, so code that runs before
		// that callback sees mMap as null and must check it.
		mapFragment.getMapAsync(this);

		mGoogleApiClient.connect();

		cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		pointList = new ArrayList<>();
		mLocationArray = new JSONArray();
	}

	/**
	 * 初始化位置管理服务和 GoogleApiClient
	 */
	private void initMyLocation() {
		mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		this.mGoogleApiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API)
				.addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mUnit = preferences.getString("Unit", "MPH");
		isFeiShen = preferences.getBoolean("isFeiShen", false);
		if (mUnit.equals("MPH")) {
			num = 0.6213712;
			mDistanceStyle.setText(getText(R.string.sports_distance_mph));
			((TextView) findViewById(R.id.sports_distance_style)).setText(getText(R.string.sports_distance_mph));
			mSpeedValue.setText("0.00 MPH");
		} else {
			num = 1.0;
			mSpeedValue.setText("0.00 km/h");
			mDistanceStyle.setText(getText(R.string.sports_distance_kmh));

			((TextView) findViewById(R.id.sports_distance_style)).setText(getText(R.string.sports_distance_kmh));
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// This disconnects the client connected in initEvent, and stops the ride's timer and the
		// location updates.
		mGoogleApiClient.disconnect();
		unregisterReceiver(mReceiver);
		if (locationTime != null) {
			locationTime.cancel();
		}
		mLocationManager.removeUpdates(mLocationListener);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Back is blocked while riding or paused, and while the map overlay is open it only closes
		// the overlay; onKeyDown applies the same rules to the hardware key.
		case R.id.top_back:
			if (isStart) {
				Toast.makeText(this, R.string.sports_pause_navigation, Toast.LENGTH_SHORT).show();
			} else if (isPause) {
				Toast.makeText(this, R.string.sports_stop_navigation, Toast.LENGTH_SHORT).show();
			} else if (isMap) {
				isMap = false;
				findViewById(R.id.map_show).setVisibility(View.GONE);
			} else {
				finish();
			}

			break;
		case R.id.top_setting:
			startActivity(new Intent(this, HistoryMemoryActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			break;

		case R.id.sports_photo:
			startTakePhoto();
			break;

		// Lock shows the flipper over the controls and disables the top buttons; onTouch undoes
		// both after a downward swipe.
		case R.id.sports_lock:
			mViewFlipper.setVisibility(View.VISIBLE);
			mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.from_down_in));
			mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.from_down_out));
			mViewFlipper.showPrevious();
			mTopMsgIv.setClickable(false);
			mTopBackIv.setClickable(false);
			break;
		case R.id.sports_map:
			isMap = true;
			mapShow.setVisibility(View.VISIBLE);

			break;
		case R.id.sports_start:
			mStartIv.setVisibility(View.GONE);
			mPauseIv.setVisibility(View.VISIBLE);
			mResumeIv.setVisibility(View.GONE);
			mFinishIv.setVisibility(View.GONE);
			// isStart is set before startRide so that, if permission has to be requested,
			// onRequestPermissionsResult can see the ride was started and start it then.
			isStart = true;
			startRide();

			break;
		case R.id.map_return:
			isMap = false;
			mapShow.setVisibility(View.GONE);
			break;
		case R.id.sports_pause:
			mStartIv.setVisibility(View.GONE);
			mPauseIv.setVisibility(View.GONE);
			mResumeIv.setVisibility(View.VISIBLE);
			mFinishIv.setVisibility(View.VISIBLE);
			isStart = false;
			isPause = true;

			// Cancelling the Timer stops both the elapsed time and the distance integration; a
			// cancelled java.util.Timer cannot be rescheduled, so Resume builds a new one.
			if (locationTime != null) {
				locationTime.cancel();
			}
			isResume = true;
			break;
		case R.id.sports_resume:
			mStartIv.setVisibility(View.GONE);
			mPauseIv.setVisibility(View.VISIBLE);
			mResumeIv.setVisibility(View.GONE);
			mFinishIv.setVisibility(View.GONE);
			isPause = false;
			isStart = true;
			isResume = false;

			// Same one-second schedule as startRide, but timeInterval is kept, so the saved start
			// time remains that of the first Start.
			locationTime = new Timer();
			locationTask = new TimerTask() {
				@Override
				public void run() {
					mHandler.sendEmptyMessage(10);
				}
			};
			locationTime.schedule(locationTask, 0, 1000);

			break;
		// Finish is only visible after Pause, so the Timer is already cancelled here; the flags
		// stay as they are until a dialog button is pressed.
		case R.id.sports_finish:
			mStartIv.setVisibility(View.VISIBLE);
			mPauseIv.setVisibility(View.GONE);
			mResumeIv.setVisibility(View.GONE);
			mFinishIv.setVisibility(View.GONE);
			showSportsReturnSave();
			break;
		default:
			break;
		}
	}

	/**
	 * 开始行程并更新数据
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private void startRide() {
		// 判断权限
		int checkPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);

		// Without permission the request is sent and the method returns with no Timer; the ride
		// then begins from onRequestPermissionsResult.
		if (checkPermission != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 1);
			Log.d(TAG, "申请权限！--onClick");
		} else {
			if (mMap != null) {
				Log.d(TAG, "有权限--onClick");

				checkPermission();
				mMap.setMyLocationEnabled(true);
				mMap.getUiSettings().setMyLocationButtonEnabled(true);
				mMap.getUiSettings().setAllGesturesEnabled(true);

			}
			isStartLocation = true;

			// Milliseconds are divided by 1000 and truncated, e.g. 12,345,678 ms becomes 12,345 s.
			timeInterval = (long) (System.currentTimeMillis() / 1000d);
			locationTime = new Timer();
			locationTask = new TimerTask() {
				@Override
				public void run() {
					mHandler.sendEmptyMessage(10);
				}
			};
			// A delay of 0 fires the first tick at once; the TimerTask runs on the Timer's own
			// thread, so it only posts message 10, and mHandler updates the views on the main
			// thread.
			locationTime.schedule(locationTask, 0, 1000);
		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Once location is granted, the map tracks it, and a ride started without it starts now.
		if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			if (mMap != null) {
				// onMapReady re-runs the permission check and, now granted, enables the location
				// layer and registers for location updates.
				onMapReady(mMap);
			}
			if (isStart) {
				startRide();
			}
		}
	}

	private void turnToTrackHistory() {

		new Thread() {
			@Override
			public void run() {
				super.run();
				SystemClock.sleep(1500);
			}
		};

		mHandler.sendEmptyMessage(10);
		// time must be set before save(), which reads it as the ride's duration in seconds;
		// location is the same string save builds.
		location = changeJsonToData(mLocationArray);
		time = current_time;
		timeInterval_stop = System.currentTimeMillis();
		timeInterval_start = timeInterval;

		/**
		 * save database
		 */
		save();

		Intent intent = new Intent();
		intent.setClass(SportsActivity.this, MotionRecordActivity.class);

		// Extras: distance is ss not scaled by num, time is the start in epoch seconds, and
		// timeLong is the elapsed seconds.
		Bundle bd = new Bundle();
		bd.putString("location", changeJsonToData(mLocationArray));
		// Locale.CHINA makes the two-decimal text use a dot as decimal separator whatever the
		// device locale.
		bd.putString("distance", "" + String.format(Locale.CHINA, "%.2f", ss));
		bd.putString("topSpeed", "" + sportsTopSpeed);
		bd.putString("time", "" + timeInterval);
		bd.putString("timeLong", "" + current_time);
		bd.putString("avgSpeed", "" + sportsAvgSpeed);

		intent.putExtras(bd);

		startActivity(intent);

		Log.d(TAG, "put________location--" + location);
		Log.d(TAG, "put________timeInterval--" + timeInterval_start);
		Log.d(TAG, "put________distance--" + ss);
		Log.d(TAG, "put________time--" + time);
		Log.d(TAG, "put________topspeed--" + topSpeed);
		// Counters are cleared only after both save and the intent have read them; speedValue and
		// topSpeed are left as they are.
		current_time = 0;
		sportsTopSpeed = 0;
		sportsAvgSpeed = 0;

		ss = 0;

		mTextView_miles.setText("0.00");
		mDistance.setText("0.00");

		// The inSports flag is written as true on every save.
		editor.putBoolean("inSports", true);
		editor.commit();

		finish();
	}

	private Timer locationTime;
	private TextView mTextView_current_time, mTextView_miles;
	private TextView mTime;

	private String location;

	private long time;

	private TimerTask locationTask;

	private int current_time = 0;

	/**
	 * store data
	 */
	public void save() {

		gpsinfoService = new GPSInfoService(getApplicationContext());

		String save_location = changeJsonToData(mLocationArray);
		String current_start = String.valueOf(timeInterval);
		String current_distance = String.valueOf(ss);
		// This local shadows the current_time field; it holds the time field, which
		// turnToTrackHistory copies from current_time before calling save.
		String current_time = String.valueOf(time);
		String current_topSpeed = String.valueOf(sportsTopSpeed);
		String current_avgSpeed = String.valueOf(sportsAvgSpeed);
		GPSInfo gpsInfo = new GPSInfo(save_location, current_start, current_distance, current_time,
				current_topSpeed, current_avgSpeed);

		// An empty track serialises to exactly "[]", so a ride with no recorded point is never
		// inserted, whatever its distance or time.
		if (!save_location.equals("[]")) {
			gpsinfoService.insert(gpsInfo);
		}
		Log.d(TAG, "save_location--" + save_location);
		Log.d(TAG, "current_start--" + current_start);
		Log.d(TAG, "current_distance--" + current_distance);
		Log.d(TAG, "current_time--" + current_time);
		Log.d(TAG, "current_topSpeed--" + current_topSpeed);
		Log.d(TAG, "current_avgSpeed--" + current_avgSpeed);
	}

	private double ss;

	/**
	 * Rebuilds the array text by hand from each object's three values, written without quotes as
	 * getString returns them; an empty array gives "[]", and an entry whose cast or getString
	 * throws is printed and skipped.
	 */
	public String changeJsonToData(JSONArray jsonArray) {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				JSONObject jo = (JSONObject) jsonArray.get(i);
				String altitude = jo.getString("altitude");
				String longitude = jo.getString("longitude");
				String latitude = jo.getString("latitude");
				// The comma goes after every entry except the one at the last index, e.g. two
				// points give [{...},{...}].
				if (i == jsonArray.length() - 1) {
					sb.append("{\"altitude\":" + altitude + ",\"longitude\":" + longitude + ",\"latitude\":" + latitude
							+ "}");
				} else {
					sb.append(
							"{\"altitude\":" + altitude + ",\"longitude\":" + longitude + ",\"latitude\":" + latitude
									+ "},");
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		sb.append("]");
		return sb.toString();
	}

	/**
	 * Created as a field, so it is bound to the main thread's looper and its messages may update
	 * views even when sent from the Timer thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {

			preferences = MyApplication.preferences;
			mUnit = preferences.getString("Unit", "MPH");

			super.handleMessage(msg);
			switch (msg.what) {
			case 10:

				// The time is shown before current_time is incremented, so the first tick shows
				// zero and the display lags the counter by one second.
				mTextView_current_time.setText(ChangeToHour.changeTomin(current_time));
				mTime.setText(ChangeToHour.changeTomin(current_time));

				current_time++;
				// currentSpeed / 36 * 0.01 equals currentSpeed / 3600, the distance covered in one
				// second at a per-hour speed; at 18.0 each tick adds 0.005, and 3600 ticks add
				// 18.0.
				ss += (currentSpeed / 36) * 0.01;

				if (mUnit.equals("MPH")) {
					mTextView_miles.setText(String.format(Locale.CHINA, "%.2f", ss * num));
					mDistance.setText(String.format(Locale.CHINA, "%.2f", ss * num));
				} else {
					mTextView_miles.setText(String.format(Locale.CHINA, "%.2f", ss * num));
					mDistance.setText(String.format(Locale.CHINA, "%.2f", ss * num));
				}

				// current_time was already incremented, so the divisor is at least 1; with ss at
				// 0.005 after one tick the average is 0.005 / 1 * 3600 = 18.0.
				avg_speed = (ss / current_time) * 3600;
				sportsAvgSpeed = avg_speed;

				sportsDistance = (float) ss;

				break;
			default:
				break;
			}
		}
	};

	private void startTakePhoto() {
		Intent intent = new Intent();
		// 调用相机拍照
		intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
		// Uses the default-category image capture action, so any camera app registered for it can
		// answer.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// 利用startActivityForResult方法开启Activity
		startActivityForResult(intent, 1);
	}

	/**
	 * Sizes the dialog content to the full display and turns off dismissal by touching outside, so
	 * the choice is made through its two buttons.
	 */
	private void showSportsReturnSave() {
		final Dialog dialog = new Dialog(this, R.style.dialog_warn);

		View vv = LayoutInflater.from(this).inflate(R.layout.sports_finish_dialog, null);
		Display d = this.getWindowManager().getDefaultDisplay(); // 为获取屏幕宽、高
		int width = d.getWidth();
		int height = d.getHeight();
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(width, height);
		dialog.setContentView(vv, layoutParams);
		// Return discards the ride: it stops the Timer and track recording, clears the map and
		// relaunches this activity with CLEAR_TOP, so nothing is saved.
		dialog.findViewById(R.id.sports_return).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isPause = false;
				isStart = false;
				isStop = true;
				if (locationTime != null) {
					locationTime.cancel();
				}
				if (locationTask != null) {
					locationTask.cancel();
				}
				isStartLocation = false;
				if (mMap != null) {
					mMap.clear();
				}
				dialog.dismiss();
				startActivity(new Intent(SportsActivity.this, SportsActivity.class)
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				finish();
			}
		});
		// Save stops the same state as Return, then turnToTrackHistory stores the ride and opens
		// MotionRecordActivity before this activity finishes.
		dialog.findViewById(R.id.sports_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isPause = false;
				isStart = false;
				isStop = true;
				if (locationTime != null) {

					locationTime.cancel();
				}
				if (locationTask != null) {
					locationTask.cancel();
				}
				isStartLocation = false;
				if (mMap != null) {
					mMap.clear();
				}

				checkPermission();
				turnToTrackHistory();
				dialog.dismiss();
			}
		});
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Down and up are consumed so the pair is seen; a downward move of more than 100 pixels,
		// e.g. down at 40 and up at 180, flips back and, 800 ms later, hides the flipper and
		// re-enables the top buttons. Other actions return false.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			touchDownY = event.getY();
			Log.i("touchDownY==", String.valueOf(touchDownY));
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			touchUpY = event.getY();
			Log.i("touchUpY==", String.valueOf(touchUpY));
			Log.i("touchDownUpY==", String.valueOf(touchDownY - touchUpY));
			if ((touchUpY - touchDownY) > 100) {
				mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.from_down_out));
				mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.from_up_in));
				mViewFlipper.showNext();

				mTimerHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mViewFlipper.setVisibility(View.GONE);
						mTopBackIv.setClickable(true);
						mTopMsgIv.setClickable(true);
					}
				}, 800);
			}
		} else {
			return false;
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A repeat count of 0 ignores auto-repeat while the key is held; the back key is consumed
		// here even when only a toast is shown.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			if (isStart) {
				Toast.makeText(this, R.string.sports_pause_navigation, Toast.LENGTH_SHORT).show();
			} else if (isPause) {
				Toast.makeText(this, R.string.sports_stop_navigation, Toast.LENGTH_SHORT).show();
			} else if (isMap) {
				isMap = false;
				findViewById(R.id.map_show).setVisibility(View.GONE);
			} else {
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onConnected(@Nullable Bundle bundle) {
		// Only the flag is kept; location in this class comes from LocationManager rather than the
		// client.
		myConnected = true;
	}

	@Override
	public void onConnectionSuspended(int i) {
		myConnected = false;
	}

	@Override
	public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

	}

	@SuppressLint("NewApi")
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only ACTION_DATA_AVAILABLE changes state, while the bond and GATT actions are only
			// logged; isFeiShen, read in onResume, chooses which frame format is decoded.
			final String action = intent.getAction();
			if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
				final int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
				switch (bondState) {
				case BluetoothDevice.BOND_NONE:
					Log.e(TAG, "BluetoothDevice not bonded");
					break;
				case BluetoothDevice.BOND_BONDING:
					Log.e(TAG, "BluetoothDevice bonding");
					break;
				case BluetoothDevice.BOND_BONDED:
					Log.e(TAG, "BluetoothDevice bonded");
					break;
				}
			} else if ("EverCross.ACTION_GATT_CONNECTED".equals(action)) {
				Log.d(TAG, "EverCross.ACTION_GATT_CONNECTED");
			} else if ("EverCross.ACTION_GATT_DISCONNECTED".equals(action)) {
				Log.d(TAG, "EverCross.ACTION_GATT_DISCONNECTED");
			} else if ("EverCross.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
				Log.d(TAG, "EverCross.ACTION_GATT_SERVICES_DISCOVERED");
			} else if ("EverCross.ACTION_DATA_AVAILABLE".equals(action)) {
				Log.d(TAG, "EverCross.ACTION_DATA_AVAILABLE");

				byte[] rawValue = intent.getByteArrayExtra("EverCross.EXTRA_DATA");

				if (isFeiShen) {
					// 帧格式：0xFD 开头，0xDF 结尾，共 10 字节
					if (rawValue.length == 10 && (rawValue[0] & 0xFF) == 0xFD && (rawValue[9] & 0xFF) == 0xDF) {

						// Bytes 4 and 5 form the speed big-endian in tenths, e.g. 0x01 and 0x2C
						// give 300, a currentSpeed of 30.0; only command 0xA1 uses it.
						int command = rawValue[1] & 0xFF;
						byte[] distanceBytes = { rawValue[6], rawValue[7] };
						byte[] speedBytes = { rawValue[4], rawValue[5] };
						int speed = ((speedBytes[0] & 0xFF) << 8) + (speedBytes[1] & 0xFF);
						int distance = ((distanceBytes[0] & 0xFF) << 8) + (distanceBytes[1] & 0xFF);
						switch (command) {
						case 0xA1:
							// speedValue keeps the ride's top speed, in tenths.
							speedValue = speed > speedValue ? speed : speedValue;
							// Unlike the 6-byte format, this speed is not capped.
							currentSpeed = speed / 10.0;

							if (mUnit.equals("MPH")) {
								mSpeedValue.setText(
										String.format("%.2f", currentSpeed * num) + " " + "MPH");
							} else {
								mSpeedValue.setText(
										String.format("%.2f", currentSpeed * num) + "km/h");
							}
							sportsTopSpeed = speedValue / 10.0;

							break;
						default:
							break;
						}
					}

				} else {
					// 帧格式：0xAA 开头，0xBB 结尾，共 6 字节
					if (rawValue.length == 6 && (rawValue[0] & 0xFF) == 0xAA && (rawValue[5] & 0xFF) == 0xBB) {

						int command = rawValue[1] & 0xFF;
						// Speed is the single byte 3 in tenths, e.g. 0x96 gives 150 and a
						// currentSpeed of 15.0.
						int speedTenths = rawValue[3] & 0xFF;
						byte[] distanceBytes = { rawValue[2], rawValue[3] };

						int distance = ((distanceBytes[0] & 0xFF) << 8) | (distanceBytes[1] & 0xFF);
						switch (command) {
						case 0xF1:

							// After masking, speedTenths is 0-255. Values above 200 are capped, so the
							// shown speed is at most 20.00 times num.
							if (speedTenths < 0)
								speedTenths = 0;
							else if (speedTenths > 200)
								speedTenths = 200;

							currentSpeed = speedTenths / 10.0;
							speedValue = speedTenths > speedValue ? speedTenths : speedValue;
							// Both branches format the capped tenths directly; only the suffix
							// differs, "MPH" with a space and "km/h" without.
							if (mUnit.equals("MPH")) {
								mSpeedValue.setText(
										String.format("%.2f", speedTenths * num / 10.0) + " " + "MPH");
							} else {
								mSpeedValue.setText(
										String.format("%.2f", speedTenths * num / 10.0) + "km/h");
							}
							sportsTopSpeed = speedValue / 10.0;
							break;
						default:
							break;
						}
					}
				}
			}
		}
	};

	@Override
	public boolean onMyLocationButtonClick() {

		// Returning false with no fix lets the map's default handling run; otherwise the camera
		// jumps to the last fix at zoom 13 and the click is consumed.
		if (mLocation == null) {
			return false;
		}
		LatLng ll = new LatLng(mLocation.getLatitude(), mLocation.getLongitude());
		mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(ll, 13));

		return true;
	}

	@Override
	public void activate(OnLocationChangedListener onLocationChangedListener) {

		mListener = onLocationChangedListener;

	}

	@Override
	public void deactivate() {
		mLocationListener = null;
	}

	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		// Also invoked from onRequestPermissionsResult after a grant; with permission it enables
		// the location layer and calls getCurrentLocation, which registers the updates that feed
		// the track.
		mMap = googleMap;

		mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

		int checkPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
		if (checkPermission != PackageManager.PERMISSION_GRANTED) {
			// 判断系统版本号
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 1);
			}
			Log.d(TAG, "申请权限！--onClick");
		} else {
			if (mMap != null) {
				Log.d(TAG, "有权限--onClick");
				checkPermission();
				mMap.setMyLocationEnabled(true);
				mMap.getUiSettings().setMyLocationButtonEnabled(true);
				mMap.getUiSettings().setAllGesturesEnabled(true);
				getCurrentLocation();

			}
		}
	}

	private void getCurrentLocation() {

		// Registers mLocationListener with each enabled provider at 1000 ms and 1 m minimums; when
		// both are enabled, the network last-known position is read last and overwrites the GPS
		// one.
		boolean isGPSEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

		boolean isNetworkEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		if (isGPSEnabled || isNetworkEnabled) {
			if (isGPSEnabled) {
				mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, mLocationListener);
				mLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

				if (mLocation != null) {
					Log.d(TAG, mLocation.getLatitude() + "--gps--" + mLocation.getLongitude());
					longitude = mLocation.getLongitude();
					latitude = mLocation.getLatitude();
				}
			}

			if (isNetworkEnabled) {
				mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 1, mLocationListener);
				checkPermission();
				mLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

				if (mLocation != null) {
					Log.d(TAG, mLocation.getLatitude() + "--wifi--" + mLocation.getLongitude());
					longitude = mLocation.getLongitude();
					latitude = mLocation.getLatitude();
				}
			}

			// Values are written as quoted strings into the "area" preference; with no last-known
			// fix they are the earlier values or 0.0.
			String location = "{\"longitude\":\"" + longitude + "\"," + "\"latitude\":\"" + latitude + "\"}";

			editor.putString("area", location);
			editor.commit();
		}
		// mLocation can remain from an earlier call even when no provider is enabled now, so the
		// marker may show an older position.
		if (mLocation != null) {
			drawMarker(mLocation, R.mipmap.location_green);
		}
	}

	private void drawMarker(Location location, int startLocation) {
		if (mMap != null) {
			// clear() also removes every track polyline, so only the new marker remains, and the
			// marker field then refers to it.
			mMap.clear();
			LatLng gps = new LatLng(location.getLatitude(), location.getLongitude());

			markerOptions = new MarkerOptions().position(gps).icon(BitmapDescriptorFactory.fromResource(startLocation))
					.title("Current Position");
			marker = mMap.addMarker(markerOptions);
			mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(gps, 13));

		}
	}

	public JSONObject changeDataToJson(double altitude, double longitude, double latitude) {

		// JSONObject.put rejects NaN and infinite doubles with JSONException; that is printed and
		// the object is returned without the remaining keys.
		JSONObject jo = new JSONObject();
		try {
			jo.put("altitude", altitude);
			jo.put("longitude", longitude);
			jo.put("latitude", latitude);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jo;
	}

	// 通过经纬度获取两点间球面距离(单位：米)
	public double getDistance(LatLng start, LatLng end) {
		// Spherical law of cosines on a 6371 km sphere; two equator points 0.001° of longitude
		// apart give acos(cos(0.00001745)) × 6371 ≈ 0.1112 km, about 111 m, enough to pass the 100
		// m test. If rounding pushes the acos argument above 1, as can happen for identical
		// points, the result is NaN, and NaN >= 100 is false.
		double lat1 = Math.PI / 180 * start.latitude;
		double lat2 = Math.PI / 180 * end.latitude;
		double lon1 = Math.PI / 180 * start.longitude;
		double lon2 = Math.PI / 180 * end.longitude;
		double earthRadius = 6371.0; // 地球半径(单位：千米)
		double d = Math.acos(Math.sin(lat1) * Math.sin(lat2) + Math.cos(lat1) * Math.cos(lat2) * Math.cos(lon2 - lon1))
				* earthRadius;
		return 1000.0 * d;
	}
	public void checkPermission(){
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

		}

	}
}
