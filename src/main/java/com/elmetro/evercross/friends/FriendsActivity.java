/*
 * Shows the logged-in user's friend list, fetched from the backend with form-encoded POST
 * requests, and lets the user search users by name, pull to refresh, and see whether friend
 * requests are waiting. initEvent reads the login flag, account id and unit from shared
 * preferences, then sends postMessages and postFriends("01"). Search can come from the keyboard
 * action, the search button or the text watcher; each calls postFriends("02"). processFlag and
 * TimeThread limit these searches to one per two seconds. Every friends response is appended to
 * mList, which MyAdapter renders with converted speed and distance. Tapping a row stores friend_id
 * in preferences and opens PersonalProfileActivity.
 */
package com.elmetro.evercross.friends;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.elmetro.evercross.R;
import com.elmetro.evercross.bean.FriendsInfo;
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
 * The activity is its own click and refresh listener. Request parameters, parsed results and the
 * displayed list are held in fields shared by the request callbacks, the adapter, the input
 * listeners and the refresh handler.
 */
public class FriendsActivity extends Activity implements SwipeRefreshLayout.OnRefreshListener,View.OnClickListener{

    private ListView mListView;
    // 朋友列表的数据
    private List<FriendsInfo.FriendsBean> mList;
    private EditText mUsername;
    private SwipeRefreshLayout mSwipeLayout;
    /**
     * Created in initEvent but only attached to mListView in the success branch of a friends
     * response, so the list has no adapter until the first one arrives.
     */
    private MyAdapter adapter;
    private SharedPreferences preference;
    private SharedPreferences.Editor mEditor;
    /**
     * Read once in initEvent. When false, no request is ever sent, and search, refresh and text
     * changes do nothing.
     */
    private boolean isLogin;
    /**
     * Account id from the userID preference, empty when absent. It is sent as the id field of
     * every request.
     */
    private String id;
    private String friendName;
    private String friendId;
    /**
     * True when a new search may start. setProcessFlag clears it and a TimeThread sets it back
     * after two seconds.
     */
    private boolean processFlag = true;
    private TextView mNoFriends;
    private String mUnit;
    //  解析网络请求返回的json的数据
    private JSONArray jsonArray;
    private String url;
    /**
     * Rebuilt on each postMessages or postFriends call and handed to Volley as the POST form
     * fields through the overridden getParams.
     */
    private Map<String, String> mapMessages,mapFriends;
    /**
     * showStyle "01" loads the friend list with method "search"; "02" searches users by friendName
     * with method "searchFriends".
     */
    private String methodFriends,showStyle;
    private String picture_path;
    private Handler handler;
    /**
     * Sent as the limit and size fields of every request; the code here never changes them.
     */
    private int limit=0;
    private int size=500;
    /**
     * Per-row display values, overwritten by getView each time a row is bound.
     */
    private float mTopSpeedShow,mTopDistantShow;
    /**
     * Multiplier applied to speed and distance: 0.6213712 when the unit is MPH, 1.0 otherwise.
     */
    private double num;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pans the window instead of resizing it when the keyboard opens for the search box.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.activity_friends);
        MyApplication.addActivity(this);
        // initView must run first, because initEvent attaches listeners to the views it looks up.
        initView();
        initEvent();
    }
    //初始化组件
    private void initView()
    {
        ((TextView) findViewById(R.id.top_title)).setText(getText(R.string.friends_title));
        ((ImageView)findViewById(R.id.top_setting)).setImageResource(R.mipmap.message_no);
        mUsername = (EditText) findViewById(R.id.friends_et);
        mNoFriends=(TextView) findViewById(R.id.no_friends);
        mListView= (ListView) findViewById(R.id.listView_friends);
        // 设置下拉刷新
        mSwipeLayout= (SwipeRefreshLayout) findViewById(R.id.id_swipe_ly);
        mSwipeLayout.setColorSchemeColors(getResources().getColor(android.R.color.holo_blue_bright),
                getResources().getColor(android.R.color.holo_green_light),
                getResources().getColor(android.R.color.holo_orange_light),
                getResources().getColor(android.R.color.holo_red_light));

    }
    //监听器
    private void initEvent()
    {

        // mEditor writes the inMsg and friend_id keys that MessageActivity and
        // PersonalProfileActivity are opened after.
        preference= MyApplication.preferences;
        mEditor=preference.edit();
        findViewById(R.id.top_back).setOnClickListener(this);
        findViewById(R.id.top_setting).setOnClickListener(this);
        findViewById(R.id.friends_add_ll).setOnClickListener(this);
        findViewById(R.id.friends_search).setOnClickListener(this);
        mSwipeLayout.setOnRefreshListener(this);

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Pull-to-refresh is allowed only while the first row is at the top. Otherwise a
                // downward swipe scrolls the list instead of starting a refresh.
                if(firstVisibleItem ==0){
                    mSwipeLayout.setEnabled(true);
                }else{
                    mSwipeLayout.setEnabled(false);
                }
            }
        });
        handler=new Handler();
        mList=new ArrayList<>();
        adapter=new MyAdapter(this,mList);
        mUsername.addTextChangedListener(textWatcher);
        //点击键盘的搜索键的事件
        mUsername.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int i, KeyEvent keyEvent) {
                // The keyboard search action is ignored for blank text, when not logged in, or
                // inside the two-second throttle window.
                if(i== EditorInfo.IME_ACTION_SEARCH) {
                    if (!mUsername.getText().toString().trim().isEmpty()) {
                        if (isLogin) {
                            if (processFlag) {
                                setProcessFlag();
                                friendName=mUsername.getText().toString().trim();
                                mList.clear();
                                adapter.notifyDataSetChanged();
                                // 根据userName搜索朋友
                                showStyle="02";
                                postFriends(showStyle);
                                //搜索一次网络请求的时间间隔
                                new TimeThread().start();
                            }
                        }
                    }
                    // The search action is consumed even when no request was sent, so the keyboard
                    // does not handle it further.
                    return true;
                }else {
                    return false;
                }

            }
        });
        // 判断是否登录（true已登录；false未登录）
        isLogin=preference.getBoolean("is_login",false);
        id=preference.getString("userID", "");
        //获取当前的单位参数
        mUnit=MyApplication.preferences.getString("Unit","MPH");
        // Any unit other than exactly "MPH" is treated as km, with a factor of 1.0.
        if(mUnit.equals("MPH"))
        {
            num=0.6213712;
        }

        else{
            num=1.0;
        }
        if(isLogin)
        {
            // Network availability is checked only here. Later searches and refreshes send
            // requests without checking.
            if(SystemUtility.isNetworkAvailable(FriendsActivity.this))
            {
                // At start both the request-indicator query and the plain friend list (style "01")
                // are sent.
                postMessages();
                //获取当前用户对应的朋友列表,当用户登录的时候
                mList.clear();
                adapter.notifyDataSetChanged();
                showStyle ="01";
                postFriends(showStyle);
            }
            else {
                Toast.makeText(FriendsActivity.this,
                        R.string.homefragment_check_network, Toast.LENGTH_LONG).show();
            }

        }
        else {
            //未进行登录
            Toast.makeText(FriendsActivity.this, R.string.no_login, Toast.LENGTH_LONG).show();

        }

    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    public void onClick(View v) {
        Intent intent;
        switch (v.getId())
        {
            case R.id.top_back:
                finish();
                break;
            case R.id.top_setting:
                // commit writes synchronously, so the inMsg flag is stored before MessageActivity
                // starts.
                mEditor.putString("inMsg","inFriends").commit();
                intent=new Intent(this,MessageActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            case R.id.friends_add_ll:
                intent=new Intent(this,AddFriendsActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            case R.id.friends_search:
                //根据EditText中的内容进行朋友的检索
                friendName=mUsername.getText().toString().trim();
                if (isLogin) {
                    if (processFlag) {
                        setProcessFlag();
                        mList.clear();
                        adapter.notifyDataSetChanged();
                        // 根据userName搜索朋友
                        showStyle="02";
                        postFriends(showStyle);
                        //搜索一次网络请求的时间间隔
                        new TimeThread().start();
                    } else {
                        return;
                    }
                } else {
                    return;
                }
                break;

            default:
                break;
        }
    }
    /**
     * Asks the backend (method requestAddShow) for pending entries and only switches the top-right
     * icon: message_yes when the friends array is non-empty, message_no otherwise.
     */
    private void postMessages()
    {
        String methodMessages="requestAddShow";
        url="https://www.app-backend.example/api/Model/friend.php";
        mapMessages=new HashMap<String, String>();
        mapMessages.put("id",id);
        mapMessages.put("limit",String.valueOf(limit));
        mapMessages.put("size",String.valueOf(size));
        mapMessages.put("method",methodMessages);


        StringRequest stringRequest=new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {

                Log.d("Messages_friend====",s);
                try {
                    JSONObject jsonObject=new JSONObject(s);
                    //先获得总体的状态
                    if(jsonObject.getString("status").equals("0"))
                    {
                        JSONArray jsonArr=jsonObject.getJSONArray("friends");
                        Log.i("jsonArray.length()=", String.valueOf(jsonArr.length()));
                        if(jsonArr.length()==0)
                            ((ImageView)findViewById(R.id.top_setting)).setImageResource(R.mipmap.message_no);
                        else {
                            ((ImageView)findViewById(R.id.top_setting)).setImageResource(R.mipmap.message_yes);
                        }
                    }

                    else Toast.makeText(FriendsActivity.this, jsonObject.getString("error"), Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Network errors are only logged, and the icon keeps its current image.
                Log.e("volleyerror", "erro2");
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return mapMessages;
            }
        };
        VolleySingleton volleySingleton= VolleySingleton.getVolleySingleton(this);
        volleySingleton.addToRequestQueue(stringRequest);

    }
    //获取当前用户的朋友列表信息
    private void postFriends(final String showStyle)
    {
        // Both styles send id, limit, size and method. Style "02" also sends searchUser taken from
        // friendName, which the caller must set first.
        url="https://www.app-backend.example/api/Model/friend.php";
        mapFriends=new HashMap<String, String>();
        if(showStyle.equals("01"))
        {
            methodFriends="search";
            mapFriends.put("id",id);
            mapFriends.put("limit",String.valueOf(limit));
            mapFriends.put("size",String.valueOf(size));
            mapFriends.put("method",methodFriends);
        } else{
            methodFriends="searchFriends";
            mapFriends.put("id",id);
            mapFriends.put("limit",String.valueOf(limit));
            mapFriends.put("size",String.valueOf(size));
            mapFriends.put("searchUser",friendName);
            mapFriends.put("method",methodFriends);
        }
        // Results are appended to mList, so every caller clears the list and notifies the adapter
        // before calling.
        StringRequest stringRequest=new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                try {
                    FriendsInfo.FriendsBean friendsInfo;
                    JSONObject jsonObject=new JSONObject(s);
                    //先获得总体的状态
                    if(jsonObject.getString("status").equals("0"))
                    {
                        // The plain list comes back under "friends", search results under "users".
                        if(showStyle.equals("01")) {
                            jsonArray = jsonObject.getJSONArray("friends");
                        }
                        else{
                            jsonArray=jsonObject.getJSONArray("users");
                        }
                        // An empty array shows the no-friends text; any result hides it again.
                        if(jsonArray.length()==0) mNoFriends.setVisibility(View.VISIBLE);
                        else
                            mNoFriends.setVisibility(View.GONE);
                        // Each element needs nickName, id, totalMileage, topSpeed and portraitUrl.
                        // getString throws JSONException for a missing key, which the catch below
                        // only logs.
                        for(int i = 0; i < jsonArray.length(); i++) {
                            JSONObject obj = jsonArray.getJSONObject(i);
                            friendsInfo = new FriendsInfo.FriendsBean();
                            friendsInfo.setNickName(obj.getString("nickName"));
                            friendsInfo.setId(obj.getString("id"));
                            friendsInfo.setTotalMileage(obj.getString("totalMileage"));
                            friendsInfo.setTopSpeed(obj.getString("topSpeed"));
                            friendsInfo.setPortraitUrl(obj.getString("portraitUrl"));
                            mList.add(friendsInfo);
                        }
                        adapter.notifyDataSetChanged();
                        // setAdapter is called after every successful response, which also
                        // attaches the adapter the first time.
                        mListView.setAdapter(adapter);
                    }
                    else {
                        Toast.makeText(FriendsActivity.this, jsonObject.getString("error"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return mapFriends;
            }
        };
        VolleySingleton volleySingleton= VolleySingleton.getVolleySingleton(this);
        volleySingleton.addToRequestQueue(stringRequest);
    }
    /**
     * Shows a modal notice: the no_login text when type is "noLogin", the no_friends text for any
     * other value.
     */
    private void showTipsDialog(String type){
        final Dialog dialog = new Dialog(this, R.style.dialog_warn);
        LayoutInflater mInflater = LayoutInflater.from(this);
        View view = mInflater.inflate(R.layout.dialog_no_login, null);
        dialog.setContentView(view);
        if(type.equals("noLogin"))((TextView)dialog.findViewById(R.id.tv_no_data)).setText(getText(R.string.no_login));
        else  ((TextView)dialog.findViewById(R.id.tv_no_data)).setText(getText(R.string.no_friends));

        dialog.findViewById(R.id.tv_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                dialog.dismiss();
            }
        });
        // The dialog can be closed only with the OK button.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * The only message code mHandler handles; it marks the end of a pull-to-refresh delay.
     */
    private static final int REFRESH_COMPLETE =0X110;

    /**
     * Created during construction on the main thread, so handleMessage runs there and may touch
     * views.
     */
    private Handler mHandler = new Handler()
    {
        public void handleMessage(android.os.Message msg)
        {
            switch (msg.what)
            {
                case REFRESH_COMPLETE:
                    // Re-sends both requests, then stops the spinner right away instead of waiting
                    // for the responses.
                    postMessages();
                    showStyle ="01";
                    postFriends(showStyle);
                    mSwipeLayout.setRefreshing(false);
                    break;

            }
        };
    };
    @Override
    public void onRefresh() {
        // The list is cleared immediately, and the reload happens two seconds later through
        // REFRESH_COMPLETE.
        if(isLogin) {
            mList.clear();
            adapter.notifyDataSetChanged();
            mHandler.sendEmptyMessageDelayed(REFRESH_COMPLETE, 2000);
        } else {
            // When not logged in, the spinner is stopped at once and nothing is requested.
            mSwipeLayout.setRefreshing(false);
        }
    }

    private TextWatcher textWatcher=new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }
        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            //输入框为空时，重新获取朋友列表
            if(mUsername.getText().toString().isEmpty())
            {
                if(isLogin)
                {
                    mList.clear();
                    adapter.notifyDataSetChanged();
                    showStyle ="01";
                    postFriends(showStyle);
                }
            } else {
                if (isLogin) {
                    // While the throttle window is open, further typing is dropped. The search
                    // uses the text as it was when the window opened.
                    if(processFlag)
                    {
                        setProcessFlag();
                        friendName=mUsername.getText().toString().trim();
                        mList.clear();
                        adapter.notifyDataSetChanged();
                        // 根据userName搜索朋友
                        showStyle="02";
                        postFriends(showStyle);
                        new TimeThread().start();
                    }
                    else return;
                } else {
                    return;
                }
            }
        }
        @Override
        public void afterTextChanged(Editable editable) {
        }
    };
    //利用线程控制搜索的时间间隔
    private class TimeThread extends Thread
        {
            public void run() {
                try {
                    sleep(2000);
                    processFlag=true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    /**
     * Closes the search window. Each caller pairs it with starting a new TimeThread so that the
     * window reopens.
     */
    private synchronized void  setProcessFlag(){
        processFlag=false;
    }
    /**
     * Row adapter for the friend list. It reads the activity's mList field directly.
     */
    public class MyAdapter  extends BaseAdapter {

        private LayoutInflater mInflater=null;
        private ImageLoader loader;
        /**
         * The list argument is not stored; getCount, getItem and getView use
         * FriendsActivity.mList.
         */
        private MyAdapter(Context context,List<FriendsInfo.FriendsBean> mList){
            //根据context上下文加载布局
            this.mInflater= LayoutInflater.from(context);
            loader=new ImageLoader();
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions, since the beans carry no numeric id.
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder holder=null;

            // A new row layout is inflated only when no recycled view is supplied. Recycled views
            // keep their ViewHolder in the tag.
            if(convertView == null)
            {
                holder=new ViewHolder();
                //根据自定义的Item布局加载布局
                convertView=mInflater.inflate(R.layout.item_friends_list,null);
                holder.logo=(CircleImageView) convertView.findViewById(R.id.friends_item_logo);
                holder.personName= (TextView) convertView.findViewById(R.id.friends_item_name);
                holder.totalMileage = (TextView) convertView.findViewById(R.id.friends_item_distance);
                holder.topSpeed = (TextView) convertView.findViewById(R.id.friends_item_top_speed);
                holder.socialItem=(LinearLayout) convertView.findViewById(R.id.social_item);
                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder)convertView.getTag();
            }

            if(position>=0) {
                final FriendsInfo.FriendsBean friendsBean=mList.get(position);
                // portraitUrl comes back as a path relative to the backend host.
                picture_path=friendsBean.getPortraitUrl();
                Log.i("picture_path000==", picture_path);
                // The strings "null" and "" fall back to the bundled friends_logo image.
                if(!picture_path.equals("null") && !picture_path.equals("") && picture_path!=null)
                {
                    picture_path="http://www.app-backend.example/"+ picture_path;
                    // The view is tagged with the full URL before the asynchronous load starts.
                    holder.logo.setTag(picture_path);
                    loader.showImageByAsyncTask(holder.logo, picture_path);
                }else {
                    holder.logo.setImageResource(R.mipmap.friends_logo);
                }

                String nickName =friendsBean.getNickName();
                holder.personName.setText(nickName);

                // Example in MPH: topSpeed "5" gives 5 × 0.6213712 × 3.6 ≈ 11.18 mph, and
                // totalMileage "10000" gives 10000 × 0.6213712 / 1000 ≈ 6.21 miles.
                if(mUnit.equals("MPH")){
                    mTopSpeedShow=(float)(Double.parseDouble(friendsBean.getTopSpeed())*num*3.6);
                    mTopDistantShow=(float)(Double.parseDouble(friendsBean.getTotalMileage())*num/1000);
                    // Displayed mph is capped at 12.00.
                    if(mTopSpeedShow>12.0) mTopSpeedShow=12.0f;
                    holder.topSpeed.setText(String.format("%.2f",mTopSpeedShow)+" mph");
                    holder.totalMileage.setText(String.format("%.2f",mTopDistantShow)+" miles");
                }else {
                    // Example in km: topSpeed "5" gives 5 × 1.0 × 3.6 = 18.00 km/h, topSpeed "6"
                    // gives 21.6, shown as the cap 20.00, and totalMileage "10000" gives 10.00 km.
                    mTopSpeedShow=(float)(Double.parseDouble(friendsBean.getTopSpeed())*num*3.6);
                    mTopDistantShow=(float)(Double.parseDouble(friendsBean.getTotalMileage())*num/1000);
                    if(mTopSpeedShow>20.0) mTopSpeedShow=20.0f;
                    holder.topSpeed.setText(String.format("%.2f",mTopSpeedShow)+" km/h");
                    holder.totalMileage.setText(String.format("%.2f",mTopDistantShow)+" km");
                }
                // The listener is replaced on every bind, so a recycled row always opens the
                // friend it currently shows.
                holder.socialItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        friendId=friendsBean.getId();
                        // The chosen id is passed through the friend_id preference rather than the
                        // intent.
                        mEditor.putString("friend_id",friendId);
                        mEditor.commit();
                        // 跳转到该朋友的详细页面（PersonalProfileActivity）
                        Intent intent=new Intent(FriendsActivity.this,PersonalProfileActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                });
            }
            return convertView;
        }

    }
    /**
     * Caches a row's child views in the row's tag so that rebinding skips the findViewById
     * lookups.
     */
    static class ViewHolder {

        public TextView totalMileage;
        public TextView topSpeed;
        public CircleImageView logo;
        public TextView personName;
        public LinearLayout socialItem;

    }

}
