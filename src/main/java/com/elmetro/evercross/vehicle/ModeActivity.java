/*
 * Lets the user pick one of three riding modes and keeps that choice in step with a Bluetooth
 * vehicle. A click shows the mode's image through mHandler, stores select_mode in the shared
 * preferences and sends three command strings through LFBluetootService. A receiver, registered in
 * onCreate and removed in onDestroy, parses mode replies and updates the same image and
 * preference. The isFeiShen flag, read in onResume, picks which of two frame formats is sent and
 * parsed.
 */
package com.elmetro.evercross.vehicle;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetro.evercross.R;
import com.elmetro.evercross.bluetoothcore.LFBluetootService;
import com.elmetro.evercross.utils.MyApplication;

public class ModeActivity extends Activity implements View.OnClickListener {
	
	/**
	 * Messages 1, 2 and 3 map to the beginner, normal and advanced images; any other value leaves
	 * the image unchanged. The handler uses the looper of the thread that builds the activity, so
	 * clicks and the receiver update the image there.
	 */
	private Handler mHandler = new Handler()
	{
		public void handleMessage(final Message msg) {
	        super.handleMessage(msg);
	        switch(msg.what)
	        {
	            case 1:
					modeSelece.setImageResource(R.mipmap.mode_beginner);
	            	break;
	            case 2:
	        		modeSelece.setImageResource(R.mipmap.mode_nor);
	            	break;
	            case 3:
					modeSelece.setImageResource(R.mipmap.mode_adv);
	            	break;
	        }
		}
	};
	/**
	 * Created in initEvent; it posts the delayed second and third command writes after a mode
	 * click.
	 */
	private Handler mTimerHandler;
	private ImageView modeSelece;
	private int selectMode;
	private SharedPreferences.Editor editor;
	private boolean isConnect;//connect
	/**
	 * Starts true, but onResume replaces it with the stored isFeiShen value (false when absent),
	 * so clicks and parsing use the stored value once the screen is shown.
	 */
	private boolean isFeiShen=true;
	private boolean isSend=true;
	private boolean isBeginner;
	private boolean isNormal;
	private boolean isAdvanced;
	private SharedPreferences preferences;
	private static final boolean D = true;
	private static final String TAG="ModeActivity";

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mode);
        // The filter joins the system bond-state broadcast with the four EverCross GATT actions,
        // which the receiver tells apart by their action strings.
        IntentFilter filter=new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		filter.addAction("EverCross.ACTION_GATT_CONNECTED");
		filter.addAction("EverCross.ACTION_GATT_DISCONNECTED");
		filter.addAction("EverCross.ACTION_GATT_SERVICES_DISCOVERED");
		filter.addAction("EverCross.ACTION_DATA_AVAILABLE");
		// Registered before initEvent assigns editor, but onReceive is delivered on the main
		// thread, so it cannot run until onCreate has returned and editor is set.
		registerReceiver(mReceiver,filter);
        initView();
        initEvent();

    }

	private void initView() {
		((TextView) findViewById(R.id.top_title)).setText(getText(R.string.mode_title));
		modeSelece = (ImageView) findViewById(R.id.mode_select);
	}

	
	private void initEvent() {
		findViewById(R.id.top_back).setOnClickListener(this);
		findViewById(R.id.mode_normal).setOnClickListener(this);
		findViewById(R.id.mode_beginner).setOnClickListener(this);
		findViewById(R.id.mode_advanced).setOnClickListener(this);
		

		mTimerHandler=new Handler();

        preferences =MyApplication.preferences;
		// Clicks and the receiver share this one editor, and each change is followed by commit,
		// which writes synchronously.
		editor =preferences.edit();


	}


	@Override
	protected void onResume() {
		super.onResume();
		isConnect =preferences.getBoolean("isConnect", false);
		isFeiShen=preferences.getBoolean("isFeiShen", false);
		// The stored select_mode (default 1) is shown only when the receiver last stored a
		// connected state; otherwise the beginner image is shown whatever was stored.
		if (isConnect){
			selectMode=preferences.getInt("select_mode", 1);
			mHandler.sendEmptyMessage(selectMode);
		}else {
			mHandler.sendEmptyMessage(1);
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
	}

    /**
     * Broadcast
     */
    @SuppressLint("NewApi")
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Bond-state changes are only logged; a missing EXTRA_BOND_STATE gives -1, which
			// matches no case.
			if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
				final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
				switch (state) {
				case BluetoothDevice.BOND_BONDING:
					if(D)Log.e(TAG, "BluetoothDevice bonding");
					break;
				case BluetoothDevice.BOND_BONDED:
					if(D)Log.e(TAG, "BluetoothDevice bonded");
					break;
				case BluetoothDevice.BOND_NONE:
					if(D)Log.e(TAG, "BluetoothDevice not bonded");
					break;
				}
			} else if ("EverCross.ACTION_GATT_CONNECTED".equals(action)) {
				if(D)Log.d(TAG, "EverCross.ACTION_GATT_CONNECTED");
			} else if ("EverCross.ACTION_GATT_DISCONNECTED".equals(action)) {
				if(D)Log.d(TAG, "EverCross.ACTION_GATT_DISCONNECTED");
                isConnect =false;
                editor.putBoolean("isConnect", isConnect);
                editor.commit();
			} else if ("EverCross.ACTION_GATT_SERVICES_DISCOVERED"
					.equals(action)) {
                // Services discovered stores false as well; only ACTION_DATA_AVAILABLE stores
                // true.
                isConnect =false;
                editor.putBoolean("isConnect", isConnect);
                editor.commit();
				if(D)Log.d(TAG, "EverCross.ACTION_GATT_SERVICES_DISCOVERED");
			} else if("EverCross.ACTION_DATA_AVAILABLE".equals(action)){
                // Any data broadcast marks the link as connected, whether or not its frame passes
                // the checks below.
                isConnect =true;
                editor.putBoolean("isConnect", isConnect);
                editor.commit();
				if(D)Log.d(TAG, "EverCross.ACTION_DATA_AVAILABLE");
				if(D)Log.d(TAG, "EverCross.ACTION_DATA_AVAILABLE");
				Log.d("LFBluetootService.DATA=",
                        "EverCross.ACTION_DATA_AVAILABLE");
				byte[] rawValue=intent.getByteArrayExtra("EverCross.EXTRA_DATA");
				Log.d("LFBluetooth_rawValue=", rawValue+"");
				if (isFeiShen){
					// frame: 0xFD ... 0xDF, 10 bytes
					if (rawValue.length==10&&(0xFF & rawValue[0])==0xFD&&(0xFF & rawValue[9])==0xDF) {
						int command=rawValue[1] & 0xFF; //command
						int valueH=rawValue[3] & 0xFF;
						int valueL=rawValue[4] & 0xFF;
						int extraA=rawValue[5] & 0xFF;
						int extraB=rawValue[6] & 0xFF;
						switch (command){
							/***read data  ***/
							case 0xA3: //mode(0x01-beginner 0x04-common 0x06-advanced)
								// Only the low value byte chooses the mode: 0x01 gives 1, 0x04
								// gives 2 and 0x06 gives 3. Other values, and commands other than
								// 0xA3, change nothing.
								if (valueL==0x01){
									mHandler.sendEmptyMessage(1);
									editor.putInt("select_mode", 1);
									editor.commit();
								}else if (valueL==0x04){
									mHandler.sendEmptyMessage(2);
									editor.putInt("select_mode", 2);
									editor.commit();
								}else if (valueL==0x06){
									mHandler.sendEmptyMessage(3);
									editor.putInt("select_mode", 3);
									editor.commit();
								}
								break;
						}
					}
				}else {
					// frame: 0xAA ... 0xBB, 6 bytes
					if (rawValue.length==6&&(0xFF & rawValue[0])==0xAA&&(0xFF & rawValue[5])==0xBB) {
						isConnect = true;
						int command=rawValue[1] & 0xFF; //command
						int valueA=rawValue[2] & 0xFF;
						int valueB=rawValue[3] & 0xFF;
						byte[] right={rawValue[2],rawValue[3]};
						// Bytes 2 and 3 are joined big-endian, so 0x01 and 0x23 give 0x0123 = 291;
						// the result is only logged.
						int resultValue=((right[0] & 0xFF)<<8)+(right[1] & 0xFF);
						Log.d("value=",resultValue+"");
						// Padding to two hex digits lets the substrings below pick single nibbles:
						// valueA 0x05 becomes "5", then "05".
						String resultValueAi =Integer.toHexString(valueA);
						if (resultValueAi.length() < 2)
							resultValueAi="0"+resultValueAi;
						Log.d("resultValueAi==",resultValueAi);
						String resultValueBi=Integer.toHexString(valueB);
						if (resultValueBi.length() <2)
							resultValueBi="0"+resultValueBi;
						Log.d("resultValueBi==",resultValueBi);
						switch (command){
							/***read data  ***/
							case 0xF6: //mode
								// tilt is the low nibble of valueA, steering the high nibble of
								// valueB and maxSpeed its low nibble. Only tilt chooses the mode:
								// valueA 0x34 gives "34", tilt 4, mode 2. Tilt values 1, 4 and 6
								// map to modes 1, 2 and 3; any other value changes nothing.
								String tiltDigit=resultValueAi.substring(1,2);
								String steeringDigit=resultValueBi.substring(0,1);
								String maxSpeedDigit=resultValueBi.substring(1,2);
								int tilt= Integer.parseInt(tiltDigit,16);
								int steering= Integer.parseInt(steeringDigit,16);
								int maxSpeed= Integer.parseInt(maxSpeedDigit,16);
								Log.i("mode_value==","  ib=="+tilt+"  ic=="+steering+"  id=="+maxSpeed);
								if (tilt==1){
									mHandler.sendEmptyMessage(1);
									editor.putInt("select_mode", 1);
									editor.commit();
								}else if (tilt==4){
									mHandler.sendEmptyMessage(2);
									editor.putInt("select_mode", 2);
									editor.commit();
								}else if (tilt==6){
									mHandler.sendEmptyMessage(3);
									editor.putInt("select_mode", 3);
									editor.commit();
								}
								break;
						}
					}
				}
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()){
		case R.id.top_back: //back
			finish();
			break;
		// Each mode click updates the image and the stored select_mode at once, without waiting
		// for a reply from the vehicle.
		case R.id.mode_beginner: //beginner
			mHandler.sendEmptyMessage(1);
			editor.putInt("select_mode", 1);
			editor.commit();
			if (isFeiShen) { //feishen
				// Each click sends three strings: one now, one after 180 ms and one after 360 ms.
				// They are posted on mTimerHandler, so they leave in that order on the main thread
				// rather than back to back. The FD…DF or AA…BB framing follows isFeiShen, the same
				// flag that chooses which format the receiver parses.
				LFBluetootService.getInstent().sendHexString("FD080601F2DF");
				mTimerHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						LFBluetootService.getInstent().sendHexString("FD060608F5DF");
					}
				},180);
				mTimerHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						LFBluetootService.getInstent().sendHexString("FD070603FFDF");
					}
				},360);
			} else {
				LFBluetootService.getInstent().sendHexString("AA5F0109BB");
				mTimerHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						LFBluetootService.getInstent().sendHexString("AA6F0809BB");
					}
				},180);
				mTimerHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						 LFBluetootService.getInstent().sendHexString("AA7F0307BB");
					 }
				 },360);
			}
			break;
		case R.id.mode_normal://normal
			 mHandler.sendEmptyMessage(2);
			 editor.putInt("select_mode", 2);
			 editor.commit();
			 if (isFeiShen){
				 LFBluetootService.getInstent().sendHexString("FD080604F7DF");
				 mTimerHandler.postDelayed(new Runnable() {
					 @Override
					 public void run() {
						 LFBluetootService.getInstent().sendHexString("FD06060AF7DF");
					 }
				 },180);
				 mTimerHandler.postDelayed(new Runnable() {
					 @Override
					 public void run() {
						 LFBluetootService.getInstent().sendHexString("FD070603FFDF");
					 }
				 },360);
			 }else {
				 LFBluetootService.getInstent().sendHexString("AA5F0409BB");
				 mTimerHandler.postDelayed(new Runnable() {
					 @Override
					 public void run() {
						 LFBluetootService.getInstent().sendHexString("AA6F0A08BB");
					 }
				 },180);
				 mTimerHandler.postDelayed(new Runnable() {
					 @Override
					 public void run() {
						 LFBluetootService.getInstent().sendHexString("AA7F0307BB");
					 }
				 },360);
			 }
			break;
		case R.id.mode_advanced://advanced
			mHandler.sendEmptyMessage(3);
			editor.putInt("select_mode", 3);
			editor.commit();
			if (isFeiShen){
					LFBluetootService.getInstent().sendHexString("FD080606F5DF");
					mTimerHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							LFBluetootService.getInstent().sendHexString("FD06060FF2DF");
						}
					},180);
					mTimerHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							LFBluetootService.getInstent().sendHexString("FD07060AF6DF");
						}
					},360);
			}else {
				LFBluetootService.getInstent().sendHexString("AA5F0608BB");
				mTimerHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						LFBluetootService.getInstent().sendHexString("AA6F0F06BB");
					}
				},180);
				mTimerHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						 LFBluetootService.getInstent().sendHexString("AA7F0A07BB");
					  }
				 },360);
			}

			break;
		}
	}
}
