/*
 * Shows the hardware and software version numbers reported over Bluetooth. A receiver registered
 * in onCreate and removed in onDestroy listens for the service's broadcasts. Any data frame marks
 * the link connected in the shared preferences, and a version frame in either of two formats fills
 * both text views. A disconnect broadcast, or a stored not-connected flag found in onResume, opens
 * a dialog that leads to the device discovery screen.
 */
package com.elmetro.evercross.vehicle;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.elmetro.evercross.R;
import com.elmetro.evercross.bluetoothcore.DiscoverActivity;
import com.elmetro.evercross.utils.MyApplication;

/**
 * 系统信息界面
 */
public class SystemInfoActivity extends Activity implements
		android.view.View.OnClickListener {
	private static final String TAG = "SystemInfoActivity";
	private static final boolean D = true;
	/**
	 * Request code used when the disconnect dialog opens DiscoverActivity for a result.
	 */
	private static final int REQUEST_CONNECT_DEVICE = 1;
	private TextView hardwareVersion, softwareVersion;
	private boolean isConnect;
	private SharedPreferences preference;
	private SharedPreferences.Editor mEditor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_system);
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		filter.addAction("EverCross.ACTION_GATT_CONNECTED");
		filter.addAction("EverCross.ACTION_GATT_DISCONNECTED");
		filter.addAction("EverCross.ACTION_GATT_SERVICES_DISCOVERED");
		filter.addAction("EverCross.ACTION_DATA_AVAILABLE");
		// The receiver stays registered until onDestroy, so version frames update the views even
		// while the screen is paused.
		registerReceiver(mReceiver, filter);
		initView();
		initEvent();
	}

	private void initView() {
		// Uses the preferences object held by MyApplication. The connection flag read in onResume
		// comes from it.
		preference = MyApplication.preferences;
		mEditor = preference.edit();
		((TextView) findViewById(R.id.top_title)).setText(getText(R.string.system_title));
		hardwareVersion = (TextView) findViewById(R.id.system_hardware_version);
		softwareVersion = (TextView) findViewById(R.id.system_software_version);
	}

	private void initEvent() {
		findViewById(R.id.top_back).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Read on every resume, so the dialog appears each time the screen returns while the
		// stored state says not connected.
		isConnect = preference.getBoolean("isConnect", false);
		if (!isConnect) {
			showDisconnectDialog();
		}
	}

	@SuppressLint("NewApi")
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@SuppressLint("NewApi")
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
				final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
				switch (state) {
				case BluetoothDevice.BOND_NONE:
					Log.e(TAG, "BluetoothDevice not bonded");
					break;
				case BluetoothDevice.BOND_BONDING:
					Log.e(TAG, "BluetoothDevice bonding");
					break;
				case BluetoothDevice.BOND_BONDED:
					Log.e(TAG, "BluetoothDevice bonded");
					break;
				default:
					break;
				}
			} else if ("EverCross.ACTION_GATT_CONNECTED".equals(action)) {
				Log.d(TAG, "EverCross.ACTION_GATT_CONNECTED");
			} else if ("EverCross.ACTION_GATT_DISCONNECTED".equals(action)) {
				Log.d(TAG, "EverCross.ACTION_GATT_DISCONNECTED");
				// Shows the reconnect dialog and clears the stored flag, so the next onResume also
				// shows it until data arrives again.
				showDisconnectDialog();
				isConnect = false;
				mEditor.putBoolean("isConnect", isConnect);
				mEditor.commit();
			} else if ("EverCross.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
				Log.d(TAG, "EverCross.ACTION_GATT_SERVICES_DISCOVERED");
			} else if ("EverCross.ACTION_DATA_AVAILABLE".equals(action)) {
				Log.d(TAG, "EverCross.ACTION_DATA_AVAILABLE");
				// Any data frame counts as a live link and is stored before its format is checked,
				// so even an ignored frame marks the link connected.
				isConnect = true;
				mEditor.putBoolean("isConnect", isConnect);
				mEditor.commit();
				Log.d(TAG, "EverCross.ACTION_DATA_AVAILABLE");
				Log.d("LFBluetootService.DATA=", "EverCross.ACTION_DATA_AVAILABLE");
				byte[] rawValue = intent.getByteArrayExtra("EverCross.EXTRA_DATA");
				Log.d("LFBluetooth_rawValue=", String.valueOf(rawValue));

				// Six-byte format: 170 first, 187 last, command 0xf9 in byte 1, hardware value in
				// byte 2 and software value in byte 3. Frames with other lengths, ends or commands
				// leave the views unchanged.
				if (rawValue.length == 6) {
					int oldRawInfo_Head = (rawValue[0] & 0xFF);
					int oldRawInfo_End = (rawValue[5] & 0xFF);

					if (oldRawInfo_Head == 170 && oldRawInfo_End == 187) {
						int command = (rawValue[1] & 0xFF);
						int oldRawInfo_valueH = (rawValue[2] & 0xFF);
						int oldRawInfo_valueL = (rawValue[3] & 0xFF);
						switch (command) {
						// 系统信息
						case 0xf9:
							// Each value is one unsigned byte read as tenths, so 23 shows as 2.3
							// and 255 as 25.5. String.format uses the default locale, so the
							// decimal separator follows the device setting.
							hardwareVersion.setText(String.format("%.1f", oldRawInfo_valueH / 10.0));
							softwareVersion.setText(String.format("%.1f", oldRawInfo_valueL / 10.0));
							break;
						}
					}
				}

				// Ten-byte format: 253 first, 223 last, command 0xa5 in byte 1, values in bytes 4
				// and 5, scaled the same way. The two checks are independent, but a frame can
				// match at most one because their lengths differ.
				if (rawValue.length == 10) {
					int newRawInfo_Head = (rawValue[0] & 0xFF);
					int newRawInfo_End = (rawValue[9] & 0xFF);
					if (newRawInfo_Head == 253 && newRawInfo_End == 223) {
						int command = (rawValue[1] & 0xFF);
						int newRawInfo_valueH = (rawValue[4] & 0xFF);
						int newRawInfo_valueL = (rawValue[5] & 0xFF);
						switch (command) {
						// 系统信息
						case 0xa5:
							hardwareVersion.setText(String.format("%.1f", newRawInfo_valueH / 10.0));
							softwareVersion.setText(String.format("%.1f", newRawInfo_valueL / 10.0));
							break;
						}
					}
				}
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
	}

	private void showDisconnectDialog() {
		// A new dialog is built on every call. Its close button only dismisses it; its connect
		// button goes to device discovery.
		final Dialog dialogDisconnect = new Dialog(this, R.style.dialog_warn);
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_disconnect, null);
		dialogDisconnect.setContentView(view);
		dialogDisconnect.findViewById(R.id.dialog_close).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialogDisconnect.dismiss();
					}
				});
		dialogDisconnect.findViewById(R.id.dialog_connect).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// CLEAR_TOP closes any screens above an existing DiscoverActivity in this
						// task, instead of stacking a new copy on top of them.
						Intent serverIntent = new Intent(
						                SystemInfoActivity.this,
						                DiscoverActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivityForResult(serverIntent,
								REQUEST_CONNECT_DEVICE);
						dialogDisconnect.dismiss();
					}
				});
		// Taps outside the dialog do not close it, so it stays open until one of its buttons, or
		// back, is used.
		dialogDisconnect.setCanceledOnTouchOutside(false);
		dialogDisconnect.show();
	}

	@Override
	public void onClick(View v) {
		// top_back is the only view wired to this listener, so any click here just closes the
		// screen without sending anything to the device.
		finish();
	}
}
