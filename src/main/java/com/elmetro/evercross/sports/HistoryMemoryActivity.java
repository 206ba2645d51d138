/*
 * Lists every saved activity from the gpsinfo table as entries in a sticky-header list with
 * pull-to-refresh and load-more. onCreate wires the views and the GPSInfoService. Then each
 * onResume, refresh or load-more clears mList and calls showView. showView reads all rows through
 * select(), turns each row and its location JSON into an ActivitiesBean with LocationBean points,
 * and installs a new adapter. Refresh and load-more run after a two-second delay on the
 * main-thread handler, then stop the list's loading indicators. A map callback turns on the
 * my-location layer when fine location is granted, and back navigates to MainActivity.
 */
package com.elmetro.evercross.sports;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elmetro.evercross.R;
import com.elmetro.evercross.utils.MyApplication;
import com.elmetro.evercross.vehicle.MainActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryMemoryActivity extends Activity implements View.OnClickListener,OnMapReadyCallback,
        StickyListHeadersListView.IXListViewListener,AbsListView.OnScrollListener{
    private static final String TAG = "ActivitiesAcvitity";
    private StickyListHeadersListView mListview;
    private MyListViewAdapters myAdapter;
    private List<ActivitiesInfo.ActivitiesBean> mList;
    private GoogleMap mMap;

    private GPSInfoService gpsinfoService;

    //用于保存配置参数
    private SharedPreferences preferences;
    private SharedPreferences.Editor preferencesEditor;

    private int limit = 0;
    private int size = 10;
    private double num = 1.0;

    /**
     * Created on the main thread with the activity, so runnables posted in onRefresh and
     * onLoadMore run on the UI thread, where the list may be touched.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

        }
    };

    private Cursor mCursor;
    /**
     * Points of the row being parsed; a new list is made for each row, so each bean gets its own
     * list.
     */
    private List<ActivitiesInfo.ActivitiesBean.LocationBean> locationBeanList;
    private ActivitiesInfo.ActivitiesBean.LocationBean locationBean;
    Intent intent;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_memory);
        initView();
        initEvent();
    }

    private void initView(){
        TextView top_title = (TextView) findViewById(R.id.top_title);
        top_title.setText(getText(R.string.history_memory_title));
        mListview = (StickyListHeadersListView) findViewById(R.id.listView);
    }


    /**
     * Must run after initView, since it registers listeners on mListview. It also creates the
     * database service that showView needs before the first onResume.
     */
    private void initEvent(){
        findViewById(R.id.top_back).setOnClickListener(this);
        mListview.setMyScrollListener(this);
        mListview.setPullRefreshEnable(true);
        mListview.setPullLoadEnable(true);
        mListview.setXListViewListener(this);

        gpsinfoService = new GPSInfoService(this);
        preferences = MyApplication.preferences;
        preferencesEditor = preferences.edit();

        mList = new ArrayList<ActivitiesInfo.ActivitiesBean>();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing first matters because showView only appends.
        mList.clear();
        //显示历史信息
        showView();
    }

    //显示列表
    private void showView(){

        // Gets a cursor over every row; it is closed after the loop below.
        mCursor = gpsinfoService.select();
        Log.d(TAG, "mCursor--" + mCursor);
        if(mCursor != null){

        }

        // One ActivitiesBean per row in cursor order, filled from the summary columns as text.
        while (mCursor.moveToNext()) {

            locationBeanList = new ArrayList<>();
            //用于显示运动界面简要信息
            ActivitiesInfo.ActivitiesBean activities = new ActivitiesInfo.ActivitiesBean();
            activities.setTimeInterval(mCursor.getString(mCursor.getColumnIndex("timeInterval")));
            activities.setDistance(mCursor.getString(mCursor.getColumnIndex("distance")));
            activities.setTime(mCursor.getString(mCursor.getColumnIndex("time")));
            activities.setTopSpeed(mCursor.getString(mCursor.getColumnIndex("topspeed")));
            activities.setAvgSpeed(mCursor.getString(mCursor.getColumnIndex("avgspeed")));
            Log.d(TAG, "showView_distance--" + mCursor.getString(mCursor.getColumnIndex("distance")));
            try {

                //用于显示运动界面位置信息
                if (mCursor.getString(mCursor.getColumnIndex("location")) != null) {
                    String locationText = mCursor.getString(mCursor.getColumnIndex("location"));
                    Log.d(TAG, "ActivitiesAcvitity_location1--" + locationText);
                    // The location column is read as a JSON array of objects, each with longitude,
                    // latitude and altitude keys; a malformed string or a missing key throws
                    // JSONException.
                    JSONArray location = new JSONArray(locationText);

                    for (int i = 0; i < location.length(); i++) {
                        JSONObject point = location.getJSONObject(i);
                        String longitude = point.getString("longitude");
                        String latitude = point.getString("latitude");
                        String altitude = point.getString("altitude");
                        locationBean = new ActivitiesInfo.ActivitiesBean.LocationBean();
                        locationBean.setAltitude(altitude);
                        locationBean.setLatitude(latitude);
                        locationBean.setLongitude(longitude);
                        locationBeanList.add(locationBean);
                    }
                }
                // Reached only when parsing succeeds; on a JSONException the bean is still added
                // below, but without its location list.
                activities.setLocation(locationBeanList);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mList.add(activities);
            Log.d(TAG, "activities--" + activities+"  mList--"+mList);
        }
        mCursor.close();

        // With no rows only a toast is shown and no new adapter is set.
        if(mList==null || mList.equals("null") || mList.isEmpty()){
            Toast.makeText(this, "no activities", Toast.LENGTH_SHORT).show();
        }else {

            myAdapter = new MyListViewAdapters(this,mList);
            myAdapter.notifyDataSetChanged();
            mListview.setAdapter(myAdapter);
        }

    }

    @Override
    public void onClick(View v) {
        finish();
    }

    /**
     * 滑动状态改变时回调
     * @param view
     * @param scrollState
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        // request fine location permission.
        String[] perms = {Manifest.permission.ACCESS_FINE_LOCATION};

        int permsRequestCode = 1;
        int locationPermission = ContextCompat.checkSelfPermission(this,

                perms[0]);

        // Without the grant, it asks at runtime only on Android 6.0 and later, where runtime
        // permissions exist; older versions grant it at install, so nothing is requested there.
        if(locationPermission != PackageManager.PERMISSION_GRANTED){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(perms, permsRequestCode);
            }
            Log.d(TAG, "申请权限！--onClick");
        }else{
            if (mMap != null) {
                Log.d(TAG, "有权限--onClick");
                checkPermission();
                // Needs the location permission checked above; without it the map throws a
                // SecurityException.
                mMap.setMyLocationEnabled(true);
                mMap.getUiSettings().setMyLocationButtonEnabled(true);
                mMap.getUiSettings().setAllGesturesEnabled(true);
            }
        }
    }


    //加载上拉加载下拉时间
    private void onLoad() {
        // Stops both the refresh and load-more indicators, since either callback may have started
        // them, and stamps the header time.
        mListview.stopRefresh();
        mListview.stopLoadMore();
        mListview.setRefreshTime("Just Now");
    }


    //下拉刷新
    @Override
    public void onRefresh() {
        // Waits two seconds before reloading, then rebuilds the list from the full table.
        mHandler.postDelayed(new Runnable() {

            @Override

            public void run() {
                mList.clear();
                showView();
                mListview.setAdapter(myAdapter);
                onLoad();
            }
        }, 2000);
    }



    @Override
    public void onLoadMore() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Adds the number of entries shown to limit, e.g. from 0 to 10 after ten entries,
                // before the list is cleared and reloaded.
                limit = limit + mList.size();
                mList.clear();//清空数据
                showView();
                if (myAdapter != null) {   // none while the history is empty
                    myAdapter.notifyDataSetChanged();
                }
                onLoad();

            }
        }, 2000);

    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes this activity. MainActivity is then started with
        // personal_mode set to 1 and CLEAR_TOP, which removes any activities above an existing
        // MainActivity instance.
        super.onBackPressed();
        intent = new Intent();
        intent.setClass(this, MainActivity.class);
        intent.putExtra("personal_mode",1);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    public void checkPermission() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

        }
    }
}
