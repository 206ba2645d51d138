/*
 * Shows the result of a self-check as 11 rows, each reading ok, fault or unknown, filled from data
 * frames that a Bluetooth service broadcasts. The receiver registered in onCreate and removed in
 * onDestroy handles those broadcasts. A data frame marks the link connected in the shared
 * preferences, is decoded into one value per row, is saved as a comma-joined string under
 * problem_type, and is painted onto the rows in resultList order. The isFeiShen flag loaded in
 * onResume picks which of two frame formats is read. A disconnect broadcast, or a stored flag
 * saying not connected, opens a dialog that leads to device discovery.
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
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.elmetro.evercross.R;
import com.elmetro.evercross.bluetoothcore.DiscoverActivity;
import com.elmetro.evercross.bluetoothcore.LFBluetootService;
import com.elmetro.evercross.utils.MyApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * 自检界面
 */
public class SelfCheckActivity extends Activity implements
		android.view.View.OnClickListener {
	private static final String TAG = "SelfCheckActivity";
	private static final boolean D = true;
	/**
	 * Request code used when the disconnect dialog opens DiscoverActivity for a result.
	 */
	private static final int REQUEST_CONNECT_DEVICE = 1;
	private TextView mResult01, mResult02, mResult03, mResult04, mResult05,
			mResult06, mResult07, mResult08, mResult09, mResult10, mResult11;
	private boolean isConnect;
	private SharedPreferences preference;
	private SharedPreferences.Editor mEditor;
	/**
	 * Row views in order self_check01 to self_check11. Both decoders write result i to entry i, so
	 * this order is the mapping from a decoded value to its screen row.
	 */
	private List<TextView> resultList;
	/**
	 * Scratch values for the byte being converted in the non-isFeiShen loop; they are overwritten
	 * for every byte.
	 */
	private int currentValue;
	private String currentHex = "";
	/**
	 * Collects one comma-terminated entry per decoded value for the current frame. Both decoders
	 * reset it to empty after painting the rows, so entries from one frame do not carry into the
	 * next.
	 */
	private String problemTypes = "";
	/**
	 * Picks the frame format. onResume replaces this initial value with the stored flag, whose
	 * default there is false.
	 */
	private boolean isFeiShen = true;
	private boolean isSend=true;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_check);
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		filter.addAction("EverCross.ACTION_GATT_CONNECTED");
		filter.addAction("EverCross.ACTION_GATT_DISCONNECTED");
		filter.addAction("EverCross.ACTION_GATT_SERVICES_DISCOVERED");
		filter.addAction("EverCross.ACTION_DATA_AVAILABLE");
		// Registered here and unregistered in onDestroy, so frames keep updating the rows while
		// the screen is paused or in the background.
		registerReceiver(mReceiver, filter);
		// initView must run first, because initEvent adds the row views that initView looks up to
		// resultList.
		initView();
		initEvent();
	}

	private void initView() {
		// Uses the preferences object held by MyApplication. The connection and format flags read
		// in onResume come from it, and the decoded results are written back to it.
		preference = MyApplication.preferences;
		mEditor = preference.edit();
		((TextView) findViewById(R.id.top_title))
				.setText(getText(R.string.self_check_title));
		mResult01 = (TextView) findViewById(R.id.self_check01);
		mResult02 = (TextView) findViewById(R.id.self_check02);
		mResult03 = (TextView) findViewById(R.id.self_check03);
		mResult04 = (TextView) findViewById(R.id.self_check04);
		mResult05 = (TextView) findViewById(R.id.self_check05);
		mResult06 = (TextView) findViewById(R.id.self_check06);
		mResult07 = (TextView) findViewById(R.id.self_check07);
		mResult08 = (TextView) findViewById(R.id.self_check08);
		mResult09 = (TextView) findViewById(R.id.self_check09);
		mResult10 = (TextView) findViewById(R.id.self_check10);
		mResult11 = (TextView) findViewById(R.id.self_check11);
	}

	private void initEvent() {
		findViewById(R.id.top_back).setOnClickListener(this);
		resultList = new ArrayList<TextView>();
		resultList.add(mResult01);
		resultList.add(mResult02);
		resultList.add(mResult03);
		resultList.add(mResult04);
		resultList.add(mResult05);
		resultList.add(mResult06);
		resultList.add(mResult07);
		resultList.add(mResult08);
		resultList.add(mResult09);
		resultList.add(mResult10);
		resultList.add(mResult11);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Both flags are read on every resume, not once in onCreate. The dialog therefore appears
		// each time the screen returns while the stored state says not connected.
		isConnect = preference.getBoolean("isConnect", false);
		isFeiShen = preference.getBoolean("isFeiShen", false);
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
				// -1 is returned when the extra is missing and falls to the default case. Bond
				// changes are only logged.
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
				// shows the dialog until data arrives again.
				showDisconnectDialog();
				isConnect = false;
				mEditor.putBoolean("isConnect", isConnect);
				mEditor.commit();
			} else if ("EverCross.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
				Log.d(TAG, "EverCross.ACTION_GATT_SERVICES_DISCOVERED");
			} else if ("EverCross.ACTION_DATA_AVAILABLE".equals(action)) {
				Log.d(TAG, "EverCross.ACTION_DATA_AVAILABLE");
				// Any data frame counts as a live link. The flag is stored before the frame is
				// checked, so even a frame this screen ignores marks the link connected.
				isConnect = true;
				mEditor.putBoolean("isConnect", isConnect);
				mEditor.commit();
				Log.d(TAG, "EverCross.ACTION_DATA_AVAILABLE");
				Log.d("LFBluetootService.DATA=", "EverCross.ACTION_DATA_AVAILABLE");
				byte[] rawValue = intent.getByteArrayExtra("EverCross.EXTRA_DATA");
				Log.d("LFBluetooth_rawValue=", String.valueOf(rawValue));
				Log.i("rawValue_length=", String.valueOf(rawValue.length));
				if (isFeiShen) {
					if (rawValue.length == 10) {
						int CheckInfo_Head = (rawValue[0] & 0xFF);
						int CheckInfo_End = (rawValue[9] & 0xFF);
						// A frame is read only when it is exactly 10 bytes long, starts with 253,
						// ends with 223 and carries command 0xa4 in byte 1. The status bits sit in
						// byte 4 (high) and byte 5 (low).
						if (CheckInfo_Head == 253 && CheckInfo_End == 223) {
							int command = (rawValue[1] & 0xFF);
							int CheckInfo_valueH = (rawValue[4] & 0xFF);
							int CheckInfo_valueL = (rawValue[5] & 0xFF);
							Log.i("CheckInfo_valueH==",String.valueOf(CheckInfo_valueH));
							Log.i("CheckInfo_valueL==",String.valueOf(CheckInfo_valueL));
							switch (command) {
							case 0xa4:
								String CheckInfo_valueHi = Integer.toHexString(CheckInfo_valueH);
								if (CheckInfo_valueHi.length() < 2) {
									CheckInfo_valueHi = "0" + CheckInfo_valueHi;
								}
								Log.i("CheckInfo_valueHi==",String.valueOf(CheckInfo_valueHi));
								// toBinaryString drops leading zeros. The cascade pads the string
								// to exactly 8 characters, because only the first test that fits
								// adds zeros and every later test then fails. Example: 2 gives
								// "10"; the second test adds six zeros, giving "00000010".
								String h = Integer.toBinaryString(CheckInfo_valueH);
								if (h.length() < 2) {
									h = "0000000" + h;
								}
								if (h.length() < 3) {
									h = "000000" + h;
								}
								if (h.length() < 4) {
									h = "00000" + h;
								}
								if (h.length() < 5) {
									h = "0000" + h;
								}
								if (h.length() < 6) {
									h = "000" + h;
								}
								if (h.length() < 7) {
									h = "00" + h;
								}
								if (h.length() < 8) {
									h = "0" + h;
								}
								Log.i("16to2_h==", h);
								String CheckInfo_valueLi = Integer.toHexString(CheckInfo_valueL);
								if (CheckInfo_valueLi.length() < 2) {
									CheckInfo_valueLi = "0" + CheckInfo_valueLi;
								}
									Log.i("CheckInfo_valueLi==",String.valueOf(CheckInfo_valueLi));
								// The low byte goes to hex and back again, so l is simply the
								// binary of byte 5, padded the same way as h.
								String l = Integer.toBinaryString(Integer.valueOf(CheckInfo_valueLi, 16));
								if (l.length() < 2) {
									l = "0000000" + l;
								}
								if (l.length() < 3) {
									l = "000000" + l;
								}
								if (l.length() < 4) {
									l = "00000" + l;
								}
								if (l.length() < 5) {
									l = "0000" + l;
								}
								if (l.length() < 6) {
									l = "000" + l;
								}
								if (l.length() < 7) {
									l = "00" + l;
								}
								if (l.length() < 8) {
									l = "0" + l;
								}
								// Builds the 11 row values, where index 0 of each 8-character
								// string is the top bit. Rows 1 to 4 take low-byte bits 7, 6, 2
								// and 1; row 5 is always 0; row 6 takes low bit 4. Rows 7 and 8
								// take high bits 1 and 0, row 9 takes low bit 0, and rows 10 and
								// 11 both take low bit 3. Example: low 0x81 and high 0x02 give
								// 10000010100, so rows 1, 7 and 9 show fault.
								l = String.valueOf(l.charAt(0)) + String.valueOf(l.charAt(1))
										+ String.valueOf(l.charAt(5)) + String.valueOf(l.charAt(6)) + "0"
										+ String.valueOf(l.charAt(3)) + String.valueOf(h.charAt(6))
										+ String.valueOf(h.charAt(7)) + String.valueOf(l.charAt(7))
										+ String.valueOf(l.charAt(4)) + String.valueOf(l.charAt(4));
								Log.i("16to2_l==", l);
								// Each character becomes a comma-terminated entry, so the stored
								// problem_type string has the same comma-separated shape as in the
								// other frame format.
								for (int i = 0; i < 11; i++) {
									char c = l.charAt(i);
									problemTypes += c + ",";
								}
								Log.i("bbb===", problemTypes);
								String[] result = problemTypes.split(",");
								mEditor.putString("problem_type", problemTypes).commit();
								// Every entry here is a single 0 or 1, so this decoder sets each
								// row to either ok or fault.
								for(int i = 0; i < 11; i++) {
									Log.d(TAG, result[i]);
									if (result[i].endsWith("0")) {
										resultList.get(i).setTextColor(Color.WHITE);
										resultList.get(i).setText(getText(R.string.self_check_ok));
									} else if (result[i].endsWith("1")) {
										resultList.get(i).setTextColor(Color.RED);
										resultList.get(i).setText(R.string.self_check_fault);
									} else {
										resultList.get(i).setTextColor(Color.WHITE);
										resultList.get(i).setText(R.string.self_check_unknown);
									}
								}
								problemTypes = "";
								break;
							}
						}
					}
				} else {
					// Each byte after the first maps in order to one row. A row shows fault when
					// the byte's unpadded hex ends in 1 (0x01, 0x21), ok when it ends in 0 (0x00,
					// 0x10), and unknown otherwise (0x05). A frame too short to hold the 11 rows is not
					// read.
					if (rawValue.length > 11) {
						// Starts at index 1, so the first byte is skipped. Every later byte is
						// added, though only the first 11 are shown. toHexString does not pad, so
						// 0x0a gives "a" and that row shows unknown.
						for (int i = 1; i < rawValue.length; i++) {
							currentValue = rawValue[i] & 0XFF;
							currentHex = Integer.toHexString(currentValue);
							Log.d(TAG, "a-------------" + currentHex);
							problemTypes += currentHex + ",";
							Log.i("rawValue_bb=", "b------" + problemTypes);
						}
						String[] result = problemTypes.split(",");
						// The stored string holds every byte after the first, so a frame longer
						// than 12 bytes stores more entries than there are rows.
						mEditor.putString("problem_type", problemTypes).commit();
						for(int i = 0; i < 11; i++) {
							if (result[i].endsWith("0")) {
								resultList.get(i).setTextColor(Color.WHITE);
								resultList.get(i).setText(getText(R.string.self_check_ok));
							} else if (result[i].endsWith("1")) {
								resultList.get(i).setTextColor(Color.RED);
								resultList.get(i).setText(getText(R.string.self_check_fault));
							} else {
								resultList.get(i).setTextColor(Color.WHITE);
								resultList.get(i).setText(getText(R.string.self_check_unknown));
							}
						}
						problemTypes = "";
					}
				}
			}
		};
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
	}

	@Override
	public void onClick(View v) {
		// Sends a fixed hex command through the service instance before the screen closes.
		// top_back is the only view wired to this listener.
		LFBluetootService.getInstent().sendHexString("AA8F000BBB");
		finish();
	}

	private void showDisconnectDialog() {
		// A new dialog is built on every call. Its close button only dismisses it; its connect
		// button goes to device discovery.
		final Dialog dialogDisconnect = new Dialog(this, R.style.dialog_warn);
		View view = LayoutInflater.from(this).inflate(
				R.layout.dialog_disconnect, null);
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
						                SelfCheckActivity.this,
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
}
