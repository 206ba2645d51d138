/*
 * Shows the signed-in user's challenges in a pull-to-refresh list and links to creating a
 * challenge, viewing a challenge's ranking and the messages screen. On start it reads the login
 * flag, user id and token from the shared preferences. If the user is logged in, it clears the
 * list and POSTs an allChallenge request, and the JSON rows that come back become
 * ChallengeInfo.MyRanking items drawn by MyAdapter. onResume separately POSTs addChallengeShow to
 * set the message icon. Values reach the next screen only through shared-preference keys such as
 * challengeStyle and cId, which are written with commit() before the activity starts.
 */
package com.elmetro.evercross.challenge;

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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.elmetro.evercross.friends.MessageActivity;
import com.elmetro.evercross.loader.ImageLoader;
import com.elmetro.evercross.utils.ChangeToHour;
import com.elmetro.evercross.utils.MyApplication;
import com.elmetro.evercross.utils.VolleySingleton;
import com.elmetro.evercross.view.MyListView;
import com.elmetro.evercross.view.ShowTiemTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own swipe-refresh and click listener, so onRefresh and onClick below handle every
 * gesture that initEvent wires up.
 */
public class ChallengeActivity extends Activity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
    // the server's challengeType texts, in the order of the challengeStyle codes "01".."06"
    public static final List<String> CHALLENGE_TYPES = Arrays.asList("challenge time", "challenge distance",
            "daily distance", "daily speed", "weekly distance", "weekly speed");

    /**
     * Shared store taken from MyApplication; it also carries the values this screen hands to the
     * screens it opens.
     */
    private SharedPreferences preferences;
    /**
     * One editor is reused for every write here, and each write is followed by commit().
     */
    private SharedPreferences.Editor editor;
    private MyListView mListView;
    private SwipeRefreshLayout mSwipeLayout;
    private MyAdapter adapter;
    /**
     * Rows shown by the adapter. The adapter reads this field directly, so clearing it and calling
     * notifyDataSetChanged empties the list on screen.
     */
    private List<ChallengeInfo.MyRanking> mList;
    private boolean isLogin;
    private String uId,token;
    /**
     * Request bodies are built fresh on each call and are returned from that request's
     * getParams().
     */
    private Map<String, String> mapChallenge,mapMessages;
    private String challengeStyle;
    /**
     * Paging window sent with both requests. Nothing in this class changes it, so every call asks
     * from 0 with size 500.
     */
    private int limit = 0, size = 500;
    private ProgressBar progressBar;
    /**
     * Rotation for the progress bar, created by onLoading; it is null until then.
     */
    private Animation operatingAnim;
    /**
     * Posts the delayed hiding of the progress bar, 500 ms after a load that ends without rows or
     * with a failure status.
     */
    private Handler mTimerHandler;

    /**
     * The what code of the delayed message that onRefresh sends to mHandler.
     */
    private static final int REFRESH_COMPLETE = 0X110;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Registers with MyApplication before building the screen. initView must run before
        // initEvent, because initEvent uses the views and preferences that initView assigns.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_challenge);
        MyApplication.addActivity(this);
        initView();
        initEvent();

    }

    /**
     * Only looks up views and sets styling; the message icon starts as message_no until
     * postChallengeMsg answers.
     */
    private void initView() {
        preferences = MyApplication.preferences;
        editor = preferences.edit();
        TextView title = (TextView) findViewById(R.id.top_title);
        title.setText(getText(R.string.challenge_title));
        ImageView setting = (ImageView) findViewById(R.id.top_setting);
        setting.setImageResource(R.mipmap.message_no);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.id_swipe_ly);
        mListView = (MyListView) findViewById(R.id.listView_challenge);
        // The refresh spinner cycles through these four colours.
        mSwipeLayout.setColorSchemeColors(getResources().getColor(android.R.color.holo_blue_bright),
                getResources().getColor(android.R.color.holo_green_light),
                getResources().getColor(android.R.color.holo_orange_light),
                getResources().getColor(android.R.color.holo_red_light));
    }

    /**
     * Wires the listeners, creates the adapter and, for a logged-in user, starts the first load.
     */
    private void initEvent() {
        findViewById(R.id.top_back).setOnClickListener(this);
        findViewById(R.id.top_setting).setOnClickListener(this);
        findViewById(R.id.challenge_view_all).setOnClickListener(this);
        findViewById(R.id.challenge_style01).setOnClickListener(this);
        findViewById(R.id.challenge_style02).setOnClickListener(this);
        findViewById(R.id.challenge_style03).setOnClickListener(this);
        findViewById(R.id.challenge_style04).setOnClickListener(this);
        findViewById(R.id.challenge_style05).setOnClickListener(this);
        findViewById(R.id.challenge_style06).setOnClickListener(this);

        mSwipeLayout.setOnRefreshListener(this);
        // pull-to-refresh is only enabled while the list is at its top
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (firstVisibleItem == 0) {
                    mSwipeLayout.setEnabled(true);
                } else {
                    mSwipeLayout.setEnabled(false);
                }
            }
        });

        // The adapter must exist before postMyChallenges runs, because its response calls
        // notifyDataSetChanged and setAdapter on it.
        mList = new ArrayList<>();
        adapter = new MyAdapter(this, mList);
        mTimerHandler = new Handler();

        // When the keys are missing, the defaults are "not logged in" with an empty id and token.
        isLogin = preferences.getBoolean("is_login", false);
        uId = preferences.getString("userID", "");
        token = preferences.getString("token","");

        // A logged-out user gets no request and no spinner.
        if (isLogin) {
            progressBar.setVisibility(View.VISIBLE);
            // onLoading must run before the null check, since it is what creates operatingAnim.
            onLoading();
            if (operatingAnim != null) {
                progressBar.startAnimation(operatingAnim);
            }
            // postMyChallenges only appends, so the list is emptied before the request.
            mList.clear();
            adapter.notifyDataSetChanged();
            postMyChallenges();
        }

        // setOnScrollListener keeps a single listener, so this one, which follows the same
        // top-of-list rule, is the one in effect.
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (firstVisibleItem == 0) {
                    mSwipeLayout.setEnabled(true);
                } else {
                    mSwipeLayout.setEnabled(false);
                }
            }
        });


    }
    /**
     * Runs after onCreate and again on every return to this screen, so the message icon is checked
     * each time. Login is read again because it may have changed while another screen was open.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isLogin = preferences.getBoolean("is_login", false);
        if(isLogin){
            postChallengeMsg();
        }
    }

    /**
     * Each style button stores its code under challengeStyle and opens the create screen. commit()
     * writes synchronously, so the code is saved before the next activity starts.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.top_setting:
                // Records "inChallenge" under inMsg before the message screen opens.
                editor.putString("inMsg","inChallenge");
                editor.commit();
                // FLAG_ACTIVITY_CLEAR_TOP reuses an instance of the target already in the task and
                // closes the activities above it, instead of stacking a new one.
                startActivity(new Intent(ChallengeActivity.this, MessageActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                break;
            case R.id.top_back:
                finish();
                break;
            case R.id.challenge_view_all:
                startActivity(new Intent(ChallengeActivity.this, ChallengeAllViewActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                break;
            // Codes 01 to 06 follow the order of CHALLENGE_TYPES, the same mapping that the row
            // click rebuilds with indexOf.
            case R.id.challenge_style01:
                challengeStyle = "01";
                editor.putString("challengeStyle", challengeStyle);
                editor.commit();
                startActivity(new Intent(ChallengeActivity.this, ChallengeCreateActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                break;
            case R.id.challenge_style02:
                challengeStyle = "02";
                editor.putString("challengeStyle", challengeStyle);
                editor.commit();
                startActivity(new Intent(ChallengeActivity.this, ChallengeCreateActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                break;
            case R.id.challenge_style03:
                challengeStyle = "03";
                editor.putString("challengeStyle", challengeStyle);
                editor.commit();
                startActivity(new Intent(ChallengeActivity.this, ChallengeCreateActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                break;
            case R.id.challenge_style04:
                challengeStyle = "04";
                editor.putString("challengeStyle", challengeStyle);
                editor.commit();
                startActivity(new Intent(ChallengeActivity.this, ChallengeCreateActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                break;
            case R.id.challenge_style05:
                challengeStyle = "05";
                editor.putString("challengeStyle", challengeStyle);
                editor.commit();
                startActivity(new Intent(ChallengeActivity.this, ChallengeCreateActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                break;
            case R.id.challenge_style06:
                challengeStyle = "06";
                editor.putString("challengeStyle", challengeStyle);
                editor.commit();
                startActivity(new Intent(ChallengeActivity.this, ChallengeCreateActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                break;
            default:
                break;
        }

    }

    /**
     * POSTs the form fields uid, limit, size and method=allChallenge. On status "0" it appends
     * every challengeArr entry to mList; otherwise it ends the spinner and shows the server's
     * error text. It never clears mList, so callers must do that first.
     */
    private void postMyChallenges() {
        String method = "allChallenge";
        final String url = "https://api.challenge-server.example/app/Model/challenge.php";
        // getParams() reads this field when the queue sends the request, not when the request
        // object is built.
        mapChallenge = new HashMap<String, String>();
        mapChallenge.put("uid", uId);
        mapChallenge.put("limit", String.valueOf(limit));
        mapChallenge.put("size", String.valueOf(size));
        mapChallenge.put("method", method);
        StringRequest stringRequest = new StringRequest
                (Request.Method.POST, url, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        Log.i("allEndChallenge====", s);
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            // status is compared as a string; any value other than "0" counts as a
                            // failure carrying an error field.
                            if (jsonObject.getString("status").equals("0")) {
                                JSONArray jsonArray = jsonObject.getJSONArray("challengeArr");
                                // An empty result shows the no-challenge panel in place of the
                                // list.
                                if (jsonArray.length() == 0) {
                                    findViewById(R.id.no_challenge_ll).setVisibility(View.VISIBLE);
                                    findViewById(R.id.listView_challenge).setVisibility(View.GONE);
                                    // The spinner is hidden after 500 ms rather than at once, so
                                    // it stays briefly visible.
                                    mTimerHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressBar.clearAnimation();
                                            progressBar.setVisibility(View.GONE);
                                        }
                                    }, 500);
                                } else {
                                    findViewById(R.id.no_challenge_ll).setVisibility(View.GONE);
                                    findViewById(R.id.listView_challenge).setVisibility(View.VISIBLE);
                                    // getString throws JSONException if a field is missing, which
                                    // stops the loop. Rows added before that point stay in mList.
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject o = jsonArray.getJSONObject(i);
                                        ChallengeInfo.MyRanking messagesInfo = new ChallengeInfo.MyRanking();
                                        messagesInfo.setId(o.getString("id"));
                                        messagesInfo.setChallengeType(o.getString("challengeType"));
                                        messagesInfo.setCount(o.getString("count"));
                                        messagesInfo.setSurplusTime(o.getString("surplusTime"));
                                        messagesInfo.setNickName(o.getString("nickName"));
                                        messagesInfo.setPortraitUrl(o.getString("portraitUrl"));
                                        mList.add(messagesInfo);
                                    }
                                    // setAdapter is called on every load. When rows are present,
                                    // the spinner is hidden when getView draws them, not here.
                                    adapter.notifyDataSetChanged();
                                    mListView.setAdapter(adapter);
                                }
                            } else {
                                mTimerHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.clearAnimation();
                                        progressBar.setVisibility(View.GONE);
                                    }
                                }, 500);
                                Toast.makeText(ChallengeActivity.this, jsonObject.getString("error"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            // For malformed JSON the spinner stops at once and nothing new is
                            // shown.
                            e.printStackTrace();
                            progressBar.clearAnimation();
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // A network failure stops the spinner at once and shows a check-network
                        // message; the list keeps whatever it held.
                        Log.e("volleyerror", "erro2");
                        progressBar.clearAnimation();
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(ChallengeActivity.this, R.string.homefragment_check_network, Toast.LENGTH_SHORT).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return mapChallenge;
            }
        };
        VolleySingleton.getVolleySingleton(this).addToRequestQueue(stringRequest);
    }

    /**
     * Asks for pending challenge messages, sending the user id under the key id rather than uid. A
     * non-empty userArrs switches the header icon to message_yes and an empty one switches it back
     * to message_no. Other statuses, bad JSON and network errors leave the icon as it was.
     */
    private void postChallengeMsg() {
        String methodMessages = "addChallengeShow";
        final String url = "https://api.challenge-server.example/app/Model/challenge.php";
        mapMessages = new HashMap<String, String>();
        mapMessages.put("id", uId);
        mapMessages.put("limit", String.valueOf(limit));
        mapMessages.put("size", String.valueOf(size));
        mapMessages.put("method", methodMessages);
        StringRequest stringRequest = new StringRequest
                (Request.Method.POST, url, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        Log.i("MessagesInfo====", s);
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            if (jsonObject.getString("status").equals("0")) {
                                JSONArray jsonArray = jsonObject.getJSONArray("userArrs");
                                // Only the count matters; the entries themselves are not read.
                                if (jsonArray.length()>0) {
                                    ((ImageView) findViewById(R.id.top_setting)).setImageResource(R.mipmap.message_yes);
                                }else{
                                    ((ImageView) findViewById(R.id.top_setting)).setImageResource(R.mipmap.message_no);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Log.e("volleyerror", "erro2");
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return mapMessages;
            }
        };
        VolleySingleton.getVolleySingleton(this).addToRequestQueue(stringRequest);
    }

    /**
     * Receives the message that onRefresh delays by 2000 ms, then reloads both the list and the
     * icon. The refresh spinner stops as soon as the requests are queued, before their answers
     * arrive.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFRESH_COMPLETE:
                    postMyChallenges();
                    postChallengeMsg();
                    mSwipeLayout.setRefreshing(false);
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * The list is emptied at once, so old rows disappear during the 2000 ms wait. For a logged-out
     * user it only stops the spinner.
     */
    @Override
    public void onRefresh() {
        if (isLogin) {
            mList.clear();
            adapter.notifyDataSetChanged();
            mHandler.sendEmptyMessageDelayed(REFRESH_COMPLETE, 2000);
        } else {
            mSwipeLayout.setRefreshing(false);
        }
    }

    /**
     * Must run before operatingAnim is used; it replaces any earlier animation object.
     */
    private void onLoading() {
        /*
        * Load the loading animation with a linear interpolator
        */
        operatingAnim = AnimationUtils.loadAnimation(
                this, R.anim.bluetooth_jiazai);
        // A linear interpolator keeps the rotation at a constant speed instead of easing in and
        // out.
        LinearInterpolator lin = new LinearInterpolator();
        operatingAnim.setInterpolator(lin);
    }

    /**
     * Child views of one row, stored as the row's tag so findViewById runs only when a row is
     * inflated, not each time it is reused.
     */
    static class ViewHolder {
        public TextView challengeStyle, challengeCount, challengeTimeStyle;
        public ImageView challengeLogo;
        public ShowTiemTextView challengeTime;
        public LinearLayout socialItem;
    }

    /**
     * Reads the activity's mList field for its count, items and rows, and hides the page's
     * progress bar once a row is drawn.
     */
    public class MyAdapter extends BaseAdapter {

        private LayoutInflater mInflater = null;
        private ImageLoader loader;

        /**
         * The list argument is not kept. The adapter reads the activity's mList field, which holds
         * the same list here.
         */
        private MyAdapter(Context context, List<ChallengeInfo.MyRanking> mList) {
            mInflater = LayoutInflater.from(context);
            loader = new ImageLoader();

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
            // The row index also serves as the id.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            // convertView is null only when the list has no recycled row to offer, so inflation
            // happens once per visible row.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.item_challenge_list, null);
                holder.challengeLogo = (ImageView) convertView
                        .findViewById(R.id.challenge_item_logo);
                holder.challengeStyle = (TextView) convertView
                        .findViewById(R.id.challenge_item_style);
                holder.challengeCount = (TextView) convertView
                        .findViewById(R.id.challenge_item_count);
                holder.challengeTimeStyle = (TextView) convertView
                        .findViewById(R.id.challenge_item_time_style);
                holder.challengeTime = (ShowTiemTextView) convertView
                        .findViewById(R.id.challenge_item_time);
                holder.socialItem = (LinearLayout) convertView.findViewById(R.id.challenge_item);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (position >= 0) {
                final ChallengeInfo.MyRanking myChallenge = mList.get(position);
                String challengeStyle = myChallenge.getChallengeType();
                String challengeCount = myChallenge.getCount();
                String challengeTime = myChallenge.getSurplusTime();

                holder.challengeCount.setText(challengeCount);
                // These six texts match CHALLENGE_TYPES, and each picks a label and logo numbered
                // like its style code.
                if (challengeStyle.equals("challenge time")) {
                    holder.challengeStyle.setText(getText(R.string.create_challenge_style01));
                    holder.challengeLogo.setImageResource(R.mipmap.detail_logo01);
                } else if (challengeStyle.equals("challenge distance")) {
                    holder.challengeStyle.setText(getText(R.string.create_challenge_style02));
                    holder.challengeLogo.setImageResource(R.mipmap.detail_logo02);
                } else if (challengeStyle.equals("daily distance")) {
                    holder.challengeStyle.setText(getText(R.string.create_challenge_style03));
                    holder.challengeLogo.setImageResource(R.mipmap.detail_logo03);
                } else if (challengeStyle.equals("daily speed")) {
                    holder.challengeStyle.setText(getText(R.string.create_challenge_style04));
                    holder.challengeLogo.setImageResource(R.mipmap.detail_logo04);
                } else if (challengeStyle.equals("weekly distance")) {
                    holder.challengeStyle.setText(getText(R.string.create_challenge_style05));
                    holder.challengeLogo.setImageResource(R.mipmap.detail_logo05);
                } else if (challengeStyle.equals("weekly speed")) {
                    holder.challengeStyle.setText(getText(R.string.create_challenge_style06));
                    holder.challengeLogo.setImageResource(R.mipmap.detail_logo06);
                }
                // "-1": not started, "0": ended, otherwise remaining time
                if (challengeTime.equals("-1")) {
                    holder.challengeTimeStyle.setText(getText(R.string.challenge_item_not_stare));
                    holder.challengeTime.setText("");
                } else if (challengeTime.equals("0")) {
                    holder.challengeTimeStyle.setText(getText(R.string.challenge_item_end));
                    holder.challengeTime.setText("");
                } else {
                    // Any value other than "-1" or "0" must parse as an integer, or parseInt
                    // throws. For example, "3600" is passed to ChangeToHour.changeToHourMin and
                    // the result is shown after the challenging label.
                    int timeValue = Integer.parseInt(challengeTime);
                    Log.i("timeValue==", String.valueOf(timeValue));
                    String time = ChangeToHour.changeToHourMin(timeValue);
                    holder.challengeTimeStyle.setText(getText(R.string.challenge_item_challenging));
                    holder.challengeTime.setText(time);
                }
                // A new listener is set on each bind, so a reused row opens the challenge it
                // currently shows.
                holder.socialItem.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        String cId = myChallenge.getId();
                        editor.putString("cId", cId);
                        // Rebuilds the style code from the type's position: "daily speed" is index
                        // 3, giving "04". A type missing from the list gives index -1 and the code
                        // "00".
                        editor.putString("challengeStyle", "0" + (CHALLENGE_TYPES.indexOf(myChallenge.getChallengeType()) + 1));
                        editor.commit();
                        // RankingActivity receives cId and challengeStyle only through the shared
                        // preferences written just above.
                        startActivity(new Intent(ChallengeActivity.this, RankingActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    }
                });
                // Drawing any row ends the initial loading indicator.
                progressBar.clearAnimation();
                progressBar.setVisibility(View.GONE);
            }
            return convertView;
        }
    }
}
