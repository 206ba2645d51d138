/*
 * Shows the leaderboard for the current challenge and the signed-in user's own place in it. On
 * every resume, if the stored login flag is set and a network is present, it clears the list,
 * starts the loading animation and posts uid, cid and a fixed method name to the server with
 * Volley. The JSON reply sets the title, the user's rank badge, the remaining-time text and the
 * rows of mList. Pull-to-refresh clears the same list and posts again after a two-second delay
 * through mHandler. The inner adapter reads mList directly, so the request callback only has to
 * append rows and notify.
 */
package com.elmetro.evercross.challenge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.elmetro.evercross.R;
import com.elmetro.evercross.bean.ChallengeInfo;
import com.elmetro.evercross.loader.ImageLoader;
import com.elmetro.evercross.utils.MyApplication;
import com.elmetro.evercross.utils.SystemUtility;
import com.elmetro.evercross.utils.VolleySingleton;
import com.elmetro.evercross.view.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for swipe refresh and for the back, info and try-again clicks, all of
 * which initEvent wires up.
 */
public class RankingActivity extends Activity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    /**
     * Form fields for the POST; a new map is built for each request and returned by the request's
     * getParams.
     */
    private Map<String, String> mapRanking;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    /**
     * Read from preferences on every resume, so ids changed by other screens apply when this one
     * comes back.
     */
    private String uId, cId;
    private ListView mListView;
    private TextView mTitle, mUnderWayTv, mUserNameTv, mRankTv;
    private CircleImageView userLogo;
    private ProgressBar progressBar;
    private MyAdapter adapter;
    /**
     * Single list shared with the adapter; it is cleared before each load and filled by the
     * response callback.
     */
    private List<ChallengeInfo.MyRanking> mList;
    private ImageLoader loader;
    private SwipeRefreshLayout mSwipeLayout;
    /**
     * Stays null until onLoading builds it; onResume calls onLoading first, so the null check
     * there passes.
     */
    private Animation operatingAnim;
    /**
     * picture_path is overwritten by the adapter for each row it draws; path holds the local file
     * of the user's own portrait.
     */
    private String challengeStyle, picture_path, path;
    private boolean isLogin;

    /**
     * Message code for the delayed reload that pull-to-refresh schedules.
     */
    private static final int REFRESH_COMPLETE = 0X110;
    /**
     * Runs on the main thread, so the reload may touch views; the swipe spinner stops as soon as
     * the request is queued, not when its reply arrives.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFRESH_COMPLETE:
                    postChallengeRanking();
                    mSwipeLayout.setRefreshing(false);
                    break;

            }
        }

        ;
    };
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ranking);
        MyApplication.addActivity(this);
        // Views must be found before initEvent, which attaches listeners to them and to the swipe
        // layout.
        initView();
        initEvent();
    }
    private void initView() {
        mTitle = (TextView) findViewById(R.id.top_title);
        mTitle.setText(getText(R.string.ranking));
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        mUnderWayTv = (TextView) findViewById(R.id.under_way_tv);
        mUserNameTv = (TextView) findViewById(R.id.user_name);
        mRankTv = (TextView) findViewById(R.id.user_rank_tv);
        userLogo = (CircleImageView) findViewById(R.id.user_logo);
        mListView = (ListView) findViewById(R.id.ranking_listView);
        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.id_swipe_ly);
        mSwipeLayout.setColorSchemeColors(getResources().getColor(android.R.color.holo_blue_bright),
                getResources().getColor(android.R.color.holo_green_light),
                getResources().getColor(android.R.color.holo_orange_light),
                getResources().getColor(android.R.color.holo_red_light));
    }
    /**
     * Runs once per creation; the adapter is built here but only attached to the ListView after
     * the first successful response.
     */
    private void initEvent() {
        preferences = MyApplication.preferences;
        editor = preferences.edit();
        ImageView mSettingImg = (ImageView) findViewById(R.id.top_setting);
        mSettingImg.setImageResource(R.mipmap.challenge_info_logo);
        findViewById(R.id.top_back).setOnClickListener(this);
        findViewById(R.id.top_setting).setOnClickListener(this);
        findViewById(R.id.try_again_ll).setOnClickListener(this);
        mSwipeLayout.setOnRefreshListener(this);

        mList = new ArrayList<>();
        // The constructor ignores its list argument; the adapter still reaches this same list
        // through the outer mList field.
        adapter = new RankingActivity.MyAdapter(this,mList);
        loader = new ImageLoader();
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            }
            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Pull-to-refresh only when the list is scrolled to the top
                if (firstVisibleItem == 0){
                    mSwipeLayout.setEnabled(true);
                }else {
                    mSwipeLayout.setEnabled(false);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Defaults apply when nothing was stored: empty ids, not logged in and no portrait path.
        challengeStyle = preferences.getString("challengeStyle","01");
        uId = preferences.getString("userID","");
        cId = preferences.getString("cId","");
        isLogin = preferences.getBoolean("is_login",false);
        path = preferences.getString("picture path","");
        // Logged-out users get no request and no portrait; without a network the list is left as
        // it was and only the portrait is loaded.
        if (isLogin) {
            if (SystemUtility.isNetworkAvailable(this)) {
                progressBar.setVisibility(View.VISIBLE);
                // Builds operatingAnim so the next lines can start it.
                onLoading();
                if (operatingAnim != null) {
                    progressBar.startAnimation(operatingAnim);
                }
                // Clearing before the post keeps rows from doubling, since the response only
                // appends.
                mList.clear();
                adapter.notifyDataSetChanged();
                postChallengeRanking();
            }
            if (!TextUtils.isEmpty(path)){
                Bitmap bitmap = getPic();
                if (bitmap!=null){
                    userLogo.setImageBitmap(bitmap);
                }
            }
        }
    }
    //获取bitmap
    public Bitmap getPic() {
        Bitmap bitmap = null;
        if (! TextUtils.isEmpty(path)) {
            // The first pass reads only the dimensions, so decodeFile returns null and its result
            // is dropped.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options); // 此时返回bm为空
            options.inSampleSize = 1;
            // Scales down toward a 320 by 480 box: a 1280 by 960 file gives ratios 4 and 2, so the
            // sample size is 4. A file smaller than the box gives 0, which the decoder treats as
            // 1.
            int widthRatio = options.outWidth / 320;
            int heightRatio = options.outHeight / 480;
            options.inSampleSize = Math.max(widthRatio, heightRatio);
            options.inJustDecodeBounds = false;//真正开始编码
            // Returns null if the file can't be decoded, and the caller then keeps the current
            // logo.
            bitmap = BitmapFactory.decodeFile(path, options);
        }
        return bitmap;
    }
    private void postChallengeRanking(){
        String url = "https://rankings.example/app/Model/challenge.php";
        mapRanking = new HashMap<>();
        mapRanking.put("uid",uId);
        mapRanking.put("cid",cId);
        mapRanking.put("method","challengeScore");
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                Log.i("challengeScore==",s);
                // The spinner is hidden before parsing, so it goes away even when the status is
                // not 0 or parsing fails.
                progressBar.clearAnimation();
                progressBar.setVisibility(View.GONE);
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    // Only status 0 updates the screen; any other status leaves the views
                    // untouched.
                    if(jsonObject.getString("status").equals("0")){
                        String surplusTime = jsonObject.getString("surplusTime");
                        String myRanking = jsonObject.getString("ranking");
                        String challengeType = jsonObject.getString("challengeType");
                        // An unknown challenge type keeps the title set in initView.
                        if (challengeType.equals("challenge time")){
                            mTitle.setText(getText(R.string.create_second_30));
                        }else if (challengeType.equals("challenge distance")){
                            mTitle.setText(getText(R.string.create_distance_100));
                        }else if (challengeType.equals("daily distance")){
                            mTitle.setText(getText(R.string.create_daily_distance));
                        }else if (challengeType.equals("daily speed")){
                            mTitle.setText(getText(R.string.create_daily_speed));
                        }else if (challengeType.equals("weekly distance")){
                            mTitle.setText(getText(R.string.create_weekly_distance));
                        }else if (challengeType.equals("weekly speed")){
                            mTitle.setText(getText(R.string.create_weekly_speed));
                        }
                        // Places 1 to 3 get a medal background with no text; any other place is
                        // written as text over the plain badge.
                        if (myRanking.equals("1")){
                            mRankTv.setBackgroundResource(R.mipmap.place_01);
                        }else if (myRanking.equals("2")){
                            mRankTv.setBackgroundResource(R.mipmap.place_02);
                        }else if (myRanking.equals("3")){
                            mRankTv.setBackgroundResource(R.mipmap.place_03);
                        }else {
                            mRankTv.setText(myRanking);
                            mRankTv.setBackgroundResource(R.mipmap.place_bg);
                        }
                        // A surplusTime of -1 or 0 hides the countdown and the try-again link and
                        // shows a different status text for each; any other value is taken as
                        // remaining seconds.
                        if (surplusTime.equals("-1")){
                            findViewById(R.id.try_again_ll).setVisibility(View.GONE);
                            TextView textView = (TextView) findViewById(R.id.ranking_under_way);
                            textView.setText(getText(R.string.challenge_item_not_stare));
                            mUnderWayTv.setVisibility(View.GONE);
                        }else if (surplusTime.equals("0")){
                            TextView textView = (TextView) findViewById(R.id.ranking_under_way);
                            textView.setText(getText(R.string.under_way_end));
                            findViewById(R.id.try_again_ll).setVisibility(View.GONE);
                            mUnderWayTv.setVisibility(View.GONE);
                        }else{
                            // Only the two short challenge types offer a new attempt.
                            if (challengeType.equals("challenge time")||challengeType.equals("challenge distance")){
                                findViewById(R.id.try_again_ll).setVisibility(View.VISIBLE);
                            }else {
                                findViewById(R.id.try_again_ll).setVisibility(View.GONE);
                            }
                            mUnderWayTv.setVisibility(View.VISIBLE);
                            TextView textView = (TextView) findViewById(R.id.ranking_under_way);
                            textView.setText(getText(R.string.under_way));
                            int time = Integer.parseInt(surplusTime);
                            // Example: 5430 seconds gives 5430/3600 = 1 and 5430%3600/60 = 30,
                            // shown as 1h30min; leftover seconds are dropped.
                            mUnderWayTv.setText(time/3600+"h" + time%3600/60+"min");
                        }
                        // getJSONArray throws if userArr is missing, which skips the notify and
                        // the adapter attach below.
                        JSONArray jsonArray = jsonObject.getJSONArray("userArr");
                        if(jsonArray.length()>0){
                            for (int j = 0; j < jsonArray.length(); j++) {
                                JSONObject jsonObject1 = jsonArray.getJSONObject(j);
                                ChallengeInfo.MyRanking info = new ChallengeInfo.MyRanking();
                                info.setNickName(jsonObject1.getString("nickName"));
                                info.setRanking(jsonObject1.getString("ranking"));
                                info.setPortraitUrl(jsonObject1.getString("portraitUrl"));
                                mList.add(info);
                            }
                        }
                        adapter.notifyDataSetChanged();
                        // This call is what first attaches the adapter; later calls rebind the
                        // same adapter.
                        mListView.setAdapter(adapter);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Network or server errors stop the spinner and show a toast; the list keeps
                // whatever it held, which after onResume is empty.
                Log.e("volleyerror","erro2");
                progressBar.clearAnimation();
                progressBar.setVisibility(View.GONE);
                Toast.makeText(RankingActivity.this, R.string.homefragment_check_network, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return mapRanking;
            }
        };
        VolleySingleton.getVolleySingleton(this).addToRequestQueue(stringRequest);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.top_back:
                finish();
                break;
            case R.id.top_setting:
                // CLEAR_TOP reuses an existing instance of the target in the back stack and
                // finishes the activities above it.
                startActivity(new Intent(this,ChallengeDetailActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                break;
            case R.id.try_again_ll:
                startActivity(new Intent(this,ShortChallengeActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                break;
        }
    }

    @Override
    public void onRefresh() {
        // When logged out, no reload is scheduled and the spinner is stopped at once.
        if (isLogin){
            mList.clear();
            adapter.notifyDataSetChanged();
            // The list empties now, and the reload runs two seconds later through
            // REFRESH_COMPLETE.
            mHandler.sendEmptyMessageDelayed(REFRESH_COMPLETE, 2000);
        } else {
            mSwipeLayout.setRefreshing(false);
        }
    }
    /**
     * Draws one row per entry of the activity's mList and holds no copy of it, so the activity's
     * clear and add calls decide what is shown after a notify.
     */
    public class MyAdapter extends BaseAdapter {

        private LayoutInflater mInflater = null;

        private ImageLoader loader;

        private MyAdapter(Context context, List<ChallengeInfo.MyRanking> mList) {
            mInflater = LayoutInflater.from(context);
            // This loader belongs to the adapter and is separate from the activity's loader field.
            loader = new ImageLoader();
        }
        public int getCount() {
            return mList.size();
        }
        public Object getItem(int position) {
            return mList.get(position);
        }
        public long getItemId(int position) {
            return position;
        }
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Rows are recycled: a new row is inflated and its child views stored in a ViewHolder
            // tag only when convertView is null.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.item_ranking_list, null);
                holder.img = (CircleImageView) convertView.findViewById(R.id.ranking_item_logo);
                holder.ranking = (TextView) convertView.findViewById(R.id.ranking_item_rank);
                holder.name = (TextView) convertView.findViewById(R.id.ranking_item_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if (position>=0){
                final ChallengeInfo.MyRanking messagesBean = mList.get(position);
                picture_path = messagesBean.getPortraitUrl();
                Log.d("picture_path000==",picture_path);
                // An empty string and the text null both mean no portrait, so the default image is
                // set; otherwise the relative path is joined to the server base.
                if (!picture_path.equals("")&&!picture_path.equals("null")) {
                    picture_path = "http://rankings.example/"+picture_path;
                    holder.img.setTag(picture_path);
                    loader.showImageByAsyncTask(holder.img, picture_path);
                }else {
                    holder.img.setImageResource(R.mipmap.friends_logo);
                }
                String userName = messagesBean.getNickName();
                holder.name.setText(userName);
                String ranking = messagesBean.getRanking();
                if (ranking.equals("1")){
                    holder.ranking.setBackgroundResource(R.mipmap.place_01);
                }else if (ranking.equals("2")){
                    holder.ranking.setBackgroundResource(R.mipmap.place_02);
                }else if (ranking.equals("3")){
                    holder.ranking.setBackgroundResource(R.mipmap.place_03);
                }else {
                    holder.ranking.setText(ranking);
                    holder.ranking.setBackgroundResource(R.mipmap.place_bg);
                }
                // The loading spinner is also stopped whenever a row is drawn.
                progressBar.clearAnimation();
                progressBar.setVisibility(View.GONE);
            }
            return convertView;
        }
    }
    /**
     * Caches a row's child views so getView doesn't search the layout again for recycled rows.
     */
    private static class ViewHolder {
        public CircleImageView img;//好友头像
        public TextView name;//好友昵称
        public TextView ranking;//好友排名

    }
    /**
     * Loads the rotating progress animation and gives it a linear interpolator so it turns at a
     * constant speed.
     */
    private void onLoading(){

        operatingAnim = AnimationUtils.loadAnimation(this, R.anim.bluetooth_jiazai);
        LinearInterpolator lin=new LinearInterpolator();
        operatingAnim.setInterpolator(lin);
    }
}
