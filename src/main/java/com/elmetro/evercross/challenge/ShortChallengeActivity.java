/*
 * Runs a short challenge screen: either a 30-second run scored by distance or a 100 m run scored
 * by time. Speed frames arrive as broadcasts, and mReceiver decodes them into currentSpeed.
 * Pressing start launches a Timer that posts message 10 every 10 ms to mHandler. On the main
 * thread, each message advances the time, adds speed to distance and refreshes the views. When the
 * target is reached, it stops the timer and posts the score with Volley. onResume loads the style,
 * unit and frame format from preferences, and the handler and click logic read these later, so it
 * must run before a start.
 */
package com.elmetro.evercross.challenge;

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
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.elmetro.evercross.R;
import com.elmetro.evercross.utils.MyApplication;
import com.elmetro.evercross.utils.SystemUtility;
import com.elmetro.evercross.utils.VolleySingleton;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 短距离挑战,计时和里程
 */

public class ShortChallengeActivity extends Activity implements View.OnClickListener {
    /**
     * Debug switch; every log in the receiver is guarded by it.
     */
    private static final boolean D = true;
    private static String TAG = "ShortChallengeActivity";
    /**
     * Selects the frame layout the receiver parses: true expects 10-byte frames, false 6-byte
     * frames; loaded in onResume.
     */
    private boolean isFeiShen = false;
    /**
     * True while the button offers start; a press begins a run only in this state, and reaching
     * the target or confirming the reset dialog sets it back.
     */
    private boolean isStart = true;
    private boolean isConnect = false;
    /**
     * Set from start until an upload callback answers or the run is reset; while set, the back and
     * ranking buttons do nothing or refuse.
     */
    private boolean isChallenge = false;

    private TextView mTitle;
    private TextView mCircleDistanceTv;
    private TextView mBoxTimeTv;
    private TextView mCircleTimeTv;
    private TextView mBoxDistanceTv;//中间Tv，方形的
    private TextView mBtnTv;

    /**
     * Advanced by 0.01 per tick, so it counts ticks rather than reading the clock; 3000 ticks read
     * 30.0.
     */
    private double current_time = 0;//当前计算的秒数
    private double timeValue = 0;//stop 时的秒数
    /**
     * Accumulated without unit scaling; only the displayed text multiplies by unitFactor, while
     * the 100 target and the uploaded score use this raw value.
     */
    private double distance = 0;//距离
    /**
     * Only used as TIME / 100000 = 0.01 seconds per tick; changing it changes the step but not the
     * 10 ms timer period.
     */
    private int TIME = 1000;
    private String myTime;
    private String myDistance;
    private String mUnit;
    /**
     * 1 for metres, or 1 / 0.0254 ≈ 39.37 for MPH, turning metres into inches for display.
     */
    private double unitFactor;//单位因子
    /**
     * Written by the receiver and read on every tick, both on the main thread. It keeps its last
     * value between frames, so distance grows at that speed until a new frame arrives.
     */
    private double currentSpeed;//当前速度
    private String challengeStyle;
    private String challengeType;
    private String token;
    private String cId;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    private long timeStart;//开始计时的时间戳
    private int valueL;
    /**
     * Built per upload and returned by the request's getParams, so it must still hold the values
     * when Volley sends the request.
     */
    private Map<String, String> mapShort;
    private String text;
    private Timer challengeTime;//定时器
    private TimerTask challengeTimeTask;


    /**
     * Created with the no-argument constructor on the main thread, so messages sent from the Timer
     * thread are handled on the UI thread, where views may be changed.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 10:
                    // 1000 / 100000 adds 0.01 s for each 10 ms tick.
                    current_time += (double) TIME / 100000;
                    timeValue = current_time;
                    mBoxTimeTv.setText(String.format("%.1f", current_time) + "s");
                    mCircleTimeTv.setText(String.format("%.1f", current_time) + "s");
                    // Locale.US fixes the decimal point so the "30.0" comparison still matches
                    // where the device locale uses a comma; the displayed texts use the default
                    // locale.
                    myTime = String.format(Locale.US, "%.1f", current_time);

                    if (challengeStyle.equals("01")) {
                        // Rounding to one decimal makes any value from about 29.95 match, so the
                        // run stops on the first tick that rounds to 30.0 despite accumulated
                        // floating error.
                        if (myTime.equals("30.0")) {
                            mBtnTv.setText(getText(R.string.start));
                            isStart = true;
                            // Cancelling both stops further ticks, and isStart lets the next press
                            // begin a fresh run, which startTimeChallenge resets.
                            if (challengeTime != null) {
                                challengeTime.cancel();
                            }
                            if (challengeTimeTask != null) {
                                challengeTimeTask.cancel();
                            }

                            if (SystemUtility.isNetworkAvailable(ShortChallengeActivity.this)) {
                                //上传成绩
                                postChallengeResult();
                            } else {
                                Toast.makeText(ShortChallengeActivity.this, R.string.homefragment_check_network, Toast.LENGTH_SHORT).show();
                            }

                        }
                    }
                        try {
                            //速度->距离
                            distance = distance + currentSpeed / 360;
                            Log.i("ss=====", String.format("%.1f", distance));
                            // "MPH" selects inches via unitFactor, so 1.0 raw shows as 39.4in.
                            if (mUnit.equals("MPH")) {//英制单位
                                mCircleDistanceTv.setText(String.format("%.1f", distance * unitFactor) + "in");
                                mBoxDistanceTv.setText(String.format("%.1f", distance * unitFactor) + "in");
                            } else {
                                mCircleDistanceTv.setText(String.format("%.1f", distance * unitFactor) + "m");
                                mBoxDistanceTv.setText(String.format("%.1f", distance * unitFactor) + "m");
                            }

                            // Compares the unscaled distance, so the run ends at the same point
                            // whichever unit is shown.
                            if (challengeStyle.equals("02") && distance >= 100) {
                                mBtnTv.setText(getText(R.string.start));
                                isStart = true;
                                if (challengeTime != null) {
                                    challengeTime.cancel();
                                }
                                if (challengeTimeTask != null) {
                                    challengeTimeTask.cancel();
                                }

                                if (SystemUtility.isNetworkAvailable(ShortChallengeActivity.this)) {
                                    //上传成绩
                                    postChallengeResult();
                                } else {
                                    Toast.makeText(ShortChallengeActivity.this, R.string.homefragment_check_network, Toast.LENGTH_SHORT).show();
                                }

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shout_challange);
        MyApplication.addActivity(this);
        // 注册广播接收者
        final IntentFilter filter = new IntentFilter();
        // Bond and connection actions only log; only ACTION_DATA_AVAILABLE carries speed.
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction("EverCross.ACTION_GATT_CONNECTED");
        filter.addAction("EverCross.ACTION_GATT_DISCONNECTED");
        filter.addAction("EverCross.ACTION_GATT_SERVICES_DISCOVERED");
        filter.addAction("EverCross.ACTION_DATA_AVAILABLE");
        // Registered without a Handler, so onReceive runs on the main thread alongside mHandler;
        // onDestroy unregisters it.
        registerReceiver(mReceiver, filter);
        initView();
        initEvent();

    }

    /**
     * 初始化View
     */
    private void initView() {
        ImageView mTopSet = (ImageView) findViewById(R.id.top_setting);
        mTopSet.setImageResource(R.mipmap.ranking_info_logo);
        mTitle = (TextView) findViewById(R.id.top_title);
        //30s  100m
        mCircleDistanceTv = (TextView) findViewById(R.id.circle_distance_tv);
        mBoxTimeTv = (TextView) findViewById(R.id.box_time_tv);

        mCircleTimeTv = (TextView) findViewById(R.id.circle_time_tv);
        mBoxDistanceTv = (TextView) findViewById(R.id.box_distance_tv);
        mBtnTv = (TextView) findViewById(R.id.short_challenge_tv);
    }

    /**
     * 初始化Event
     */
    private void initEvent() {
        // Shared application preferences; onResume reads from them, and it always runs after
        // onCreate has set this.
        preferences = MyApplication.preferences;
        editor = preferences.edit();
        findViewById(R.id.top_back).setOnClickListener(this);
        findViewById(R.id.top_setting).setOnClickListener(this);
        findViewById(R.id.short_challenge_ll).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A style other than "01" or "02" leaves title and views untouched, while the rest of the
        // code treats anything not "01" as the distance challenge.
        challengeStyle = preferences.getString("challengeStyle", "01");
        cId = preferences.getString("cId", "");
        token = preferences.getString("token", "");
        // Style 01 shows the circle distance and box time; style 02 shows the circle time and box
        // distance instead.
        if (challengeStyle.equals("01")) {
            challengeType = "challenge time";
            mTitle.setText(getText(R.string.create_second_30));
            //distance
            mCircleDistanceTv.setVisibility(View.VISIBLE);
            //time
            mBoxTimeTv.setVisibility(View.VISIBLE);

            mCircleTimeTv.setVisibility(View.GONE);
            mBoxDistanceTv.setVisibility(View.GONE);

        } else if (challengeStyle.equals("02")) {
            challengeType = "challenge distance";
            mTitle.setText(getText(R.string.create_distance_100));
            //distance
            mCircleDistanceTv.setVisibility(View.GONE);
            //time
            mBoxTimeTv.setVisibility(View.GONE);

            mCircleTimeTv.setVisibility(View.VISIBLE);
            mBoxDistanceTv.setVisibility(View.VISIBLE);
        }
        super.onResume();
        // Defaults to "MPH"; any other stored value is treated as metres.
        mUnit = preferences.getString("Unit", "MPH");
        isFeiShen = preferences.getBoolean("isFeiShen", false);
        if (mUnit.equals("MPH")) {
            // An inch is 0.0254 m, so this converts metres to inches.
            unitFactor = 1 / 0.0254;
            mCircleDistanceTv.setText("0.0in");
            mBoxDistanceTv.setText("0.0in");
        } else {
            unitFactor = 1;
            mCircleDistanceTv.setText("0.0m");
            mBoxDistanceTv.setText("0.0m");
        }


    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.top_back:
                // While isChallenge is set the press does nothing, keeping the timer's activity
                // open.
                if (!isChallenge) {
                    finish();
                }

                break;
            case R.id.top_setting:
                if (!isChallenge) {
                    // CLEAR_TOP brings an existing RankingActivity to the front and removes
                    // activities above it.
                    startActivity(new Intent(ShortChallengeActivity.this, RankingActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    finish();
                } else {
                    Toast.makeText(ShortChallengeActivity.this, "Challenge in progress!", Toast.LENGTH_LONG).show();
                }

                break;
            case R.id.short_challenge_ll:
                //开始计时，实际是从0s开始
                if (isStart) {
                    isStart = false;
                    mBtnTv.setText(getText(R.string.pause));
                    isChallenge = true;
                    startTimeChallenge();

                } else {
                    Log.i("timeValue==", String.valueOf(timeValue) + "  ss==" + distance);

                    // A press while running never stops the timer by itself: below the target it
                    // only opens the dialog, and only that dialog's confirm button stops and
                    // resets.
                    if (challengeStyle.equals("01")) {
                        if (timeValue < 30) {
                            showTryAgainDialog();
                        }

                    } else {
                        if (distance < 100) {
                            showTryAgainDialog();
                        }

                    }
                }


                break;
        }
    }

    /**
     * Builds the form parameters and queues one POST. Style 01 sends the distance and any other
     * style sends the elapsed seconds, each formatted to one decimal with Locale.US.
     */
    private void postChallengeResult() {
        String url = "https://www.app-server.example/app/Model/challenge.php";
        String method = "saveChallengeTime";
        mapShort = new HashMap<String, String>();
        mapShort.put("token", token);
        mapShort.put("cid", cId);
        mapShort.put("challengeType", challengeType);
        String challengeScore;
        // The 30-second run is scored by distance covered, the 100 m run by time taken; a distance
        // of 87.456 is sent as "87.5".
        if (challengeStyle.equals("01")) {
            //distance
            challengeScore = String.format(Locale.US, "%.1f", distance);
        } else {
            challengeScore = String.format(Locale.US, "%.1f", current_time);

        }
        mapShort.put("challengeScore", challengeScore);
        mapShort.put("method", method);
        Log.i("challengeScore_a====", challengeType + "  challengeScore==" + challengeScore);

        // Status "0" means saved; any other status shows the server's "error" text. Both clear
        // isChallenge. A body that is not JSON or lacks these keys only prints the stack trace and
        // leaves isChallenge set.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                Log.i("challengeScore_s====", s);
                try {
                    JSONObject object = new JSONObject(s);
                    String status = object.getString("status");
                    if (status.equals("0")) {
                        isChallenge = false;
                        if (challengeStyle.equals("01")) {
                            Toast.makeText(ShortChallengeActivity.this, "30 seconds challenge save successful!", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(ShortChallengeActivity.this, "100 meters challenge save successful!", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        isChallenge = false;
                        Toast.makeText(ShortChallengeActivity.this, object.getString("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // A network or server error also clears isChallenge, and the score is not kept.
                isChallenge = false;
                Toast.makeText(ShortChallengeActivity.this, R.string.homefragment_check_network, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Returns the field filled above, read when Volley builds the request body.
                return mapShort;
            }
        };
        // Volley delivers the listeners on the main thread, so they may show toasts and change
        // fields directly.
        VolleySingleton.getVolleySingleton(ShortChallengeActivity.this).addToRequestQueue(stringRequest);
    }


    /**
     * try again
     */
    private void showTryAgainDialog() {
        // Asks whether to abandon the run while the timer keeps counting behind it.
        final Dialog dialog = new Dialog(ShortChallengeActivity.this, R.style.dialog_warn);
        View vv = LayoutInflater.from(ShortChallengeActivity.this).inflate(R.layout.dialog_confirm, null);
        dialog.setContentView(vv);


        ((TextView) dialog.findViewById(R.id.tv_info_text)).setText(getText(R.string.stop_info));

        dialog.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only dismisses, and the run keeps going.
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.dialog_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm returns counters, displays and flags to their pre-start state and stops
                // the timer, without uploading anything.
                current_time = 0;
                timeValue = 0;
                distance = 0;
                mBoxTimeTv.setText("0.0s");
                mCircleTimeTv.setText("0.0s");
                if (mUnit.equals("MPH")) {
                    mCircleDistanceTv.setText("0.0in");
                    mBoxDistanceTv.setText("0.0in");
                } else {
                    mCircleDistanceTv.setText("0.0m");
                    mBoxDistanceTv.setText("0.0m");
                }

                isChallenge = false;

                mBtnTv.setText(getText(R.string.start));
                isStart = true;

                if (challengeTime != null) {
                    challengeTime.cancel();
                }
                if (challengeTimeTask != null) {
                    challengeTimeTask.cancel();
                }

                dialog.dismiss();

            }
        });
        // Outside touches do not dismiss it; the buttons do, and the back key may still cancel it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

    }

    @SuppressLint("NewApi")
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @SuppressLint("NewApi")
        @Override
        public void onReceive(Context context, Intent intent) {
            // Bond changes and GATT events only log; only data frames change currentSpeed or
            // isConnect.
            final String action = intent.getAction();
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                final int state = intent.getIntExtra(
                        BluetoothDevice.EXTRA_BOND_STATE, -1);
                switch (state) {
                    case BluetoothDevice.BOND_BONDED:
                        if (D)
                            Log.e(TAG, "BluetoothDevice bonded");
                        break;
                    case BluetoothDevice.BOND_BONDING:
                        if (D)
                            Log.e(TAG, "BluetoothDevice bonding");
                        break;
                    case BluetoothDevice.BOND_NONE:
                        if (D)
                            Log.e(TAG, "BluetoothDevice not bonded");
                        break;
                }
            } else if ("EverCross.ACTION_GATT_CONNECTED".equals(action)) {
                if (D)
                    Log.d(TAG, "EverCross.ACTION_GATT_CONNECTED");
            } else if ("EverCross.ACTION_GATT_DISCONNECTED"
                    .equals(action)) {
                if (D)
                    Log.d(TAG, "EverCross.ACTION_GATT_DISCONNECTED");
                // Cleared on disconnect and set again by the next data frame.
                isConnect = false;
            } else if ("EverCross.ACTION_GATT_SERVICES_DISCOVERED"
                    .equals(action)) {
                if (D)
                    Log.d(TAG, "EverCross.ACTION_GATT_SERVICES_DISCOVERED");
            } else if ("EverCross.ACTION_DATA_AVAILABLE".equals(action)) {
                if (D)
                    Log.d(TAG, "EverCross.ACTION_DATA_AVAILABLE");
                // Raw frame bytes; its length and marker bytes decide which parser accepts it.
                byte[] bytes = intent
                        .getByteArrayExtra("EverCross.EXTRA_DATA");
                int value = 0;
                int valueRpm = 0;
                int valueA = 0;//阿里数据
                isConnect = true;
                if (isFeiShen) {//如果是飞神线

                    // 10字节帧：0xFD 开头，0xDF 结尾
                    if (bytes.length == 10) {
                        // 253 and 223 are 0xFD and 0xDF; frames with other markers or lengths are
                        // silently ignored.
                        if ((bytes[0] & 0xff) == 253
                                && (bytes[9] & 0xff) == 223) {
                            // Byte 1 is the frame type; only type 161 changes the speed.
                            int typeI = bytes[1] & 0xff;

                            byte[] rpm = {bytes[6], bytes[7]};
                            byte[] current = {bytes[4], bytes[5]};
                            if (rpm.length == 2 && current.length == 2) {
                                // Bytes 4 and 5 as a big-endian unsigned value: 0x01, 0x2C gives
                                // 300.
                                value = (current[0] & 0xff) << 8
                                        | (current[1] & 0xff);

                                valueRpm = (rpm[0] & 0xff) << 8
                                        | (rpm[1] & 0xff);


                                // Type 161 (0xA1) sets speed to value / 10, so 300 becomes 30.0;
                                // other types leave currentSpeed unchanged.
                                switch (typeI) {
                                    case 161:

                                        currentSpeed = value / 10.0;

                                        break;
                                }

                            }
                        }
                    }

                } else {
                    // 6字节帧：0xAA 开头，0xBB 结尾
                    if (bytes.length == 6) {
                        // 170 and 187 are 0xAA and 0xBB marking start and end of the 6-byte frame.
                        if ((bytes[0] & 0xff) == 170
                                && (bytes[5] & 0xff) == 187) {
                            int typeI = bytes[1] & 0xff;
                            // Only byte 3 feeds the speed; masking keeps it in 0..255.
                            valueA = bytes[3] & 0xff;

                            byte[] currentB = {bytes[2], bytes[3]};


                            valueRpm = (currentB[0] & 0xff) << 8
                                    | (currentB[1] & 0xff);
                            switch (typeI) {
                                // 241 is 0xF1; other types leave the speed unchanged.
                                case 241://速度
                                    if (valueA < 0) {
                                        valueA = 0;
                                    } else if (valueA > 200) {
                                        valueA = 200;
                                    }
                                    currentSpeed = valueA / 10.0;//速度
                                    break;
                            }

                        }
                    }
                }
            }
        }
    };


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; cancelling the timer stops ticks from reaching
        // a destroyed activity.
        unregisterReceiver(mReceiver);
        if (challengeTime != null) {
            challengeTime.cancel();
        }
    }

    /**
     * 计时
     */
    private void startTimeChallenge() {
        //start 流程
        current_time = 0;//当前计算的秒数
        // Zeroing here makes every start count from nothing, even when the previous run ended by
        // reaching its target.
        timeValue = 0;//stop 时的秒数
        distance = 0;
        // Stored and logged only; elapsed time comes from tick counting, not from this stamp.
        timeStart = (long) (System.currentTimeMillis() / 1000.0);
        Log.i("timeStart==", String.valueOf(timeStart));

        // A new Timer each start, because a cancelled java.util.Timer cannot schedule again.
        challengeTime = new Timer();
        challengeTimeTask = new TimerTask() {
            @Override
            public void run() {
                mHandler.sendEmptyMessage(10);
            }
        };
        // No delay and a 10 ms period, matching the 0.01 s step; with fixed-delay scheduling, late
        // runs push later ticks back, so the counted time can trail the wall clock.
        challengeTime.schedule(challengeTimeTask, 0, 10);

    }


}
