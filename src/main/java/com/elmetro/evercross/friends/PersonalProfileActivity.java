/*
 * Shows a friend's profile: name, age, sex icon, avatar, total distance, top speed and six count
 * fields. The data comes from a form POST carrying the method name userHonor and the friend id
 * read from shared preferences. onResume reads the unit, friend id and login flag, then resets the
 * distance and speed text to zero in the chosen unit. When a network is available and the user is
 * logged in, onResume sends the request, and the response listener fills the views.
 * Pull-to-refresh goes through the handler, which sends the same request again after a two-second
 * delay.
 */
package com.elmetro.evercross.friends;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.elmetro.evercross.R;
import com.elmetro.evercross.loader.ImageLoader;
import com.elmetro.evercross.utils.DensityUtil;
import com.elmetro.evercross.utils.MyApplication;
import com.elmetro.evercross.utils.SystemUtility;
import com.elmetro.evercross.utils.VolleySingleton;
import com.elmetro.evercross.view.CircleImageView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both listener interfaces itself, so the refresh gesture reaches onRefresh and the
 * back button reaches onClick.
 */
public class PersonalProfileActivity extends Activity implements SwipeRefreshLayout.OnRefreshListener,View.OnClickListener{

    private TextView mNameTv, mAgeTv, mDistanceTv, mTopSpeedTv;
    private TextView m30sTimes, m100mTimes;
    private TextView mDdTimes, mDsTimes;
    private TextView mWdTimes, mWsTimes;
    private CircleImageView mLogoIv;
    private ImageView mSexIv;
    private ScrollView mScrollView;
    private SwipeRefreshLayout mSwipeLayout;

    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    private String mUnit;
    private String uId;

    private String url = "https://www.app-server.example/appService/Model/challenge.php";
    private String picture_path;
    private ImageLoader loader;

    private boolean isLogin;

    /**
     * Form parameters for the latest request, rebuilt on every postShowValue call. getParams
     * returns this field rather than a local copy, so Volley sends whatever map was assigned last.
     */
    private Map<String,String> mapTopInfo;
    /**
     * Multiplier applied to server distances and speeds: 1.0 for kilometres and 0.6213712 for
     * miles. onResume sets it before any request is queued, and the response code relies on it.
     */
    private double ratioNum=1;

    private static final int REFRESH_COMPLETE = 0X110;
    /**
     * Created with the activity on the main thread, so its messages are handled there and can
     * touch views directly.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFRESH_COMPLETE:
                    // The spinner is cleared as soon as the request is queued, before its response
                    // arrives.
                    postShowValue();
                    mSwipeLayout.setRefreshing(false);
                    break;
            }
        };
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_profile);
        initView();
        initEvent();
    }

    private void initView() {
        ((TextView) findViewById(R.id.top_title)).setText(getText(R.string.profile_title));
        mNameTv = (TextView) findViewById(R.id.pp_user_name);
        mAgeTv = (TextView) findViewById(R.id.pp_user_age);
        mDistanceTv = (TextView) findViewById(R.id.pp_distance);
        mTopSpeedTv = (TextView) findViewById(R.id.pp_top_speed);
        m30sTimes = (TextView) findViewById(R.id.profile_30s_times);
        m100mTimes = (TextView) findViewById(R.id.profile_100m_times);
        mDdTimes = (TextView) findViewById(R.id.profile_daily_distance);
        mDsTimes = (TextView) findViewById(R.id.profile_daily_speed);
        mWdTimes = (TextView) findViewById(R.id.profile_weekly_distance);
        mWsTimes = (TextView) findViewById(R.id.profile_weekly_speed);
        mLogoIv = (CircleImageView) findViewById(R.id.pp_profile_logo);
        mSexIv = (ImageView) findViewById(R.id.pp_user_sex);
        mScrollView = (ScrollView) findViewById(R.id.ranking_listView);
        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.id_swipe_ly);
        mSwipeLayout.setColorSchemeColors(getResources().getColor(android.R.color.holo_blue_bright),
                getResources().getColor(android.R.color.holo_green_light),
                getResources().getColor(android.R.color.holo_orange_light),
                getResources().getColor(android.R.color.holo_red_light));
    }

    private void initEvent() {
        findViewById(R.id.top_back).setOnClickListener(this);
        mSwipeLayout.setOnRefreshListener(this);
        // Pull-to-refresh only when the scroll view is at the top
        mScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // Enabling the swipe layout only at scrollY 0 keeps a downward drag inside
                // scrolled content from starting a refresh.
                mSwipeLayout.setEnabled(mScrollView.getScrollY() == 0);
            }
        });

        // onResume reads these preferences, and onCreate runs initEvent before it, so they are
        // always assigned in time.
        preferences = MyApplication.preferences;
        editor = preferences.edit();
        loader = new ImageLoader();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // These values are re-read on every resume, so a unit or friend changed elsewhere takes
        // effect on return. The unit defaults to KMH, and any other stored value is treated as
        // miles.
        mUnit = preferences.getString("Unit", "KMH");
        uId = preferences.getString("friend_id","");
        isLogin = preferences.getBoolean("is_login",false);
        if (mUnit.equals("KMH")){
            ratioNum = 1.0;
            mDistanceTv.setText("0.00 km");
            mTopSpeedTv.setText("0.00 km/h");
        }else{
            // kilometres to miles
            ratioNum = 0.6213712;
            mDistanceTv.setText("0.00 miles");
            mTopSpeedTv.setText("0.00 mph");
        }
        // Without a network only a toast appears and the zeroed text stays. When logged out
        // nothing is requested at all.
        if (SystemUtility.isNetworkAvailable(this)) {
            if (isLogin){
                postShowValue();
            }
        } else {
            Toast.makeText(this, R.string.homefragment_check_network, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.top_back:
                finish();
                break;
        }
    }
    /**
     * Builds and queues a POST with the friend id and method name. The views are updated only when
     * the reply's status is "0"; any other status leaves them as they were.
     */
    private void postShowValue(){
        mapTopInfo = new HashMap<>();
        String method = "userHonor";
        mapTopInfo.put("id", uId);
        mapTopInfo.put("method", method);
        StringRequest stringRequest = new StringRequest(Request.Method.POST,url,new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                Log.i("userHonor_s===", s);
                try {
                    JSONObject object = new JSONObject(s);
                    // If a key is missing or a number fails to parse, the outer catch stops the
                    // update, and the fields already set keep their new values.
                    if (object.getString("status").equals("0")) {
                        mNameTv.setText(object.getString("nickName"));
                        m30sTimes.setText(object.getString("countTime") +" "+getText(R.string.profile_times));
                        m100mTimes.setText(object.getString("countDistance")+" "+getText(R.string.profile_times));
                        mDdTimes.setText(object.getString("countDailyDistance")+" "+getText(R.string.profile_times));
                        mDsTimes.setText(object.getString("countDailySpeed") +" "+getText(R.string.profile_times));
                        mWdTimes.setText(object.getString("countWeeklyDistance") +" "+getText(R.string.profile_times));
                        mWsTimes.setText(object.getString("countWeeklySpeed") +" "+getText(R.string.profile_times));
                        if (object.getString("sex").equals("1")){
                            mSexIv.setImageResource(R.mipmap.sex_man);
                        }else {
                            mSexIv.setImageResource(R.mipmap.sex_female);
                        }
                        if (mUnit.equals("KMH")){
                            // totalMileage is scaled by the unit factor and divided by 1000. For
                            // example, 12345 gives 12.35 km, or about 7.67 miles with 0.6213712.
                            float odo = (float) (Double.parseDouble(object.getString("totalMileage")) * ratioNum / 1000);
                            mDistanceTv.setText(String.format("%.2f", odo) + " km");
                            // topSpeed is multiplied by 3.6 and the factor. For example, 5 gives
                            // 18.00 km/h, and any result above 20 is shown as 20.00.
                            float topSpeed = (float) (Double.parseDouble(object.getString("topSpeed")) * ratioNum * 3.6);
                            if (topSpeed>20){
                                topSpeed = 20;
                            }
                            mTopSpeedTv.setText(String.format("%.2f", topSpeed) + " km/h");
                        }else {
                            float odo = (float) (Double.parseDouble(object.getString("totalMileage")) * ratioNum / 1000);
                            mDistanceTv.setText(String.format("%.2f", odo) + " miles");
                            // The miles branch uses the same formula with the miles factor: 5 ×
                            // 0.6213712 × 3.6 ≈ 11.18 mph, and results above 12 show as 12.00.
                            float topSpeed = (float) (Double.parseDouble(object.getString("topSpeed")) * ratioNum * 3.6);
                            if (topSpeed>12){
                                topSpeed = 12;
                            }
                            mTopSpeedTv.setText(String.format("%.2f", topSpeed) + " mph");
                        }
                        // Age parsing has its own catch, so a bad age value leaves the age text
                        // unchanged while the avatar below still loads.
                        try {
                            String ageStr = String.valueOf(DensityUtil.getAge(DensityUtil.getDate(object.getString("age"))));
                            mAgeTv.setText(ageStr);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        picture_path = object.getString("portraitUrl");
                        // The text "null" or an empty path gives the default logo. Any other path
                        // is treated as relative and prefixed with the server address before
                        // loading.
                        if (picture_path.equals("null") || picture_path.equals("") || picture_path == null) {
                            mLogoIv.setImageResource(R.mipmap.friends_logo);
                        } else {
                            picture_path = "http://www.app-server.example/" + picture_path;
                            mLogoIv.setTag(picture_path);
                            loader.showImageByAsyncTask(mLogoIv, picture_path);
                        }
                    }
                }catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Network errors are only logged, and the views keep their previous content.
                Log.e("volleyerror","erro2");
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return mapTopInfo;
            }
        };
        VolleySingleton.getVolleySingleton(this).addToRequestQueue(stringRequest);
    }

    @Override
    public void onRefresh() {
        // When logged out the spinner stops at once and nothing is sent. Otherwise the request is
        // delayed 2000 ms through the handler.
        if (isLogin){
            mHandler.sendEmptyMessageDelayed(REFRESH_COMPLETE, 2000);
        } else {
            mSwipeLayout.setRefreshing(false);
        }
    }
}
