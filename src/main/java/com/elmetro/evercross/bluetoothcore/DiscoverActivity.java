/*
 * Shows a list of Bluetooth LE devices, scans for them, and starts a connection and password
 * exchange for the one the user taps. onCreate builds the views, checks for BLE support and an
 * adapter, and registers a receiver for the service's connection and password broadcasts. Only if
 * the activity is not finishing does it wire the listeners and start scanning. The list rows come
 * from the adapter owned by the shared LFBluetootService, and service broadcasts trigger
 * notifyDataSetChanged to redraw them. A tapped device is passed to the service's connect, a
 * password broadcast opens a dialog whose input is sent back as a CODE= line, and a code-accepted
 * broadcast closes the screen.
 */
package com.elmetro.evercross.bluetoothcore;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elmetro.evercross.R;
import com.elmetro.evercross.utils.MyApplication;

public class DiscoverActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {
	private static final String TAG = "DiscoverActivity";
	/**
	 * Gates debug logging; while it is true, each lifecycle step writes to Log.d.
	 */
	private static final boolean D = true;

	private LinearLayout mImage_back;// 返回
	private TextView mTextview_title;// 标题头部的textview
	private TextView mTextview_scan;// 扫描
	private ListView mListview;
	private ImageView mImage_jiazai;// 正在搜索
	private EditText passwordText;
	private Animation operatingAnim;
	/**
	 * Connecting indicator, shown after tapping a device that is not the connected one and hidden
	 * when the code is accepted or the scan label is pressed.
	 */
	private LinearLayout discover_connecting;

	private static final int REQUEST_ENABLE_BT = 1;

	public static String EXTRA_DEVICE_ADDRESS = "device_address";
	public static String EXTRA_DEVICE_NAME = "device_name";

	private BleDevicesAdapter adapter;
	private BluetoothAdapter bluetoothAdapter;
	/**
	 * Shared service fetched through getInstent(). It stays null when BLE or the adapter is
	 * missing, and onDestroy relies on that to tell whether the receiver was registered.
	 */
	private LFBluetootService bleService = null;
	private String firstConnect;
	private SharedPreferences preferences;
	private boolean isConnectSelf = true;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (D)
			Log.d(TAG, "onCreate");
		setContentView(R.layout.activity_discover);
		
		MyApplication.addActivity(this);// 保存Activity 


		// Location permission is requested only on API 23 and up, and only if coarse location is
		// not already granted. The request is asynchronous, so setup and scanning go on before the
		// user answers.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			Log.i("onRequesultSDK_INT", "onRequestPermissionsResult");
			int REQUEST_CODE_CONTACT = 18;
			String[] permissions = {
					Manifest.permission.ACCESS_COARSE_LOCATION,
					Manifest.permission.ACCESS_FINE_LOCATION };
			// 验证是否许可权限
			if (this.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				// 申请权限
				this.requestPermissions(permissions, REQUEST_CODE_CONTACT);
			}
		}
		// initView calls finish() when BLE or an adapter is missing, which leaves fields such as
		// bluetoothAdapter null, so initEvent, which uses them, must be skipped.
		initView();
		if (isFinishing())
			return;
		initEvent();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// Code 18 matches the request made in onCreate.
		switch (requestCode) {

		case 18:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

			}
			break;
		default:
			break;
		}
	}

	private void initEvent() {
		mImage_back.setOnClickListener(this);
		mTextview_scan.setOnClickListener(this);
		mTextview_title.setText(getText(R.string.search_bluetooth_title));
		mListview.setOnItemClickListener(this);
		// init attaches the list adapter and restarts scanning before the scanning label and
		// spinning icon are shown, so the screen opens in the scanning state.
		init();
		setXuanZhuan();// 设置旋转动画
		mTextview_scan.setText(R.string.label_common_scanning);// 蓝牙初始扫描
		mImage_jiazai.setVisibility(View.VISIBLE); // 搜索蓝牙动画图标
		if (operatingAnim != null) {
			mImage_jiazai.startAnimation(operatingAnim);
		}
	}

	/**
	 * 设置搜索旋转图片
	 */
	private void setXuanZhuan() {
		// Loads the spin animation and gives it a linear interpolator, so each turn runs at an
		// even speed instead of easing in and out.
		operatingAnim = AnimationUtils.loadAnimation(this,
				R.anim.bluetooth_jiazai);
		LinearInterpolator lin = new LinearInterpolator();
		operatingAnim.setInterpolator(lin);
	}

	/**
	 * 控件初始化
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private void initView() {
		mTextview_scan = (TextView) findViewById(R.id.top_action_tv);
		mImage_back = (LinearLayout) findViewById(R.id.top_action_back);
		mListview = (ListView) findViewById(R.id.listView);
		mTextview_title = (TextView) findViewById(R.id.top_action_title);
		mImage_jiazai = (ImageView) findViewById(R.id.top_action_jiazai);
		discover_connecting = (LinearLayout) findViewById(R.id.discover_connecting);
		// Preferences come from the application object rather than being opened here.
		preferences = MyApplication.preferences;

		// use this checking to determine which BLE mode is supported
		if (!getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT)
					.show();
			finish();
		} else {
			// Initializes a Bluetooth adapter. For API level 18 and above, get
			// a reference to BluetoothAdapter through BluetoothManager.
			final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			bluetoothAdapter = bluetoothManager.getAdapter();
			// Checks if Bluetooth is supported on the device.
			if (bluetoothAdapter == null) {
				Toast.makeText(this, R.string.error_bluetooth_not_supported,
						Toast.LENGTH_SHORT).show();
				finish();
			} else {
				// The service is fetched and the receiver registered only on this branch, where
				// BLE and an adapter both exist.
				bleService = LFBluetootService.getInstent();
				passwordText = new EditText(this);

				IntentFilter filter = new IntentFilter();
				filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
				filter.addAction("EverCross.ACTION_GATT_CONNECTED");
				filter.addAction("EverCross.ACTION_GATT_DISCONNECTED");
				filter.addAction("EverCross.ACTION_START_SCAN");
				filter.addAction("EverCross.ACTION_GATT_SERVICES_DISCOVERED");
				filter.addAction("EverCross.ACTION_BLE_REQUEST_PASSWORD");
				filter.addAction("EverCross.ACTION_BLE_REQUEST_PASSWORD_AGAIN");
				filter.addAction("EverCross.ACTION_BLE_CODE_OK");
				// Apart from the system bond-state change, these actions are app-defined strings
				// that mReceiver matches by exact text.
				registerReceiver(mReceiver, filter);
			}
		}
	}

	@SuppressLint("NewApi")
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			Log.i(TAG, "action=" + "action=" + action);
			if ("EverCross.ACTION_GATT_CONNECTED".equals(action)) {
				if (D)
					Log.d(TAG, "EverCross.ACTION_GATT_CONNECTED");
				// Redraws the rows so the newly connected device shows its state.
				adapter.notifyDataSetChanged();
			} else if ("EverCross.ACTION_BLE_CODE_OK".equals(action)) {
				Log.i(TAG, "isConnectSelf=" + "ACTION_BLE_CODE_OK");
				// Code accepted: hide the indicator and end this screen.
				discover_connecting.setVisibility(View.INVISIBLE);
				finish();
			} else if ("EverCross.ACTION_GATT_DISCONNECTED".equals(action)) {
				if (D)
					Log.d(TAG, "EverCross.ACTION_GATT_DISCONNECTED");
				// Clearing the remembered address before the redraw removes the connected mark
				// from every row.
				adapter.currentDeviceAddress = null;
				adapter.notifyDataSetChanged();
			} else if ("EverCross.ACTION_DATA_AVAILABLE".equals(action)) {

				// Passes the devices the system reports as connected over GATT to clearButDevices,
				// then redraws.
				adapter.clearButDevices(bleService.bluetoothManager
						.getConnectedDevices(BluetoothProfile.GATT));
				adapter.notifyDataSetChanged();
			} else if ("EverCross.ACTION_BLE_REQUEST_PASSWORD".equals(action)) {
				Log.e(TAG, "requestPassword");
				// Both password actions open the same dialog with firstConnecting true; the retry
				// case shows an error toast first.
				requestPassword(true);
			} else if ("EverCross.ACTION_BLE_REQUEST_PASSWORD_AGAIN".equals(action)) {
				Log.e(TAG, "requestPassword");
				Toast.makeText(
						DiscoverActivity.this,
						getString(R.string.bluetooth_alert_connect_error1_message),
						Toast.LENGTH_SHORT).show();
				requestPassword(true);
			}
		}
	};

	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (D)
			Log.d(TAG, "onCreateOptionsMenu");
		// Returns true without adding any items.
		return true;
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (D)
			Log.d(TAG, "onOptionsItemSelected");
		item.getItemId();
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (D)
			Log.d(TAG, "onResume");
		// onResume also runs after onCreate has called finish(), when adapter is still null, so
		// the redraw is skipped then.
		if (!isFinishing())
			adapter.notifyDataSetChanged();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (D)
			Log.d(TAG, "onActivityResult");
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onPause() {
		if (D)
			Log.d(TAG, "onPause");
		super.onPause();
	}

	@SuppressLint("NewApi")
	private void init() {
		if (D)
			Log.d(TAG, "init");
		// startActivityForResult returns at once, so the scan below starts without waiting for the
		// user's answer to the enable prompt.
		if (!bluetoothAdapter.isEnabled()) {
			Intent enableBtIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
		}
		bleService = bleService == null ? LFBluetootService.getInstent()
				: bleService;
		invalidateOptionsMenu();
		// The adapter is taken from the service only once. It is given this activity as its
		// context, passed the currently connected GATT devices, and attached to the list.
		if (adapter == null) {
			adapter = bleService.getBleDevicesAdapter();
			adapter.setContext(this);
			adapter.clearButDevices(bleService.bluetoothManager
					.getConnectedDevices(BluetoothProfile.GATT));
			mListview.setAdapter(adapter);
		}
		// Stopping, waiting 600 ms, then starting restarts any scan that is already running. The
		// sleep blocks the calling UI thread for that time.
		bleService.stopScan();
		try {
			Thread.sleep(600);
			bleService.startScan();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public void requestPassword(boolean firstConnecting) {
		Resources resource = this.getResources();
		// The title is the set-password text when firstConnecting is true, and the connect-error
		// message otherwise.
		int titleID = firstConnecting ? R.string.blt_set_repassword
				: R.string.bluetooth_alert_connect_error1_message;
		// A fresh EditText is made for each dialog, because a view can have only one parent and
		// the previous one may still belong to an old dialog.
		passwordText = new EditText(this);
		// Input is capped at 6 characters and masked as it is typed.
		passwordText
				.setFilters(new InputFilter[] { new InputFilter.LengthFilter(6) });
		passwordText
				.setTransformationMethod(PasswordTransformationMethod.getInstance());
		new AlertDialog.Builder(this)
				.setTitle(resource.getText(titleID))
				.setView(passwordText)
				.setPositiveButton(resource.getText(R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								String password = passwordText.getText()
										.toString();
								// Empty input only shows a toast. The dialog still closes, because
								// the positive button dismisses it.
								if (TextUtils.isEmpty(password)) {
									Toast.makeText(
											getApplicationContext(),
											"password can not be empty."
													+ password,
											Toast.LENGTH_LONG).show();
								} else {
									// The password is stored on the shared service, then sent as
									// CODE= followed by the text.
									LFBluetootService.getInstent().password = password;
									LFBluetootService.getInstent().sendString(
											"CODE=" + password);
								}
							}
						})
				.setNegativeButton(resource.getText(R.string.cancel), null)
				.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// bleService is non-null only on the path that registered mReceiver, so this check keeps
		// unregisterReceiver from running when nothing was registered.
		if (bleService != null)
			unregisterReceiver(mReceiver);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		BluetoothDevice device = adapter.getDevice(position);
		// A row with no device is removed from the list.
		if (device == null) {
			if (D)
				Log.d(TAG, "select no device");
			adapter.removeDevice(position);
			adapter.notifyDataSetChanged();
		} else {
			if (D)
				Log.d(TAG, "select " + device.getAddress() + device.getName());
			// For a device other than the one the service reports as connected, the connecting
			// indicator is also shown. In both branches, connect is called with the device's
			// address.
			if (!device.getAddress().equals(bleService.getConnectedAddress())) {
				bleService.connect(device.getAddress());
				isConnectSelf = false;
				Log.d(TAG, "selecting " + device.getAddress() + device.getName());
				discover_connecting.setVisibility(View.VISIBLE);
			} else {
				bleService.connect(device.getAddress());
				Log.e(TAG, "select a connected device " + device.getAddress()
						+ device.getName());
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.top_action_back:
			finish();
			break;
		case R.id.top_action_tv:
			Log.i(TAG, "bleService.isScanning()+" + bleService.isScanning());
			// The scan label works as a toggle. Stopping clears and hides the spinner, while
			// starting needs Bluetooth enabled, and otherwise only a toast is shown.
			if (bleService.isScanning()) {
				bleService.stopScan();
				mTextview_scan.setText(R.string.label_common_scan);// 设置为搜索按钮
				mImage_jiazai.clearAnimation();
				mImage_jiazai.setVisibility(View.GONE); // 设置旋转控件隐藏
			} else {
				if (bluetoothAdapter.isEnabled()) {
					bleService.startScan();
					mTextview_scan.setText(R.string.label_common_scanning);// 设置为正在搜索
					mImage_jiazai.setVisibility(View.VISIBLE); // 设置旋转控件显示
					if (operatingAnim != null) {
						mImage_jiazai.startAnimation(operatingAnim);
					}
				} else {
					Toast.makeText(this,
							R.string.label_warning_turn_on_bluetooth,
							Toast.LENGTH_SHORT).show();
				}
			}
			// Every press of the scan label hides the connecting indicator.
			discover_connecting.setVisibility(View.INVISIBLE);
			break;

		default:
			break;
		}
	}
}
