/*
 * Lets a logged-in user pick riders from two lists, friends returned by the server and phone
 * contacts the server matches to app users, and send the picks either to create a challenge or to
 * join the challenge saved earlier. onResume reads settings and session from shared preferences,
 * resets the picks to the user's own id, and fires postFriends and postMyContacts. Their Volley
 * callbacks fill mList and mContactsList, which MyAdapter and ContactsAdapter read directly. Row
 * taps in both adapters edit the shared uid string and pickedIds list. The bottom button posts uid
 * through postCreateChallenge or postAfterAdd, and success opens the next screen and finishes this
 * one.
 */
package com.elmetro.evercross.challenge;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
 * Acts as its own swipe-refresh listener and click listener, so onRefresh and onClick receive the
 * pull gesture and the taps on the five views wired in initEvent.
 */
public class InviteFriendsActivity extends Activity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {


    private SwipeRefreshLayout mSwipeLayout;
    /**
     * The only msg.what value mHandler acts on; onRefresh posts it with a delay, and any other
     * value falls through to the empty default branch.
     */
    private static final int REFRESH_COMPLETE = 0X110;
    private TextView mNoFriends;
    private ListView mListView, mListViewCon;
    private MyAdapter adapter;
    private ContactsAdapter contactsAdapter;
    /**
     * uid starts each resume as the user's own id and grows into a comma-joined list such as
     * "5,7,12" as rows are picked; selectStyle holds the challenge type text sent to the server,
     * derived from challengeStyle in onResume.
     */
    private String id, uid, beginTime, challengeStyle, startStyle, selectStyle = "challenge time", cId, addFriendType, addUid;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private String showStyle, methodFriends;
    private boolean isLogin;
    private EditText mSearchEt;
    private String friendName, friendId;
    private String token;

    private String mUnit;
    /**
     * Conversion factor chosen in onResume: 0.6213712 turns kilometres into miles when the unit is
     * MPH, and 1.0 leaves metric values unchanged.
     */
    private double num;
    /**
     * Scratch values written while binding a row; after drawing they hold only the last row's
     * figures.
     */
    private float mTopSpeedShow;
    private float mTopDistantShow;

    private ProgressBar progressBar;

    private List<FriendsInfo.FriendsBean> mContactsList;
    private List<FriendsInfo.FriendsBean> mList;
    private JSONArray jsonArray, jsonArrayUserArr;
    private Map<String, String> mapFriends, mapCreateCh, mapPhones;
    /**
     * Records what is currently picked, so a second tap on the same row deselects it. Entries are
     * ",id" when addFriendType is "01" and the bare id otherwise; onResume empties it.
     */
    private List<String> pickedIds;
    private String contactsString;
    /**
     * Gate for the keyboard search: cleared when a search starts and set back to true by
     * TimeThread two seconds later, so a new keyboard search is accepted at most once per two
     * seconds.
     */
    private boolean processFlag = true;
    private String url = "https://www.ride-app.example/app/Model/challenge.php";
    /**
     * Sent as "limit" 0 and "size" 500 with both friend queries; no later page is ever requested.
     */
    private int limit = 0;
    private int size = 500;
    /**
     * Shared by both adapters as a scratch value for the portrait address of the row being bound.
     */
    private String picture_path;
    /**
     * Stays null until onLoading builds it, which happens just before the progress animation
     * starts after a challenge is created.
     */
    private Animation operatingAnim;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_friends);
        // Pan mode shifts the window instead of resizing it when the keyboard opens for the search
        // field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        MyApplication.addActivity(InviteFriendsActivity.this);
        // initView must run first, because initEvent attaches listeners to the views it looks up.
        initView();
        initEvent();
    }

    private void initView() {

        ((TextView) findViewById(R.id.top_title)).setText(getText(R.string.invite_friends_title));

        mSearchEt = (EditText) findViewById(R.id.invite_friends_et);
        mNoFriends = (TextView) findViewById(R.id.no_friends);
        mListView = (ListView) findViewById(R.id.listView_friends);
        mListViewCon = (ListView) findViewById(R.id.listView_contact);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.id_swipe_ly);
        mSwipeLayout.setColorSchemeColors(getResources().getColor(android.R.color.holo_blue_bright), getResources().getColor(android.R.color.holo_green_light), getResources().getColor(android.R.color.holo_orange_light), getResources().getColor(android.R.color.holo_red_light));

    }

    /**
     * Created on the UI thread with the no-argument constructor, so it runs on the main looper and
     * the delayed REFRESH_COMPLETE can touch views directly.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFRESH_COMPLETE:
                    // 刷新列表
                    showStyle = "01";
                    // Reloads both lists with the full friend query; the lists were already
                    // emptied in onRefresh, and the responses append to them.
                    postFriends(showStyle);
                    postMyContacts();

                    // 触发刷新事件后：会调用onRefresh(),然后改变状态为ture，此处改为false
                    mSwipeLayout.setRefreshing(false);
                    break;
                default:
                    break;
            }
        }
    };

    private void initEvent() {

        // Preferences come from the application object; the editor is kept so postCreateChallenge
        // can store the new challenge id.
        preferences = MyApplication.preferences;
        editor = preferences.edit();

        findViewById(R.id.top_back).setOnClickListener(this);
        findViewById(R.id.invite_friends_search).setOnClickListener(this);
        findViewById(R.id.invite_friends_friends).setOnClickListener(this);
        findViewById(R.id.invite_friends_contact).setOnClickListener(this);
        findViewById(R.id.invite_friends_ll).setOnClickListener(this);

        mSwipeLayout.setOnRefreshListener(this);

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Swipe-to-refresh is enabled only while the first row is at the top, so dragging
                // down in a scrolled list scrolls it instead of refreshing. Example:
                // firstVisibleItem 3 disables the layout until the list is back at row 0.
                if (firstVisibleItem == 0) {
                    mSwipeLayout.setEnabled(true);
                } else
                    mSwipeLayout.setEnabled(false);
            }
        });

        // Same rule for the contacts list; both lists share one SwipeRefreshLayout, so whichever
        // list is scrolling decides whether the pull is allowed.
        mListViewCon.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (firstVisibleItem == 0) {
                    mSwipeLayout.setEnabled(true);
                } else
                    mSwipeLayout.setEnabled(false);
            }
        });

        // Lists and adapters are created once here and reused; later loads clear and refill the
        // same list objects, which the adapters keep reading.
        mList = new ArrayList<>();
        pickedIds = new ArrayList<>();
        mContactsList = new ArrayList<>();

        adapter = new MyAdapter(InviteFriendsActivity.this, mList);
        contactsAdapter = new ContactsAdapter(InviteFriendsActivity.this, mContactsList);

        // Handles the keyboard's search key: it shows the friends list and, when the trimmed text
        // is non-empty, the user is logged in and processFlag is true, clears the old rows and
        // runs a "02" search.
        mSearchEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                switch (actionId) {
                    case EditorInfo.IME_ACTION_SEARCH:
                        // Search results land in the friends list, so it is made visible even when
                        // no query ends up being sent.
                        mListView.setVisibility(View.VISIBLE);
                        mListViewCon.setVisibility(View.GONE);

                        if (!mSearchEt.getText().toString().trim().isEmpty()) {

                            if (isLogin && processFlag) {
                                // Closes the gate before sending; TimeThread reopens it after 2000
                                // ms.
                                setProcessFlag();
                                mList.clear();
                                adapter.notifyDataSetChanged();
                                showStyle = "02";
                                postFriends(showStyle);
                                new TimeThread().start();
                            }

                        }

                        // The search action is consumed even when no query is sent; other actions
                        // return false so the default editor handling proceeds.
                        return true;
                    default:
                        break;
                }

                return false;
            }
        });

    }

    /**
     * Worker thread used as a timer for the search gate.
     */
    private class TimeThread extends Thread {
        @Override
        public void run() {
            try {
                // sleep blocks only this worker, not the UI thread; if the sleep is interrupted,
                // the catch skips the reset and processFlag stays false.
                sleep(2000);
                processFlag = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Closes the search gate; called just before a keyboard search is sent.
     */
    private synchronized void setProcessFlag() {
        processFlag = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each resume marks the friends tab as the selected one.
        findViewById(R.id.invite_friends_friends).setSelected(true);
        findViewById(R.id.invite_friends_contact).setSelected(false);

        // Unit defaults to MPH; any other stored value is treated as metric.
        mUnit = preferences.getString("Unit", "MPH");
        if (mUnit.equals("MPH")) {
            num = 0.6213712;
        } else {
            num = 1.0;
        }

        // 两种方式
        addFriendType = preferences.getString("addFriendType", "01");
        // challengeStyle picks both the type text below and, after creation, which screen opens;
        // startStyle, default "now", is sent unchanged as beginTime.
        challengeStyle = preferences.getString("challengeStyle", "01");
        startStyle = preferences.getString("startStyle", "now");
        beginTime = startStyle;

        // 是否登录
        isLogin = preferences.getBoolean("is_login", false);
        token = preferences.getString("token", "");
        cId = preferences.getString("cId", "");
        contactsString = preferences.getString("contacts_string", "");
        id = preferences.getString("userID", "");
        // Resetting uid to the own id and emptying pickedIds drops every earlier pick, so
        // selection starts over on each return to this screen. Example: id "5" gives uid "5"
        // before any tap.
        uid = id;
        pickedIds.clear();

        // A code outside "01" to "06" leaves selectStyle as it was, which on the first resume is
        // its initial "challenge time".
        switch (challengeStyle) {
            case "01":
                selectStyle = "challenge time";
                break;
            case "02":
                selectStyle = "challenge distance";
                break;
            case "03":
                selectStyle = "daily distance";
                break;
            case "04":
                selectStyle = "daily speed";
                break;
            case "05":
                selectStyle = "weekly distance";
                break;
            case "06":
                selectStyle = "weekly speed";
                break;
        }

        // Loads only when logged in and the stored contacts text is not the literal string "null";
        // when offline a toast is shown and the rows from the last load stay on screen.
        if (isLogin && !contactsString.equals("null")) {

            if (SystemUtility.isNetworkAvailable(this)) {
                // Lists are cleared before posting because the response callbacks append rather
                // than replace.
                mList.clear();
                adapter.notifyDataSetChanged();
                showStyle = "01";
                postFriends(showStyle);

                mContactsList.clear();
                contactsAdapter.notifyDataSetChanged();
                postMyContacts();
            } else {
                Toast.makeText(this, R.string.homefragment_check_network, Toast.LENGTH_SHORT).show();
            }
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.top_back:
                InviteFriendsActivity.this.finish();
                break;
            // Unlike the keyboard search, this button sends a "02" search with no login check, no
            // blank-text check and no two-second gate, and it does not switch the visible list.
            case R.id.invite_friends_search:
                mList.clear();
                adapter.notifyDataSetChanged();
                showStyle = "02";
                postFriends(showStyle);

                break;
            // The two tabs only swap selection state and list visibility; no data is reloaded.
            case R.id.invite_friends_friends:
                findViewById(R.id.invite_friends_friends).setSelected(true);
                findViewById(R.id.invite_friends_contact).setSelected(false);

                mListView.setVisibility(View.VISIBLE);
                mListViewCon.setVisibility(View.GONE);

                break;
            case R.id.invite_friends_contact:
                findViewById(R.id.invite_friends_friends).setSelected(false);
                findViewById(R.id.invite_friends_contact).setSelected(true);

                mListView.setVisibility(View.GONE);
                mListViewCon.setVisibility(View.VISIBLE);

                break;
            case R.id.invite_friends_ll:

                // The comma-joined ids are sent in brackets, so "7,12" is sent as "[7,12]"; uid
                // itself stays unwrapped for the next press or pick.
                // "01" creates a new challenge with the chosen ids. Any other value adds them to
                // the challenge stored under cId.
                if (addFriendType.equals("01")) {
                    postCreateChallenge(beginTime, selectStyle);
                } else {
                    postAfterAdd();
                }

                break;
            default:
                break;
        }
    }

    /**
     * Builds the query for showStyle "01" (method "search", the whole friend list) or any other
     * value (method "searchFriends", filtered by the search text), then appends the parsed rows to
     * mList.
     */
    private void postFriends(final String showStyle) {

        final String url = "https://www.ride-app.example/app/Model/friend.php";
        if (showStyle.equals("01")) {
            methodFriends = "search";
            // mapFriends is a field, and getParams returns whatever it holds when Volley builds
            // the request body.
            mapFriends = new HashMap<>();
            mapFriends.put("id", id);
            mapFriends.put("limit", String.valueOf(limit));
            mapFriends.put("size", String.valueOf(size));
            mapFriends.put("method", methodFriends);
        } else {
            methodFriends = "searchFriends";
            // 搜索关键字取自输入框
            friendName = mSearchEt.getText().toString().trim();
            mapFriends = new HashMap<>();
            mapFriends.put("id", id);
            mapFriends.put("limit", String.valueOf(limit));
            mapFriends.put("size", String.valueOf(size));
            mapFriends.put("searchUser", friendName);
            mapFriends.put("method", methodFriends);
        }

        // Volley delivers this callback on the main thread, so it can update views directly.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                Log.i("FriendsInfo_s====", response);

                try {
                    JSONObject object = new JSONObject(response);
                    // Status "0" marks success; any other status shows the server's error text in
                    // a toast.
                    if (object.getString("status").equals("0")) {

                        // Rows sit under "friends" for the full list and under "users" for a
                        // search.
                        if (showStyle.equals("01")) {
                            jsonArray = object.getJSONArray("friends");
                        } else {
                            jsonArray = object.getJSONArray("users");
                        }

                        // The empty-state text follows this response alone, so an empty search
                        // shows it even if the friend list had rows before.
                        if (jsonArray.length() == 0) {
                            mNoFriends.setVisibility(View.VISIBLE);
                        } else {
                            mNoFriends.setVisibility(View.GONE);
                        }

                        // Each object must carry all five keys; getString throws JSONException on
                        // a missing one, and the catch below stops the loop there.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            FriendsInfo.FriendsBean friendsBean = new FriendsInfo.FriendsBean();

                            friendsBean.setNickName(jsonObject.getString("nickName"));
                            friendsBean.setId(jsonObject.getString("id"));
                            friendsBean.setTotalMileage(jsonObject.getString("totalMileage"));
                            friendsBean.setTopSpeed(jsonObject.getString("topSpeed"));
                            friendsBean.setPortraitUrl(jsonObject.getString("portraitUrl"));

                            mList.add(friendsBean);
                        }

                        adapter.notifyDataSetChanged();
                        // Setting the adapter after each load keeps the ListView bound to the same
                        // adapter instance.
                        mListView.setAdapter(adapter);
                    } else {
                        Toast.makeText(InviteFriendsActivity.this, object.getString("error"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            // A failed request leaves the screen as the caller left it, with no message.
            @Override
            public void onErrorResponse(VolleyError volleyError) {
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return mapFriends;
            }
        };

        // The request runs off the main thread; this method returns at once and the list fills
        // when the response arrives.
        VolleySingleton.getVolleySingleton(this).addToRequestQueue(stringRequest);
    }

    /**
     * Sends the stored contacts text to the server, which returns the app users among those
     * contacts, and appends them to mContactsList. Nothing is sent when the stored text is empty.
     */
    private void postMyContacts() {

        if (contactsString.length() != 0) {
            // Drops the first five characters and wraps the rest in braces. For example, a
            // 12-character stored value becomes 9 characters: 7 kept plus two braces. A non-empty
            // value shorter than five characters throws StringIndexOutOfBoundsException. The
            // stored value itself stays as read, for the next call.
            String phones = "{" + contactsString.substring(5, contactsString.length()) + "}";

            final String url = "https://www.ride-app.example/app/Model/friend.php";
            final String method = "addFriendPhone";
            mapPhones = new HashMap<>();
            mapPhones.put("id", id);
            mapPhones.put("Phones", phones);
            mapPhones.put("method", method);

            Log.i("Contacts_length====", String.valueOf(contactsString.length()));
            Log.i("Contacts_id====", id + "  contactsString==" + contactsString + "  method==" + method);

            StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    Log.i("Contacts_s====", response);

                    try {
                        JSONObject object = new JSONObject(response);
                        if (object.getString("status").equals("0")) {

                            // The contacts adapter is attached only when at least one match
                            // arrives, so with none the list keeps its previous adapter, or none
                            // at all.
                            jsonArrayUserArr = object.getJSONArray("userArr");
                            Log.i("Contacts_s====", String.valueOf(object.getJSONArray("userArr").length()));
                            if (object.getJSONArray("userArr").length() > 0) {
                                for (int i = 0; i < jsonArrayUserArr.length(); i++) {
                                    JSONObject jsonObject = jsonArrayUserArr.getJSONObject(i);

                                    // friendStatus is stored here and later decides in
                                    // ContactsAdapter whether the row is bound.
                                    FriendsInfo.FriendsBean contactBean = new FriendsInfo.FriendsBean();

                                    contactBean.setId(jsonObject.getString("id"));
                                    contactBean.setNickName(jsonObject.getString("nickName"));
                                    contactBean.setPhone(jsonObject.getString("phone"));
                                    contactBean.setFriendStatus(jsonObject.getString("friendStatus"));
                                    contactBean.setTotalMileage(jsonObject.getString("totalMileage"));
                                    contactBean.setTopSpeed(jsonObject.getString("topSpeed"));
                                    contactBean.setPortraitUrl(jsonObject.getString("portraitUrl"));

                                    mContactsList.add(contactBean);
                                }

                                contactsAdapter.notifyDataSetChanged();
                                mListViewCon.setAdapter(contactsAdapter);
                            }

                        } else {
                            Toast.makeText(InviteFriendsActivity.this, object.getString("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {

                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    return mapPhones;
                }
            };
            VolleySingleton.getVolleySingleton(this).addToRequestQueue(stringRequest);
        }

    }

    /**
     * Sends the picks, the type text and beginTime to create a challenge; on success the screen
     * locks, stores the new id and moves on, and on failure it stays open so the user can try
     * again.
     */
    private void postCreateChallenge(String beginTime, String challengeType) {
        final String url = "https://www.ride-app.example/app/Model/challenge.php";
        final String method = "createChallenge";
        // mapCreateCh is a field read by getParams when Volley builds the body.
        mapCreateCh = new HashMap<>();
        mapCreateCh.put("token", token);
        mapCreateCh.put("uid", "[" + uid + "]");
        mapCreateCh.put("challengeType", challengeType);
        mapCreateCh.put("beginTime", beginTime);
        mapCreateCh.put("method", method);

        Log.i("createChallenge_a====", challengeType + " beginTime==" + beginTime + "  uid==" + uid);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.i("createChallenge_s====", response);
                try {
                    JSONObject object = new JSONObject(response);
                    if (object.getString("status").equals("0")) {

                        // onLoading must run before startAnimation, since operatingAnim is null
                        // until it does.
                        progressBar.setVisibility(View.VISIBLE);
                        onLoading();
                        if (operatingAnim != null) {
                            progressBar.startAnimation(operatingAnim);
                        }

                        // The five tappable views are disabled so the footer button cannot send
                        // the challenge a second time while the next screen opens.
                        findViewById(R.id.top_back).setClickable(false);
                        findViewById(R.id.invite_friends_search).setClickable(false);
                        findViewById(R.id.invite_friends_friends).setClickable(false);
                        findViewById(R.id.invite_friends_contact).setClickable(false);
                        findViewById(R.id.invite_friends_ll).setClickable(false);

                        // commit writes the new challenge id synchronously, before the next screen
                        // is started.
                        editor.putString("cId", object.getString("challengeId")).commit();
                        Toast.makeText(InviteFriendsActivity.this, object.getString("message"), Toast.LENGTH_SHORT).show();

                        // Types "01" and "02" open ShortChallengeActivity; every other type opens
                        // RankingActivity. CLEAR_TOP removes activities above an existing instance
                        // of the target in the task.
                        if (challengeStyle.equals("01") || challengeStyle.equals("02")) {
                            startActivity(new Intent(InviteFriendsActivity.this, ShortChallengeActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                        } else startActivity(new Intent(InviteFriendsActivity.this, RankingActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));

                        InviteFriendsActivity.this.finish();
                    } else {
                        Toast.makeText(InviteFriendsActivity.this, object.getString("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            // A transport failure shows the network toast and leaves the screen usable, since the
            // views are locked only after success.
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(InviteFriendsActivity.this, R.string.homefragment_check_network, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return mapCreateCh;
            }
        };
        VolleySingleton.getVolleySingleton(this).addToRequestQueue(stringRequest);
    }

    /**
     * Adds the picks to the challenge saved as "cId"; the map is local here, unlike in the other
     * requests, so getParams returns exactly this call's values.
     */
    private void postAfterAdd() {
        final String url = "https://www.ride-app.example/app/Model/challenge.php";
        final String method = "addChallenge";
        final HashMap<String, String> map = new HashMap<>();
        // cId is the value read from preferences at the last resume.
        map.put("cid", cId);
        map.put("token", token);
        map.put("uid", "[" + uid + "]");
        map.put("method", method);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.i("AfterAdd_s====", response);
                try {
                    JSONObject object = new JSONObject(response);
                    if (object.getString("status").equals("0")) {
                        Toast.makeText(InviteFriendsActivity.this, "Invite successfully!", Toast.LENGTH_SHORT).show();

                        // Success opens the ranking screen whatever the challenge type.
                        startActivity(new Intent(InviteFriendsActivity.this, RankingActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                        InviteFriendsActivity.this.finish();
                    } else {
                        Toast.makeText(InviteFriendsActivity.this, object.getString("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(InviteFriendsActivity.this, R.string.homefragment_check_network, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return map;
            }
        };

        VolleySingleton.getVolleySingleton(this).addToRequestQueue(stringRequest);
    }

    /**
     * Lists are cleared at once, and reloading waits for REFRESH_COMPLETE 2000 ms later. A
     * logged-out user gets no reload, and the spinner stops at once.
     */
    @Override
    public void onRefresh() {

        if (isLogin) {
            mList.clear();
            adapter.notifyDataSetChanged();

            mContactsList.clear();
            contactsAdapter.notifyDataSetChanged();

            mHandler.sendEmptyMessageDelayed(REFRESH_COMPLETE, 2000);
        } else {
            mSwipeLayout.setRefreshing(false);
        }

    }

    /**
     * Binds the contact matches in mContactsList. The list argument is unused, and the outer field is
     * read directly.
     */
    public class ContactsAdapter extends BaseAdapter {

        //加载数据
        private LayoutInflater mInflater = null;
        private ImageLoader loader;

        private ContactsAdapter(Context context, List<FriendsInfo.FriendsBean> mContactsList) {
            //传入相应的数据
            this.mInflater = LayoutInflater.from(context);
            loader = new ImageLoader();
        }

        @Override
        public int getCount() {
            return InviteFriendsActivity.this.mContactsList.size();
        }

        @Override
        public Object getItem(int position) {
            return InviteFriendsActivity.this.mContactsList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are positions, so they change when the list is refilled.
            return position;
        }

        @Override
        @SuppressLint("LongLogTag")
        public View getView(int position, View convertView, ViewGroup parent) {

            ContactsViewHolder viewHolder;

            // A row is inflated only when no recycled view is offered; otherwise the holder kept
            // in its tag supplies the child views without another lookup.
            if (convertView == null) {
                viewHolder = new ContactsViewHolder();
                // Inflating with a null parent drops the layout parameters of the row layout's
                // root.
                convertView = mInflater.inflate(R.layout.item_invite_friends_list, null);

                viewHolder.selectIv = (ImageView) convertView.findViewById(R.id.friends_item_iv);
                viewHolder.logo = (CircleImageView) convertView.findViewById(R.id.friends_item_logo);
                viewHolder.personName = (TextView) convertView.findViewById(R.id.friends_item_name);
                viewHolder.totalMileage = (TextView) convertView.findViewById(R.id.friends_item_distance);
                viewHolder.topSpeed = (TextView) convertView.findViewById(R.id.friends_item_top_speed);
                viewHolder.socialItem = (LinearLayout) convertView.findViewById(R.id.social_item);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ContactsViewHolder) convertView.getTag();
            }

            if (position >= 0) {

                final FriendsInfo.FriendsBean friendsBean = mContactsList.get(position);

                // Only contacts with friendStatus "3" get their fields and click handler bound and
                // shown. Other rows hide them, so a recycled row shows no one else's.
                viewHolder.socialItem.setVisibility(friendsBean.getFriendStatus().equals("3") ? View.VISIBLE : View.GONE);
                if (friendsBean.getFriendStatus().equals("3")) {
                    // A path that is the text "null" or empty shows the bundled default image; any
                    // other path is made absolute by prefixing the site root and loaded in the
                    // background.
                    picture_path = friendsBean.getPortraitUrl();
                    Log.i("picture_path000==", picture_path);
                    if (!picture_path.equals("null") && !picture_path.equals("") && picture_path != null) {
                        picture_path = "http://www.ride-app.example/" + picture_path;
                        viewHolder.logo.setTag(picture_path);
                        loader.showImageByAsyncTask(viewHolder.logo, picture_path);
                    } else {
                        viewHolder.logo.setImageResource(R.mipmap.friends_logo);
                    }

                    String nickName = friendsBean.getNickName();
                    viewHolder.personName.setText(nickName);

                    if (mUnit.equals("MPH")) {
                        // topSpeed is multiplied by 3.6 and by num, then capped. Example: "5"
                        // gives 5 × 0.6213712 × 3.6 = 11.18 mph, while "6" gives 13.42 and shows
                        // as 12.00 mph. parseDouble throws NumberFormatException on non-numeric
                        // text, and nothing here catches it.
                        mTopSpeedShow = (float) (Double.parseDouble(friendsBean.getTopSpeed()) * num * 3.6);
                        // Distance is divided by 1000 and scaled by num: "16093" gives 9.9997,
                        // shown as 10.00 miles. String.format uses the default locale, so the
                        // decimal mark can be a comma.
                        mTopDistantShow = (float) (Double.parseDouble(friendsBean.getTotalMileage()) * num / 1000);

                        if (mTopSpeedShow > 12) {
                            mTopSpeedShow = 12;
                        }

                        viewHolder.topSpeed.setText(String.format("%.2f", mTopSpeedShow) + " mph");
                        viewHolder.totalMileage.setText(String.format("%.2f", mTopDistantShow) + " miles");

                    } else {

                        // With num 1.0, "5" shows 18.00 km/h, "6" (21.6) is capped to 20.00 km/h,
                        // and "16093" shows 16.09 km.
                        mTopSpeedShow = (float) (Double.parseDouble(friendsBean.getTopSpeed()) * num * 3.6);
                        mTopDistantShow = (float) (Double.parseDouble(friendsBean.getTotalMileage()) * num / 1000);

                        if (mTopSpeedShow > 20) {
                            mTopSpeedShow = 20;
                        }

                        viewHolder.topSpeed.setText(String.format("%.2f", mTopSpeedShow) + " km/h");
                        viewHolder.totalMileage.setText(String.format("%.2f", mTopDistantShow) + " km");
                    }

                    final ContactsViewHolder finalViewHolder = viewHolder;
                    // A fresh listener is set on each bind and captures this position's bean, so a
                    // recycled row acts for the contact it now shows.
                    viewHolder.socialItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            friendId = friendsBean.getId();
                            //  01 创建挑战  02 邀请加入已有挑战
                            if (addFriendType.equals("01")) {

                                // Mode "01" tracks the pick with its leading comma. Example: uid
                                // "5" becomes "5,7" on picking 7.
                                final String commaId = "," + friendId.trim();
                                if (pickedIds.contains(commaId)) {
                                    finalViewHolder.selectIv.setBackgroundResource(R.mipmap.invite_normal);
                                    // Deselecting removes just this ",id", so "7,12,1" becomes "7,12".
                                    uid = (uid + ",").replace(commaId + ",", ",");
                                    Log.i("s1--", commaId);
                                    // Dropping the last character removes the comma appended
                                    // before the replace. Matching commas on both sides keeps id
                                    // "1" from matching inside ",12,".
                                    uid = uid.substring(0, uid.length() - 1);
                                    pickedIds.remove(commaId);
                                } else {
                                    pickedIds.add(commaId);
                                    uid = uid + "," + friendId.trim();
                                    finalViewHolder.selectIv.setBackgroundResource(R.mipmap.invite_press);
                                }

                            } else {

                                // In the other mode the bare id is tracked in pickedIds, while uid
                                // still gets ",id" appended. Removal takes out just that ",id".
                                addUid = friendsBean.getId();
                                if (pickedIds.contains(addUid)) {
                                    finalViewHolder.selectIv.setBackgroundResource(R.mipmap.invite_normal);
                                    // Example: uid "5,7,12" with 7 deselected becomes "5,7,12,",
                                    // then "5,12,", then "5,12" after the trim below.
                                    uid = (uid + ",").replace("," + friendId.trim() + ",", ",");
                                    Log.i("addUid--", addUid);
                                    uid = uid.substring(0, uid.length() - 1);
                                    pickedIds.remove(addUid);
                                } else {
                                    pickedIds.add(addUid);
                                    uid = uid + "," + friendId.trim();
                                    finalViewHolder.selectIv.setBackgroundResource(R.mipmap.invite_press);
                                }

                            }

                        }
                    });
                }
            }

            return convertView;
        }
    }

    /**
     * Holds the child views of one contacts row so a recycled row skips the findViewById calls.
     */
    static class ContactsViewHolder {
        private ImageView selectIv;
        public CircleImageView logo;
        public TextView personName;
        public TextView topSpeed;
        public TextView totalMileage;
        public LinearLayout socialItem;
    }

    /**
     * Binds mList, the friend list or search results, reading the outer field directly. Unlike the
     * contacts adapter, it binds every row with no friendStatus filter.
     */
    public class MyAdapter extends BaseAdapter {

        //加载数据
        private LayoutInflater mInflater = null;
        private ImageLoader loader;

        private MyAdapter(Context context, List<FriendsInfo.FriendsBean> mList) {
            //传入相应的数据
            this.mInflater = LayoutInflater.from(context);
            loader = new ImageLoader();
        }

        @Override
        public int getCount() {
            return InviteFriendsActivity.this.mList.size();
        }

        @Override
        public Object getItem(int position) {
            return InviteFriendsActivity.this.mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder;

            // Same recycling scheme as the contacts adapter, with the same row layout.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.item_invite_friends_list, null);

                viewHolder.selectIv = (ImageView) convertView.findViewById(R.id.friends_item_iv);
                viewHolder.logo = (CircleImageView) convertView.findViewById(R.id.friends_item_logo);
                viewHolder.personName = (TextView) convertView.findViewById(R.id.friends_item_name);
                viewHolder.totalMileage = (TextView) convertView.findViewById(R.id.friends_item_distance);
                viewHolder.topSpeed = (TextView) convertView.findViewById(R.id.friends_item_top_speed);
                viewHolder.socialItem = (LinearLayout) convertView.findViewById(R.id.social_item);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            if (position >= 0) {

                final FriendsInfo.FriendsBean friendsBean = mList.get(position);

                // Same portrait rule as the contacts rows: "null" or empty shows the default
                // image, anything else is prefixed and loaded in the background.
                picture_path = friendsBean.getPortraitUrl();
                Log.i("picture_path000==", picture_path);
                if (!picture_path.equals("null") && !picture_path.equals("") && picture_path != null) {
                    picture_path = "http://www.ride-app.example/" + picture_path;
                    viewHolder.logo.setTag(picture_path);
                    loader.showImageByAsyncTask(viewHolder.logo, picture_path);
                } else {
                    viewHolder.logo.setImageResource(R.mipmap.friends_logo);
                }

                String nickName = friendsBean.getNickName();
                viewHolder.personName.setText(nickName);

                // Same conversion and caps as the contacts rows: 12 for mph and 20 for km/h, with
                // distance divided by 1000 and scaled by num.
                if (mUnit.equals("MPH")) {
                    mTopSpeedShow = (float) (Double.parseDouble(friendsBean.getTopSpeed()) * num * 3.6);
                    mTopDistantShow = (float) (Double.parseDouble(friendsBean.getTotalMileage()) * num / 1000);

                    if (mTopSpeedShow > 12) {
                        mTopSpeedShow = 12;
                    }

                    viewHolder.topSpeed.setText(String.format("%.2f", mTopSpeedShow) + " mph");
                    viewHolder.totalMileage.setText(String.format("%.2f", mTopDistantShow) + " miles");

                } else {

                    mTopSpeedShow = (float) (Double.parseDouble(friendsBean.getTopSpeed()) * num * 3.6);
                    mTopDistantShow = (float) (Double.parseDouble(friendsBean.getTotalMileage()) * num / 1000);

                    if (mTopSpeedShow > 20) {
                        mTopSpeedShow = 20;
                    }

                    viewHolder.topSpeed.setText(String.format("%.2f", mTopSpeedShow) + " km/h");
                    viewHolder.totalMileage.setText(String.format("%.2f", mTopDistantShow) + " km");
                }

                final ViewHolder finalViewHolder = viewHolder;
                // The listener is replaced on every bind, so taps always act on the bean at the
                // row's current position.
                viewHolder.socialItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        friendId = friendsBean.getId();
                        //  01 创建挑战  02 邀请加入已有挑战
                        if (addFriendType.equals("01")) {

                            // Same selection rule as the contact list: ",id" is appended to uid on
                            // select, and just that ",id" is removed on deselect.
                            final String commaId = "," + friendId.trim();
                            // Example: picking 7 then 12 makes uid "5,7,12", and tapping 12 again
                            // gives "5,7".
                            if (pickedIds.contains(commaId)) {
                                finalViewHolder.selectIv.setBackgroundResource(R.mipmap.invite_normal);
                                uid = (uid + ",").replace(commaId + ",", ",");
                                Log.i("s1--", commaId);
                                uid = uid.substring(0, uid.length() - 1);
                                pickedIds.remove(commaId);
                            } else {
                                pickedIds.add(commaId);
                                uid = uid + "," + friendId.trim();
                                finalViewHolder.selectIv.setBackgroundResource(R.mipmap.invite_press);
                            }

                        } else {

                            // The bare id is tracked here, and removal takes out just its ",id"
                            // from uid.
                            addUid = friendsBean.getId();
                            // pickedIds is shared with the contacts list, so a rider who appears
                            // in both lists counts as one pick, and tapping it in either list
                            // toggles the same entry.
                            if (pickedIds.contains(addUid)) {
                                finalViewHolder.selectIv.setBackgroundResource(R.mipmap.invite_normal);
                                uid = (uid + ",").replace("," + friendId.trim() + ",", ",");
                                Log.i("addUid--", addUid);
                                uid = uid.substring(0, uid.length() - 1);
                                pickedIds.remove(addUid);
                            } else {
                                pickedIds.add(addUid);
                                uid = uid + "," + friendId.trim();
                                finalViewHolder.selectIv.setBackgroundResource(R.mipmap.invite_press);
                            }

                        }

                    }
                });

            }

            return convertView;
        }
    }

    /**
     * Same holder as ContactsViewHolder, used for friends rows.
     */
    static class ViewHolder {
        private ImageView selectIv;
        public CircleImageView logo;
        public TextView personName;
        public TextView topSpeed;
        public TextView totalMileage;
        public LinearLayout socialItem;
    }

    /**
     * Loads the progress animation resource and gives it a linear interpolator so it runs at a
     * constant rate; postCreateChallenge calls this right before starting it on the progress bar.
     */
    private void onLoading() {
        operatingAnim = AnimationUtils.loadAnimation(this, R.anim.bluetooth_jiazai);

        LinearInterpolator lin = new LinearInterpolator();
        operatingAnim.setInterpolator(lin);
    }

}
