/*
 * Runs the settings screen for a Bluetooth-connected vehicle. It turns seek-bar releases, an
 * auto-shutdown dialog, a rename dialog and a unit toggle into fixed hex or text commands sent
 * through the LFBluetootService singleton. Two parallel command sets exist, and the isFeiShen flag
 * picks one: it is loaded from preferences in onResume and cleared when the device reports a fixed
 * identification string. A broadcast receiver, registered in onCreate and unregistered in
 * onDestroy, tracks connection and riding state and parses incoming frames to move the bars and
 * store the shutdown time. It skips those updates while isChange or clickTime shows that a user
 * edit is pending. Connection state, unit and shutdown time are shared with other screens through
 * SharedPreferences.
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
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.elmetro.evercross.R;
import com.elmetro.evercross.bluetoothcore.DiscoverActivity;
import com.elmetro.evercross.bluetoothcore.LFBluetootService;
import com.elmetro.evercross.utils.MyApplication;

import java.util.Arrays;

/**
 * 系统设置页面
 *
 */
public class SettingActivity extends Activity implements OnClickListener,
		OnSeekBarChangeListener {

	private static final String TAG = "SettingActivity";
	/**
	 * Gates the debug logging in the receiver.
	 */
	private static final boolean D = true;

	/**
	 * Last position read from each bar on release, used directly as an index into the matching
	 * command array.
	 */
	private int progressMax, progressSensitivity, progressPower;
	private EditText mNewName;

	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;

	/**
	 * Stored under "changeStyle" in preferences just before the password screen opens.
	 */
	private String changeStyle;
	/**
	 * Each array is rebuilt on every release. Its length must cover the bar's range: max speed has
	 * 9 entries in MPH (bar 0..8) and 15 in KMH (bar 0..14), power has 7 and sensitivity has 11.
	 */
	private String[] maxSpeedOrders;
	private String[] sensitivityOrders;
	private String[] powerOrders;

	/* 蓝牙信息 */
	private boolean isConnect;// 连接状态

	/**
	 * Created on the UI thread, so the delayed command sends also run there.
	 */
	private Handler mTimerHandler;

	// 公英制
	private TextView mMaxSpeedTitle;
	private ImageView mSwitchStyle;
	private TextView mSpeedText01, mSpeedText02, mSpeedText03, mSpeedText04,
			mSpeedText05, mSpeedText06, mSpeedText07, mSpeedText08;
	/**
	 * Factor applied to incoming max-speed values: 1 in KMH and 0.6213712, the kilometres-to-miles
	 * ratio, in MPH.
	 */
	private double unit = 1;
	/**
	 * Also selects the bar range and the display offset, which is 4 in MPH and 6 in KMH.
	 */
	private String mUnit;// "MPH" 英制  "KMH" 公制

	// seekbar
	private SeekBar seekBar_max, seekBar_power, seekBar_sensitivity;
	/**
	 * Shared with the delayed Runnables, which read progressValue when they run, not when they
	 * were posted.
	 */
	private int progress;
	/**
	 * seekBarStyle codes the setting kind: "01" is max speed, "02" is sensitivity and "03" is
	 * power.
	 */
	private String progressValue, seekBarStyle;

	// 骑行状态
	private boolean isRiding = false;

	// 参数是否正在修改
	private boolean isChange = false;

	/**
	 * Request code passed when the device picker is started from the disconnect dialog.
	 */
	private static final int REQUEST_CONNECT_DEVICE = 1;

	/**
	 * Five shutdown commands whose indexes 0..4 match the 10, 30, 60, 90 and 120 minute options;
	 * rebuilt in onResume for the current protocol.
	 */
	private String[] orders;
	/**
	 * The initializer is overwritten in onResume, where the preference default is false.
	 */
	private boolean isFeiShen = true;

	/**
	 * 自动关机时间
	 */
	private int selectTime = 0;
	/**
	 * Command sent by the shutdown dialog's OK button; reset from the stored choice each time the
	 * dialog opens.
	 */
	private String timeSend = "AABF0A07BB";
	private ImageView mShutdownTime10, mShutdownTime30, mShutdownTime60,
			mShutdownTime90, mShutdownTime120;
	private String mTimeValue, timeValue;
	/**
	 * True from the first option tap until OK or Cancel, so device time reports cannot overwrite
	 * "time_value" while the dialog is in use.
	 */
	private boolean clickTime = false;
	private boolean isShowTimeSet = false;

	/**
	 * Cleared on the first data broadcast and never set again in this class, so the ID request
	 * goes out once per activity instance.
	 */
	private boolean isSend = true;// 每次连接只发一次
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		
		//注册系统广播
		IntentFilter filter = new IntentFilter();
		//判断蓝牙连接状态
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		//连接成功
		filter.addAction("EverCross.ACTION_GATT_CONNECTED");
		//连接断开
		filter.addAction("EverCross.ACTION_GATT_DISCONNECTED");
		// 发现服务
		filter.addAction("EverCross.ACTION_GATT_SERVICES_DISCOVERED");
		// 数据返回
		filter.addAction("EverCross.ACTION_DATA_AVAILABLE");
				
		// Paired with unregisterReceiver in onDestroy.
		registerReceiver(mReceiver, filter);
		// initView must run first: initEvent attaches listeners to mSwitchStyle and the seek bars
		// that initView looks up.
		initView();
		initEvent();
	}

	private void initView() {
		((TextView) findViewById(R.id.top_title)).setText(getText(R.string.settings_title));
		mMaxSpeedTitle = ((TextView) findViewById(R.id.maximum_speed_title));
		mSpeedText01 = ((TextView) findViewById(R.id.seekBar_max_text1));
		mSpeedText02 = ((TextView) findViewById(R.id.seekBar_max_text2));
		mSpeedText03 = ((TextView) findViewById(R.id.seekBar_max_text3));
		mSpeedText04 = ((TextView) findViewById(R.id.seekBar_max_text4));
		mSpeedText05 = ((TextView) findViewById(R.id.seekBar_max_text5));
		mSpeedText06 = ((TextView) findViewById(R.id.seekBar_max_text6));
		mSpeedText07 = ((TextView) findViewById(R.id.seekBar_max_text7));
		mSpeedText08 = ((TextView) findViewById(R.id.seekBar_max_text8));

		mSwitchStyle = ((ImageView) findViewById(R.id.switch_style));// 单位切换按钮

		seekBar_max = (SeekBar) findViewById(R.id.seekBar_max);
		seekBar_power = (SeekBar) findViewById(R.id.seekBar_power);
		seekBar_sensitivity = (SeekBar) findViewById(R.id.seekBar_sensitivity);

	}

	private void initEvent() {
		preferences = MyApplication.preferences;
		// Every change below uses commit, which writes synchronously, so the values are on disk
		// before any following startActivity.
		editor = preferences.edit();

		mTimerHandler = new Handler();

		findViewById(R.id.top_back).setOnClickListener(this);
		findViewById(R.id.settings_bluetooth_rename).setOnClickListener(this);
		findViewById(R.id.settings_bluetooth_repwd).setOnClickListener(this);
		mSwitchStyle.setOnClickListener(this);
		findViewById(R.id.set_shutdown_time).setOnClickListener(this);
		findViewById(R.id.settings_system_info).setOnClickListener(this);
		findViewById(R.id.set_self_check).setOnClickListener(this);

		seekBar_max.setOnSeekBarChangeListener(this);
		seekBar_power.setOnSeekBarChangeListener(this);
		seekBar_sensitivity.setOnSeekBarChangeListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-read on every resume so that changes made by other screens, or by the receiver while
		// this screen was hidden, are picked up.
		isConnect = preferences.getBoolean("isConnect", false);
		isFeiShen = preferences.getBoolean("isFeiShen", false);
		if (isFeiShen) {
			orders = new String[] { "FD10060AE1DF", "FD10061EF5DF",
					"FD10063CD7DF", "FD10065AB1DF", "FD10067893DF" };
		} else {
			orders = new String[] { "AABF0A07BB", "AABF1E05BB", "AABF3C05BB",
					"AABF5A05BB", "AABF7805BB" };
		}

		// The dialog is shown on each resume while disconnected.
		if (!isConnect) {
			showDisconnectDialog();
		}

		// Falls back to MPH when no unit was ever saved.
		mUnit = preferences.getString("Unit", "MPH");
		if (mUnit.equals("MPH")) {
			selectMPH();
		} else {
			selectKMH();
		}
	}

	/**
	 * Bar 0..14 stands for 6..20 km/h (progress + 6). Eight labels show the even values 6..20, and
	 * the padding that MPH adds to labels 4 to 6 is cleared here.
	 */
	private void selectKMH() {
		unit = 1.00;
		mSwitchStyle.setImageResource(R.mipmap.switch_kmh);
		mMaxSpeedTitle.setText(getText(R.string.set_maximum_speed_kmh));
		SeekBar seekBarMax = (SeekBar) findViewById(R.id.seekBar_max);
		seekBarMax.setMax(14);
		mSpeedText02.setVisibility(View.VISIBLE);
		mSpeedText03.setVisibility(View.VISIBLE);
		mSpeedText07.setVisibility(View.VISIBLE);
		mSpeedText01.setText("6");
		mSpeedText02.setText("8");
		mSpeedText03.setText("10");
		mSpeedText04.setText("12");
		mSpeedText04.setPadding(0, 0, 0, 0);
		mSpeedText05.setText("14");
		mSpeedText05.setPadding(0, 0, 0, 0);
		mSpeedText06.setText("16");
		mSpeedText06.setPadding(0, 0, 0, 0);
		mSpeedText07.setText("18");
		mSpeedText08.setText("20");
	}

	/**
	 * Bar 0..8 stands for 4..12 mph (progress + 4). Labels 2, 3 and 7 are hidden, leaving five
	 * visible: 4, 6, 8, 10 and 12.
	 */
	private void selectMPH() {
		unit = 0.6213712;
		mSwitchStyle.setImageResource(R.mipmap.switch_mph);
		mMaxSpeedTitle.setText(getText(R.string.set_maximum_speed_mph));
		SeekBar seekBarMax = (SeekBar) findViewById(R.id.seekBar_max);
		seekBarMax.setMax(8);
		mSpeedText01.setText("4");
		mSpeedText04.setPadding(30, 0, 0, 0);
		mSpeedText04.setText("6");
		mSpeedText05.setPadding(30, 0, 0, 0);
		mSpeedText05.setText("8");
		mSpeedText06.setPadding(15, 0, 0, 0);
		mSpeedText06.setText("10");
		mSpeedText02.setVisibility(View.GONE);
		mSpeedText03.setVisibility(View.GONE);
		mSpeedText07.setVisibility(View.GONE);
		mSpeedText08.setText("12");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.settings_bluetooth_rename: // 修改蓝牙名
			if (isConnect) {
				showDialogRename();
			} else {
				// 弹出提示
				Toast.makeText(this, R.string.settings_no_connect, Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.settings_bluetooth_repwd:
			changeStyle = "car";
			editor.putString("changeStyle", changeStyle);
			editor.commit();
			startActivity(new Intent(this, ChangePasswordActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			break;
		// selectKMH or selectMPH updates the labels, bar range and unit factor first; then the new
		// unit is stored so the next onResume restores it.
		case R.id.switch_style:
			if (mUnit.equals("MPH")) {
				selectKMH();
				mUnit = "KMH";
				editor.putString("Unit", mUnit);
				editor.commit();
			} else {
				selectMPH();
				mUnit = "MPH";
				editor.putString("Unit", mUnit);
				editor.commit();
			}
			break;
		case R.id.set_shutdown_time:
			if (isConnect) {
				showShutdownTime();
			} else {
				// 弹出提示
				Toast.makeText(this, R.string.settings_no_connect, Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.settings_system_info:
			startActivity(new Intent(this, SystemInfoActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			break;
		case R.id.set_self_check:
			// The self-check command is sent only in the non-FeiShen protocol, but the self-check
			// screen opens in both cases.
			if (!isFeiShen) {
				LFBluetootService.getInstent().sendHexString("AA8F010ABB");
			}
			startActivity(new Intent(this, SelfCheckActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			break;
		case R.id.top_back: // 返回
			finish();
			break;
		}
	}

	/**
	 * 显示车辆已断开连接弹出框
	 */
	private void showDisconnectDialog() {
		final Dialog dialogDisconnect = new Dialog(this, R.style.dialog_warn);
		LayoutInflater inflaterDl = LayoutInflater.from(this);
		View dialogView = inflaterDl.inflate(R.layout.dialog_disconnect, null);
		dialogDisconnect.setContentView(dialogView);

		dialogDisconnect.findViewById(R.id.dialog_close).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialogDisconnect.dismiss();
					}
				});

		dialogDisconnect.findViewById(R.id.dialog_connect).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// 选择设备
						Intent serverIntent = new Intent(SettingActivity.this,
								DiscoverActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						// The picker is started before the dialog is dismissed.
						startActivityForResult(serverIntent,
								REQUEST_CONNECT_DEVICE);
						dialogDisconnect.dismiss();
					}
				});

		// Outside touches cannot close the dialog, so the user must choose Close or Connect.
		dialogDisconnect.setCanceledOnTouchOutside(false);
		dialogDisconnect.show();
	}

	/**
	 * 显示自动时间关机弹出框
	 */
	private void showShutdownTime() {
		final Dialog dialogShutdownTime = new Dialog(this, R.style.dialog_warn);
		LayoutInflater inflaterDl = LayoutInflater.from(this);
		View dialogView = inflaterDl.inflate(R.layout.dialog_shutdown_time,
				null);
		dialogShutdownTime.setContentView(dialogView);

		mShutdownTime10 = (ImageView) dialogShutdownTime
				.findViewById(R.id.shutdown_time_10);
		mShutdownTime30 = (ImageView) dialogShutdownTime
				.findViewById(R.id.shutdown_time_30);
		mShutdownTime60 = (ImageView) dialogShutdownTime
				.findViewById(R.id.shutdown_time_60);
		mShutdownTime90 = (ImageView) dialogShutdownTime
				.findViewById(R.id.shutdown_time_90);
		mShutdownTime120 = (ImageView) dialogShutdownTime
				.findViewById(R.id.shutdown_time_120);

		// Falls back to "10" when nothing is stored; only an exact match of one of the five
		// strings highlights an icon.
		String timeSave = preferences.getString("time_value", "10");
		if (timeSave.equals("10")) {
			mShutdownTime10.setSelected(true);
		} else if (timeSave.equals("30")) {
			mShutdownTime30.setSelected(true);
		} else if (timeSave.equals("60")) {
			mShutdownTime60.setSelected(true);
		} else if (timeSave.equals("90")) {
			mShutdownTime90.setSelected(true);
		} else if (timeSave.equals("120")) {
			mShutdownTime120.setSelected(true);
		}
		// OK without a click sends the stored choice, in the current protocol.
		selectTime = Math.max(0, Arrays.asList("10", "30", "60", "90", "120").indexOf(timeSave));
		timeSend = orders[selectTime];
		// Each option listener highlights only its own icon and sets the index and command. The
		// index must stay within 0..4 to match both orders and the minute list used on OK.
		mShutdownTime10.setOnClickListener(new OnClickListener() {// 10分钟
					public void onClick(View v) {
						clickTime = true;
						mShutdownTime10.setSelected(true);
						mShutdownTime30.setSelected(false);
						mShutdownTime60.setSelected(false);
						mShutdownTime90.setSelected(false);
						mShutdownTime120.setSelected(false);
						selectTime = 0;
						timeSend = orders[selectTime];
					}
				});

		mShutdownTime30.setOnClickListener(new OnClickListener() {// 30分钟
					public void onClick(View v) {
						clickTime = true;
						mShutdownTime10.setSelected(false);
						mShutdownTime30.setSelected(true);
						mShutdownTime60.setSelected(false);
						mShutdownTime90.setSelected(false);
						mShutdownTime120.setSelected(false);
						selectTime = 1;
						timeSend = orders[selectTime];
					}
				});

		mShutdownTime60.setOnClickListener(new OnClickListener() {// 60分钟
					public void onClick(View v) {
						clickTime = true;
						mShutdownTime10.setSelected(false);
						mShutdownTime30.setSelected(false);
						mShutdownTime60.setSelected(true);
						mShutdownTime90.setSelected(false);
						mShutdownTime120.setSelected(false);
						selectTime = 2;
						timeSend = orders[selectTime];
					}
				});

		mShutdownTime90.setOnClickListener(new OnClickListener() {// 90分钟
					public void onClick(View v) {
						clickTime = true;
						mShutdownTime10.setSelected(false);
						mShutdownTime30.setSelected(false);
						mShutdownTime60.setSelected(false);
						mShutdownTime90.setSelected(true);
						mShutdownTime120.setSelected(false);
						selectTime = 3;
						timeSend = orders[selectTime];
					}
				});

		mShutdownTime120.setOnClickListener(new OnClickListener() {// 120分钟
					public void onClick(View v) {
						clickTime = true;
						mShutdownTime10.setSelected(false);
						mShutdownTime30.setSelected(false);
						mShutdownTime60.setSelected(false);
						mShutdownTime90.setSelected(false);
						mShutdownTime120.setSelected(true);
						selectTime = 4;
						timeSend = orders[selectTime];
					}
				});

		dialogShutdownTime.findViewById(R.id.shutdown_time_ok)
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// clickTime is cleared here and on cancel, so later device time reports can
						// update the stored value again.
						LFBluetootService.getInstent().sendHexString(timeSend);
						clickTime = false;
						// Converts the index back to minutes, for example index 2 becomes "60", so
						// the next opening highlights the same icon.
						editor.putString("time_value", new String[] { "10", "30", "60", "90", "120" }[selectTime]);
						editor.commit();
						dialogShutdownTime.dismiss();
					}
				});

		dialogShutdownTime.findViewById(R.id.shutdown_time_cancel)
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// timeSend may already hold a tapped option, but the next opening
						// recomputes it from the stored value.
						clickTime = false;
						dialogShutdownTime.dismiss();
					}
				});

		dialogShutdownTime.setCanceledOnTouchOutside(false);
		dialogShutdownTime.show();

	}

	/**
	 * 修改车辆名称弹出框
	 */
	private void showDialogRename() {
		// 创建一个窗口
		final Dialog dialog = new Dialog(this, R.style.dialog_warn);
		LayoutInflater inflater = LayoutInflater.from(this);
		View dialogView = inflater.inflate(R.layout.dialog_rename, null);
		dialog.setContentView(dialogView);
		mNewName = (EditText) dialog.findViewById(R.id.bluetooth_new_name);
		dialog.findViewById(R.id.change_name_ok).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Input made only of whitespace is rejected, but a name that passes is
						// sent untrimmed, as plain text after the "SN+" prefix.
						String newName = mNewName.getText().toString();
						if (newName.trim().isEmpty()) {
							// 弹出提示
							Toast.makeText(SettingActivity.this, getText(R.string.empty_name),
									Toast.LENGTH_SHORT).show();
						} else {
							// The success toast follows right after the send and does not wait for
							// any reply.
							LFBluetootService.getInstent().sendString("SN+"
									+ newName);
							// 弹出提示
							Toast.makeText(SettingActivity.this, getText(R.string.bluetooth_rename_success),
									Toast.LENGTH_SHORT).show();
						}
						// Runs in both branches, so an empty name also closes the dialog.
						dialog.dismiss();
					}
				});
		dialog.findViewById(R.id.change_name_cancel).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * Left empty: values are acted on only when the finger is released, so dragging sends nothing.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {

	}

	@Override
	public void onStartTrackingTouch(SeekBar arg0) {

	}

	/**
	 * Handles release for all three bars. It reads the bar position, picks the command for that
	 * index from the current protocol's array, and then sends it after 180 ms if connected and not
	 * riding. Otherwise it only warns.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar arg0) {
		switch (arg0.getId()) {
		case R.id.seekBar_max:
			// True only when a send will follow. It stops the receiver from moving the bars back
			// until the Runnable clears it, and it stays false when riding or disconnected.
			isChange = isConnect && !isRiding;// 改变
			progressMax = ((SeekBar) findViewById(R.id.seekBar_max))
					.getProgress();
			if (mUnit.equals("MPH")) {
				if (isFeiShen) {
					maxSpeedOrders = new String[] { "FD060606FBDF", "FD060609F4DF",
							"FD06060AF7DF", "FD06060CF1DF", "FD06060EF3DF",
							"FD06060FF2DF", "FD060611ECDF", "FD060612EFDF",
							"FD060614E9DF" };
				} else {
					maxSpeedOrders = new String[] { "AA6F0608BB", "AA6F0908BB",
							"AA6F0A08BB", "AA6F0C08BB", "AA6F0E07BB",
							"AA6F0F06BB", "AA6F1108BB", "AA6F1208BB",
							"AA6F1408BB" };
				}
			} else {
				if (isFeiShen) {
					maxSpeedOrders = new String[] { "FD060606FBDF", "FD060607FADF",
							"FD060608F5DF", "FD060609F4DF", "FD06060AF7DF",
							"FD06060BF6DF", "FD06060CF1DF", "FD06060DF0DF",
							"FD06060EF3DF", "FD06060FF2DF", "FD060610EDDF",
							"FD060611ECDF", "FD060612EFDF", "FD060613EEDF",
							"FD060614E9DF" };
				} else {
					maxSpeedOrders = new String[] { "AA6F0608BB", "AA6F0707BB",
							"AA6F0809BB", "AA6F0908BB", "AA6F0A08BB",
							"AA6F0B07BB", "AA6F0C08BB", "AA6F0D07BB",
							"AA6F0E07BB", "AA6F0F06BB", "AA6F1009BB",
							"AA6F1108BB", "AA6F1208BB", "AA6F1307BB",
							"AA6F1408BB" };
				}

			}
			// Looked up before the connection check, so an index beyond the array length would
			// throw even when nothing is sent.
			progressValue = maxSpeedOrders[progressMax];
			progress = progressMax;
			seekBarStyle = "01";
			// 处理业务
			if (isConnect) {
				if (isRiding) {
					Toast.makeText(this, getText(R.string.settings_riding), Toast.LENGTH_SHORT).show();
				} else {
					if (mUnit.equals("MPH")) {
						// Turns the index into the displayed speed: in MPH progress 3 shows 7, in
						// KMH progress 3 shows 9.
						progress = progress + 4;
					} else {
						progress = progress + 6;
					}
					Log.i("progressValue==", progressValue);
					// 弹出提示
					Toast.makeText(this,
                            getText(R.string.seekbar_highest_speed) + " " + progress + " " + getText(R.string.seekbar_set_succeed),
							Toast.LENGTH_SHORT).show();

					// The toast appears before the send. After the delay the command goes out and
					// isChange is cleared, so device reports can move the bars again.
					mTimerHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							LFBluetootService.getInstent().sendHexString(progressValue);
							isChange = false;
						}
					}, 180);

				}
			} else {
				// When disconnected the bar snaps back to 0 and no command is sent. When riding
				// the bar keeps the user's position until the next device report.
				seekBar_max.setProgress(0);
				// 弹出提示
				Toast.makeText(this, getText(R.string.settings_no_connect), Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.seekBar_power:
			isChange = isConnect && !isRiding;// 改变
			progressPower = ((SeekBar) findViewById(R.id.seekBar_power))
					.getProgress();
			if (isFeiShen) {
				powerOrders = new String[] { "FD080600F3DF", "FD080601F2DF",
						"FD080602F1DF", "FD080603F0DF", "FD080604F7DF",
						"FD080605F6DF", "FD080606F5DF" };
			} else {
				powerOrders = new String[] { "AA5F000ABB", "AA5F0109BB",
						"AA5F0209BB", "AA5F0308BB", "AA5F0409BB", "AA5F0508BB",
						"AA5F0608BB" };
			}
			progressValue = powerOrders[progressPower];
			progress = progressPower;
			// Power values are shown as the raw index, with no offset.
			seekBarStyle = "03";
			// 处理业务
			if (isConnect) {
				if (isRiding) {
					Toast.makeText(this, getText(R.string.settings_riding), Toast.LENGTH_SHORT).show();
				} else {
					Log.i("progressValue==", progressValue);
					// The toast order does not matter here because the send itself is delayed.
					mTimerHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							LFBluetootService.getInstent().sendHexString(progressValue);
							isChange = false;
						}
					}, 180);
					// 弹出提示
					Toast.makeText(this, getText(R.string.seekbar_force) + " " + progress + " " + getText(R.string.seekbar_set_succeed),
							Toast.LENGTH_SHORT).show();
				}
			} else {
				seekBar_power.setProgress(0);
				// 弹出提示
				Toast.makeText(this, getText(R.string.settings_no_connect), Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.seekBar_sensitivity:
			isChange = isConnect && !isRiding;// 改变
			progressSensitivity = ((SeekBar) findViewById(R.id.seekBar_sensitivity))
					.getProgress();
			if (isFeiShen) {
				sensitivityOrders = new String[] { "FD070600FCDF", "FD070601FDDF",
						"FD070602FEDF", "FD070603FFDF", "FD070604F8DF",
						"FD070605F9DF", "FD070606FADF", "FD070607FBDF",
						"FD070608F4DF", "FD070609F5DF", "FD07060AF6DF" };
			} else {
				sensitivityOrders = new String[] { "AA7F0009BB", "AA7F0108BB",
						"AA7F0208BB", "AA7F0307BB", "AA7F0408BB", "AA7F0507BB",
						"AA7F0607BB", "AA7F0706BB", "AA7F0808BB", "AA7F0907BB",
						"AA7F0A07BB" };
			}
			// The sensitivity index is used as is, so the array must have at least bar-max + 1
			// entries.
			progressValue = sensitivityOrders[progressSensitivity];
			progress = progressSensitivity;
			seekBarStyle = "02";
			// 处理业务
			if (isConnect) {
				if (isRiding) {
					Toast.makeText(this, getText(R.string.settings_riding), Toast.LENGTH_SHORT).show();
				} else {
					Log.i("progressValue==", progressValue);
					mTimerHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							LFBluetootService.getInstent().sendHexString(progressValue);
							isChange = false;
						}
					}, 180);
					// 弹出提示
					Toast.makeText(this, getText(R.string.seekbar_sensivity) + " " + progress + " " + getText(R.string.seekbar_set_succeed),
							Toast.LENGTH_SHORT).show();
				}
			} else {
				seekBar_sensitivity.setProgress(0);
				// 弹出提示
				Toast.makeText(this, getText(R.string.settings_no_connect), Toast.LENGTH_SHORT).show();
			}
			break;
		}

	}

	/**
	 * 显示重新设置速度的提示框
	 */
	private void showDialogValue(String seekBarStyle, final String progressValue, final int progress) {
		// 创建一个窗口
		final Dialog dialog = new Dialog(this, R.style.dialog_warn);
		LayoutInflater inflater = LayoutInflater.from(this);
		View dialogView = inflater.inflate(R.layout.dialog_confirm, null);
		dialog.setContentView(dialogView);

		// Shows the same offsets used after a release: "01" adds 4 mph or 6 km/h, and any code
		// other than "01" or "02" is labelled as power.
		if (seekBarStyle.equals("01")) {
			if (mUnit.equals("MPH")) {
				((TextView) dialog.findViewById(R.id.tv_info_text))
						.setText(getText(R.string.seekbar_highest_speed));
				((TextView) dialog.findViewById(R.id.tv_info_value)).setText(
						progress + 4 + " mph");
			} else {
				((TextView) dialog.findViewById(R.id.tv_info_text))
						.setText(getText(R.string.seekbar_highest_speed));
				((TextView) dialog.findViewById(R.id.tv_info_value)).setText(
						progress + 6 + " km/h");
			}
		} else if (seekBarStyle.equals("02")) {
			((TextView) dialog.findViewById(R.id.tv_info_text))
					.setText(getText(R.string.seekbar_sensivity));
			((TextView) dialog.findViewById(R.id.tv_info_value))
					.setText(progress + "");
		} else {
			((TextView) dialog.findViewById(R.id.tv_info_text))
					.setText(getText(R.string.seekbar_force));
			((TextView) dialog.findViewById(R.id.tv_info_value))
					.setText(progress + "");
		}

		dialog.findViewById(R.id.dialog_ok).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Both buttons clear isChange so device reports resume; only OK sends the
						// command.
						isChange = false;
						LFBluetootService.getInstent().sendHexString(progressValue);
						dialog.dismiss();
					}
				});
		dialog.findViewById(R.id.dialog_cancel).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						isChange = false;
						dialog.dismiss();
					}
				});

		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	// 通过方法广播传递数据
	@SuppressLint("NewApi")
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Bond state changes are only logged.
			if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {// 绑定状态的改变
				final int state = intent.getIntExtra(
						BluetoothDevice.EXTRA_BOND_STATE, -1);
				switch (state) {
				case BluetoothDevice.BOND_NONE:
					if (D)
						Log.e(TAG, "BluetoothDevice not bonded");

					break;
				case BluetoothDevice.BOND_BONDING:
					if (D)
						Log.e(TAG, "BluetoothDevice bonding");

					break;
				case BluetoothDevice.BOND_BONDED:
					if (D)
						Log.e(TAG, "BluetoothDevice bonded");

					break;
				}
			} else if ("EverCross.ACTION_GATT_CONNECTED".equals(action)) {// 连接建立
				if (D)
					Log.d(TAG, "EverCross.ACTION_GATT_CONNECTED");

			} else if ("EverCross.ACTION_GATT_DISCONNECTED".equals(action)) {// 连接断开
				if (D)
					Log.d(TAG, "EverCross.ACTION_GATT_DISCONNECTED");

				// Stored so that this or any other screen shows the disconnect dialog on its next
				// resume.
				isConnect = false;
				editor.putBoolean("isConnect", isConnect);
				editor.commit();

			} else if ("EverCross.ACTION_GATT_SERVICES_DISCOVERED"
					.equals(action)) {// 发现服务
				if (D)
					Log.d(TAG, "EverCross.ACTION_GATT_SERVICES_DISCOVERED");

			} else if ("EverCross.ACTION_DATA_AVAILABLE".equals(action)) {// 有数据返回

				if (D)
					Log.d(TAG, "EverCross.ACTION_DATA_AVAILABLE");
				
				// The first data broadcast also triggers a one-time "GETDEVID" text request.
				if(isSend){
					isSend = false;
					LFBluetootService.getInstent().sendString("GETDEVID");
				}
				// 修改connect状态值
				isConnect = true;
				editor.putBoolean("isConnect", isConnect);
				editor.commit();

				if (D)
					Log.d(TAG, "EverCross.ACTION_DATA_AVAILABLE");
				Log.d("LFBluetootService.DATA=", "EverCross.ACTION_DATA_AVAILABLE");
				byte[] rawValue = intent.getByteArrayExtra("EverCross.EXTRA_DATA");
				Log.d("LFBluetooth_rawValue=", String.valueOf(rawValue));

				// Decoded with the platform default charset and compared whole against a fixed
				// identification string. A match switches this instance to the AA/BB protocol
				// until onResume reloads the flag.
				String code_ok = new String(rawValue);
				Log.i("code_ok==", code_ok);
				if (code_ok.equals("imoogoo-never01")) {
					isFeiShen = false;
				}

				if (isFeiShen) {
					// FeiShen frames are exactly 10 bytes, starting with 253 (0xFD) and ending
					// with 223 (0xDF), the same framing as the outgoing FD...DF commands. Byte 1
					// is the command and bytes 3 to 6 carry the values.
					if (rawValue.length == 10
							&& (rawValue[0] & 0xff) == 253
							&& (rawValue[9] & 0xff) == 223) {
						int command, valueH, valueL, valueM, shutdownTime;// 10进制值
						command = rawValue[1] & 0xff;
						valueH = rawValue[3] & 0xff;
						valueL = rawValue[4] & 0xff;
						valueM = rawValue[5] & 0xff;
						shutdownTime = rawValue[6] & 0xff;

						switch (command) {
						case 0xa2:// 骑行状态
							// Byte 3 equal to 3 means riding; any other value clears the flag.
							if (valueH == 3) {
								isRiding = true;
							} else {
								isRiding = false;
							}
							break;
						case 0xa3:
							if(!isChange){// 未修改时执行
								Log.i("valueHvalueH==", valueH+" valueL=="+valueL+" valueM=="+valueM);
								if (mUnit.equals("MPH")) {
									// In MPH the reported value is scaled by unit before removing
									// the label offset. For example, valueH = 16 gives 16 *
									// 0.6213712 = 9.94, minus 4 = 5.94, truncated to progress 5,
									// shown as 9. In KMH, 16 - 6 gives progress 10, shown as 16.
									seekBar_max.setProgress((int) (valueH*unit-4));
								} else {
									// A result below zero, for example valueH 4 giving -2, is
									// clamped to 0 by setProgress.
									seekBar_max.setProgress(valueH - 6);
								}
								// Power and sensitivity bytes are used directly as bar positions.
								seekBar_power.setProgress(valueL);
								seekBar_sensitivity.setProgress(valueM);
							}
							if(!clickTime){
								// Rounds up to the next offered option: 0 becomes 10, 45 becomes
								// 60 and 200 becomes 120.
								if (shutdownTime <= 10) {
									shutdownTime = 10;
								} else if (shutdownTime > 10 && shutdownTime <= 30) {
									shutdownTime = 30;
								} else if (shutdownTime > 30 && shutdownTime <= 60) {
									shutdownTime = 60;
								} else if (shutdownTime > 60 && shutdownTime <= 90) {
									shutdownTime = 90;
								} else {
									shutdownTime = 120;
								}
								editor.putString("time_value", shutdownTime + "");
								editor.commit();								
							}
							break;
						}
					}
				} else {
					// The other protocol uses 6-byte frames from 0xAA to 0xBB, with the command in
					// byte 1 and values in bytes 2 and 3.
					if (rawValue.length == 6 && (rawValue[0] & 0xff) == 0xaa
							&& (rawValue[5] & 0xff) == 0xbb) {
						int command, valueH, valueL;// 10进制值
						command = rawValue[1] & 0xff;
						valueH = rawValue[2] & 0xff;
						valueL = rawValue[3] & 0xff;

						String valueHx = Integer.toHexString(valueH);
						// Pads to two hex digits so the substring calls below always have both
						// positions: byte 5 becomes "05", not "5".
						if (valueHx.length() < 2) {
							valueHx = "0" + valueHx;
						}
						String valueLx = Integer.toHexString(valueL);
						if (valueLx.length() < 2) {
							valueLx = "0" + valueLx;
						}
						Log.d("value1=", android.R.attr.value + "");
						switch (command) {
						case 0xf6:
							// In an 0xF6 frame, byte 2's low nibble is power, byte 3's high nibble
							// is sensitivity, and byte 3's low nibble feeds max speed. For
							// example, bytes 0x05 and 0x3A give power 5, sensitivity 3 and maxSpeed 10.
							String powerDigit = valueHx.substring(1, 2);
							String sensitivityDigit = valueLx.substring(0, 1);
							String maxSpeedDigit = valueLx.substring(1, 2);

							int power = Integer.parseInt(powerDigit, 16);
							int sensitivity = Integer.parseInt(sensitivityDigit, 16);
							int maxSpeed = Integer.parseInt(maxSpeedDigit, 16);
							Log.i("ib==", power + " ic==" + sensitivity + " id==" + maxSpeed + "");
							// The max-speed nibble is scaled by unit and then shifted down by one
							// for the bar. With maxSpeed = 10, KMH gives progress 9 and MPH gives (int)
							// 6.21 = 6, then progress 5.
							int maxProgress = (int) (maxSpeed * unit);
							Log.i("maxProgress==", maxProgress + "");

							if (!isChange) {
								// maxSpeed 0 would give -1, which setProgress clamps to the bar's
								// minimum.
								seekBar_max.setProgress(maxProgress - 1);
								seekBar_power.setProgress(power);
								seekBar_sensitivity.setProgress(sensitivity);
							}

							break;
						case 0xf7:// 骑行状态
							// Uses the low nibble of byte 3: 0x13 gives "3", which means riding.
							String riding = valueLx.substring(1, 2);
							Log.i("riding==", riding);
							if (riding.equals("3")) {
								isRiding = true;
							} else {
								isRiding = false;
							}
							break;
						case 0xfa:// 自动关机时间
							if (!clickTime) {
								// Applies the same rounding up to an offered option as the FeiShen
								// path, this time on byte 2.
								if (valueH <= 10) {
									valueH = 10;
								} else if (valueH > 10 && valueH <= 30) {
									valueH = 30;
								} else if (valueH > 30 && valueH <= 60) {
									valueH = 60;
								} else if (valueH > 60 && valueH <= 90) {
									valueH = 90;
								} else {
									valueH = 120;
								}
								editor.putString("time_value", valueH + "");
								editor.commit();
							}

							break;
						}
					}
				}

			}
		}
	};
}
