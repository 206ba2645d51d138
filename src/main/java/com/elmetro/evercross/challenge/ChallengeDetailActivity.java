/*
 * Shows one challenge's details and its ranking list. Each time the screen resumes, it reads the
 * challenge style, ids, token and distance unit from shared preferences and fills the header for
 * one of six styles. If the user is logged in and online, it then posts a challengeScore request,
 * and the reply sets the remaining time and refills mList, which the inner adapter draws. The quit
 * button opens a confirm dialog whose OK sends outChallenge, and the isQuitting flag blocks the
 * other buttons until that ends. A swipe refresh empties the list and asks again after a delay.
 */
package com.elmetro.evercross.challenge;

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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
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
import com.elmetro.evercross.bean.ChallengeInfo;
import com.elmetro.evercross.friends.PersonalProfileActivity;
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
 * The activity is its own swipe-refresh and click listener, so onRefresh and onClick below receive
 * those events directly.
 */
public class ChallengeDetailActivity extends Activity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    /**
     * Holds a code from "01" to "06" that picks the header texts and logo in onResume; any other
     * value leaves the layout's defaults showing.
     */
    private String challengeStyle;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private boolean isLogin;
    private TextView mTitle;
    /**
     * All three are reloaded in each onResume. uId and cId are sent with challengeScore, and cId
     * and token with outChallenge.
     */
    private String uId, cId, token;
    private ImageView mDetailLogo;
    private TextView mDetailStyleTv, mDetaileInfoTv;
    private TextView mDetailRestTv;
    private ListView mListView;
    /**
     * Each map is rebuilt right before its request is created and is handed back by that request's
     * getParams override, which reads the field.
     */
    private Map<String, String> mapDetail;
    private Map<String, String> mapQuit;
    /**
     * One list shared by the challengeScore reply, onRefresh and MyAdapter, which reads this field
     * for its count and rows.
     */
    private List<ChallengeInfo.MyRanking> mList;
    private MyAdapter adapter;
    private ImageLoader loader;
    private String friendId, picture_path;
    private SwipeRefreshLayout mSwipeLayout;
    /**
     * Message code that mHandler answers by re-sending challengeScore.
     */
    private static final int REFRESH_COMPLETE = 0X110;
    private String mUnit;
    /**
     * Scratch values overwritten for every row drawn in getView; they hold no state between rows.
     */
    private float mTopSpeedShow, mTopDistantShow;
    /**
     * Multiplier applied to metric values in getView: 0.6213712 when the unit is MPH, otherwise 1.
     */
    private double num;
    /**
     * Set when the quit dialog opens so a second tap cannot stack dialogs or leave the screen
     * while a quit is pending.
     */
    private boolean isQuitting = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_challenge_detail);
        // initView must run before initEvent, because initEvent attaches listeners to mSwipeLayout
        // and mListView, which are found here.
        initView();
        initEvent();
    }

    private void initView() {
        mTitle = (TextView) findViewById(R.id.top_title);

        mDetailLogo = (ImageView) findViewById(R.id.detail_logo);
        mDetailStyleTv = (TextView) findViewById(R.id.detail_style);
        mDetaileInfoTv = (TextView) findViewById(R.id.detail_style_info);
        mDetailRestTv = (TextView) findViewById(R.id.detail_challenge_rest);
        mListView = (ListView) findViewById(R.id.detail_listView);
        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.id_swipe_ly);
        // These four colours are the ones the refresh spinner cycles through.
        mSwipeLayout.setColorSchemeColors(getResources().getColor(android.R.color.holo_blue_bright), getResources().getColor(android.R.color.holo_green_light), getResources().getColor(android.R.color.holo_orange_light), getResources().getColor(android.R.color.holo_red_light));
    }

    private void initEvent() {
        // Uses the application-wide preferences object; the editor writes addFriendType and
        // friend_id for the screens opened from here.
        preferences = MyApplication.preferences;
        editor = preferences.edit();
        findViewById(R.id.top_back).setOnClickListener(this);
        findViewById(R.id.invite_more).setOnClickListener(this);
        findViewById(R.id.detail_quick).setOnClickListener(this);

        mSwipeLayout.setOnRefreshListener(this);

        // Pull-to-refresh is enabled only while the first row is visible, so a downward drag in
        // the middle of the list scrolls the list instead of starting a refresh.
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

        // The list starts empty, and the adapter is built now but attached to mListView only after
        // the first successful challengeScore reply.
        mList = new ArrayList<>();
        adapter = new MyAdapter(ChallengeDetailActivity.this, mList);

        loader = new ImageLoader();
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

    @Override
    protected void onResume() {
        super.onResume();

        // Values are read here rather than in onCreate, so changes made on other screens show up
        // on return. The defaults are style "01", logged out, empty ids and MPH.
        challengeStyle = preferences.getString("challengeStyle", "01");
        isLogin = preferences.getBoolean("is_login", false);
        uId = preferences.getString("userID", "");
        cId = preferences.getString("cId", "");
        token = preferences.getString("token", "");
        mUnit = preferences.getString("Unit", "MPH");
        // km -> miles factor
        if (mUnit.equals("MPH")) {
            num = 0.6213712;
        } else {
            num = 1;
        }

        // Each style sets four views together: the title, the logo, the style name and the style
        // description.
        if (challengeStyle.equals("01")) {
            mTitle.setText(getText(R.string.create_second_30));
            mDetailLogo.setImageResource(R.mipmap.detail_logo01);
            mDetailStyleTv.setText(getText(R.string.create_challenge_style01));
            mDetaileInfoTv.setText(getText(R.string.detail_challenge_style01_info));
        } else if (challengeStyle.equals("02")) {
            mTitle.setText(getText(R.string.create_distance_100));
            mDetailLogo.setImageResource(R.mipmap.detail_logo02);
            mDetailStyleTv.setText(getText(R.string.create_challenge_style02));
            mDetaileInfoTv.setText(getText(R.string.create_challenge_style02_info));
        } else if (challengeStyle.equals("03")) {
            mTitle.setText(getText(R.string.create_daily_distance));
            mDetailLogo.setImageResource(R.mipmap.detail_logo03);
            mDetailStyleTv.setText(getText(R.string.create_challenge_style03));
            mDetaileInfoTv.setText(getText(R.string.create_challenge_style03_info));
        } else if (challengeStyle.equals("04")) {
            mTitle.setText(getText(R.string.create_daily_speed));
            mDetailLogo.setImageResource(R.mipmap.detail_logo04);
            mDetailStyleTv.setText(getText(R.string.create_challenge_style04));
            mDetaileInfoTv.setText(getText(R.string.create_challenge_style04_info));
        } else if (challengeStyle.equals("05")) {
            mTitle.setText(getText(R.string.create_weekly_distance));
            mDetailLogo.setImageResource(R.mipmap.detail_logo05);
            mDetailStyleTv.setText(getText(R.string.create_challenge_style05));
            mDetaileInfoTv.setText(getText(R.string.create_challenge_style05_info));
        } else if (challengeStyle.equals("06")) {
            mTitle.setText(getText(R.string.create_weekly_speed));
            mDetailLogo.setImageResource(R.mipmap.detail_logo06);
            mDetailStyleTv.setText(getText(R.string.create_challenge_style06));
            mDetaileInfoTv.setText(getText(R.string.create_challenge_style06_info));
        }

        // With no login or no network, no request is made and the list keeps whatever rows it
        // already had.
        if (isLogin && SystemUtility.isNetworkAvailable(this)) {
            postChallengeDetail();
        }

    }

    /**
     * Posts uid, cid and method=challengeScore. Only a reply with status "0" changes the screen;
     * any other status is ignored without a message.
     */
    private void postChallengeDetail() {
        String method = "challengeScore";
        String url = "https://www.rideapp.example/app/Model/challenge.php";
        mapDetail = new HashMap<>();
        mapDetail.put("uid", uId);
        mapDetail.put("cid", cId);
        mapDetail.put("method", method);

        StringRequest stringRequest = new StringRequest(
                Request.Method.POST, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.i("challengeScore==", response);
                try {
                    JSONObject object = new JSONObject(response);
                    String status = object.getString("status");
                    if (status.equals("0")) {
                        // "-1": not started, "0": ended, otherwise seconds left
                        String flag = object.getString("surplusTime");
                        if (flag.equals("-1")) {
                            findViewById(R.id.invite_more).setVisibility(View.VISIBLE);
                            ((TextView) findViewById(R.id.detail_under_way)).setText(getText(R.string.challenge_item_not_stare));
                            mDetailRestTv.setText("0h:0min");
                        } else if (flag.equals("0")) {
                            findViewById(R.id.invite_more).setVisibility(View.GONE);
                            ((TextView) findViewById(R.id.detail_under_way)).setText(getText(R.string.under_way_end));
                            mDetailRestTv.setText("0h:0min");
                        } else {
                            findViewById(R.id.invite_more).setVisibility(View.VISIBLE);
                            ((TextView) findViewById(R.id.detail_under_way)).setText(getText(R.string.under_way));
                            // Turns seconds into hours and minutes with integer maths. For
                            // example, 5430 gives 5430/3600 = 1 and (5430 % 3600)/60 = 1830/60 =
                            // 30, so the text is "1h:30min". Leftover seconds are dropped.
                            int surplusTime = Integer.parseInt(flag);
                            mDetailRestTv.setText(surplusTime / 3600 + "h:" + (surplusTime % 3600) / 60 + "min");
                        }


                        // The rows replace mList's contents, so a return does not repeat them. A
                        // missing "userArr" key throws JSONException, which is
                        // caught below, so the adapter is not attached for that response.
                        JSONArray jsonArray = object.getJSONArray("userArr");
                        mList.clear();
                        // An empty array leaves mList empty, and the adapter is still attached
                        // below, so the list shows no rows.
                        if (jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                ChallengeInfo.MyRanking userArr = new ChallengeInfo.MyRanking();

                                userArr.setId(jsonObject.getString("id"));
                                userArr.setNickName(jsonObject.getString("nickName"));
                                userArr.setPortraitUrl(jsonObject.getString("portraitUrl"));
                                userArr.setTopSpeed(jsonObject.getString("topSpeed"));
                                userArr.setTotalMileage(jsonObject.getString("totalMileage"));

                                mList.add(userArr);
                            }
                        }

                        // The adapter is notified and then attached again on every reply;
                        // attaching it again makes the ListView read mList from the start.
                        adapter.notifyDataSetChanged();
                        mListView.setAdapter(adapter);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // A network error is only logged, and the header and list keep their previous
                // contents.
                Log.e("volleyerror", "erro2");
            }
        }) {
            // Volley calls this to get the form body of the POST, so whatever mapDetail holds at
            // that time is what gets sent.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return mapDetail;
            }
        };

        VolleySingleton.getVolleySingleton(this).addToRequestQueue(stringRequest);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.top_back:
                // While isQuitting is true, back, invite and a second quit dialog are all ignored.
                // isQuitting is cleared by the dialog's Cancel button or by any reply to
                // outChallenge.
                if (!isQuitting) {
                    finish();
                }
                break;

            case R.id.invite_more:
                if (!isQuitting) {
                    // commit writes "02" synchronously, so the value is in the preferences before
                    // InviteFriendsActivity starts.
                    editor.putString("addFriendType", "02").commit();
                    startActivity(new Intent(ChallengeDetailActivity.this, InviteFriendsActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                }
                break;

            case R.id.detail_quick:
                if (!isQuitting) {
                    isQuitting = true;
                    showQuit();
                }
                break;
        }
    }

    /**
     * Reuses the generic dialog_confirm layout and swaps in the quit question and a "yes" label
     * for the OK button.
     */
    private void showQuit() {
        final Dialog dialog = new Dialog(ChallengeDetailActivity.this, R.style.dialog_warn);
        View rootView = LayoutInflater.from(ChallengeDetailActivity.this).inflate(R.layout.dialog_confirm, null);
        dialog.setContentView(rootView);
        ((TextView) dialog.findViewById(R.id.tv_info_value)).setText(getText(R.string.detail_quick_info));
        ((TextView) dialog.findViewById(R.id.dialog_ok)).setText(getText(R.string.yes));
        dialog.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel is the only path besides a server reply that clears isQuitting.
                isQuitting = false;
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.dialog_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog closes before the request is sent. isQuitting stays true until the reply
                // arrives.
                dialog.dismiss();
                quitChallenge();
            }
        });
        // Outside touches cannot close the dialog. Closing it that way would skip the Cancel
        // handler that clears isQuitting.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Posts cid, token and method=outChallenge; the reply decides whether the screen closes.
     */
    private void quitChallenge() {
        String method = "outChallenge";
        String url = "https://www.rideapp.example/app/Model/challenge.php";
        mapQuit = new HashMap<>();
        mapQuit.put("cid", cId);
        mapQuit.put("token", token);
        mapQuit.put("method", method);

        StringRequest stringRequest = new StringRequest(
                Request.Method.POST, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // The flag is cleared before parsing, so the buttons work again after any reply,
                // including one whose JSON fails to parse.
                isQuitting = false;
                Log.d("outChallenge_s====", response);
                try {
                    JSONObject object = new JSONObject(response);
                    String status = object.getString("status");
                    if (status.equals("0")) {
                        isQuitting = false;
                        Toast.makeText(ChallengeDetailActivity.this, getText(R.string.detail_quick_succeed), Toast.LENGTH_SHORT).show();
                        // On success, the app returns to ChallengeActivity. CLEAR_TOP removes
                        // activities stacked above an existing instance of it, and finish closes
                        // this screen as well.
                        startActivity(new Intent(ChallengeDetailActivity.this, ChallengeActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                        finish();
                    } else {
                        // On a non-"0" status, the server's "error" text is shown. If that key is
                        // missing, a JSONException is thrown and caught below without any toast.
                        Toast.makeText(ChallengeDetailActivity.this, object.getString("error"), Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // A transport failure also clears the flag and shows the network-check message, so
                // the user can try quitting again.
                isQuitting = false;
                Log.e("volleyerror", "erro2");
                Toast.makeText(ChallengeDetailActivity.this, R.string.homefragment_check_network, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return mapQuit;
            }
        };

        VolleySingleton.getVolleySingleton(this).addToRequestQueue(stringRequest);

    }

    /**
     * The Handler is created with the activity on the main thread, so handleMessage runs there and
     * may touch views directly.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFRESH_COMPLETE:
                    postChallengeDetail();
                    // The spinner stops as soon as the request is queued, not when its reply
                    // arrives; the list fills later, when onResponse runs.
                    mSwipeLayout.setRefreshing(false);
                    break;
            }
        }
    };

    @Override
    public void onRefresh() {
        // When logged in, the rows disappear at once and the request goes out 2000 ms later
        // through mHandler. When logged out, the spinner is stopped right away and nothing is
        // fetched.
        if (isLogin) {
            mList.clear();
            adapter.notifyDataSetChanged();
            mHandler.sendEmptyMessageDelayed(REFRESH_COMPLETE, 2000);
        } else {
            mSwipeLayout.setRefreshing(false);
        }
    }

    /**
     * Draws one ranking row per entry in the activity's mList. Units and number formatting depend
     * on mUnit and num, which are set in onResume.
     */
    public class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater = null;
        private ImageLoader loader;

        /**
         * The list argument is not stored; getCount and getItem read the enclosing activity's
         * mList field.
         */
        private MyAdapter(Context context, List<ChallengeInfo.MyRanking> list) {
            mInflater = LayoutInflater.from(context);
            // The adapter keeps its own ImageLoader for the portrait downloads started in getView.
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
            // A row's id is its position, so ids change whenever mList is refilled.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row view is inflated only when no recycled one is offered; its child views are
            // cached in a ViewHolder kept as the view's tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.item_challenge_detail_list, null);
                holder.logo = (CircleImageView) convertView.findViewById(R.id.friends_item_logo);
                holder.personName = (TextView) convertView.findViewById(R.id.friends_item_name);
                holder.totalMileage = (TextView) convertView.findViewById(R.id.friends_item_distance);
                holder.topSpeed = (TextView) convertView.findViewById(R.id.friends_item_top_speed);
                holder.socialItem = (LinearLayout) convertView.findViewById(R.id.social_item);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (position >= 0) {
                final ChallengeInfo.MyRanking friendsBean = mList.get(position);
                picture_path = friendsBean.getPortraitUrl();
                Log.i("picture_path000==", picture_path);
                // The server may send the literal text "null" for a missing portrait. That case
                // and an empty path both get the default image, which also replaces a picture left
                // over in a recycled view.
                if (picture_path.equals("null") || picture_path.equals("") || picture_path == null) {
                    holder.logo.setImageResource(R.mipmap.friends_logo);
                } else {
                    // Portrait paths are relative, so the site root is prefixed before loading.
                    // The view's tag is set to the full URL asked for.
                    picture_path = "https://www.rideapp.example/" + picture_path;
                    holder.logo.setTag(picture_path);
                    loader.showImageByAsyncTask(holder.logo, picture_path);
                }

                String nickName = friendsBean.getNickName();
                holder.personName.setText(nickName);

                // speed comes in m/s, mileage in metres
                if (mUnit.equals("MPH")) {
                    mTopSpeedShow = (float) (Double.parseDouble(friendsBean.getTopSpeed()) * num * 3.6);
                    mTopDistantShow = (float) (Double.parseDouble(friendsBean.getTotalMileage()) * num / 1000);

                    // The shown speed is capped at 12 mph. For example, 8 m/s works out to about
                    // 17.90 mph but is displayed as "12.00 mph".
                    if (mTopSpeedShow > 12) mTopSpeedShow = 12;
                    holder.topSpeed.setText(String.format("%.2f", mTopSpeedShow) + " mph");
                    holder.totalMileage.setText(String.format("%.2f", mTopDistantShow) + " miles");
                } else {
                    // With num = 1, this is a plain metric conversion: 5 m/s becomes 18.00 km/h
                    // and 16093.44 m becomes 16.09 km.
                    mTopSpeedShow = (float) (Double.parseDouble(friendsBean.getTopSpeed()) * num * 3.6);
                    mTopDistantShow = (float) (Double.parseDouble(friendsBean.getTotalMileage()) * num / 1000);

                    // The shown speed is capped at 20 km/h. For example, 8 m/s is 28.8 km/h but is
                    // displayed as "20.00 km/h".
                    if (mTopSpeedShow > 20) mTopSpeedShow = 20;
                    holder.topSpeed.setText(String.format("%.2f", mTopSpeedShow) + " km/h");
                    holder.totalMileage.setText(String.format("%.2f", mTopDistantShow) + " km");
                }

                // The click listener is set again on every getView, so a recycled row always opens
                // the profile of the entry it now shows.
                holder.socialItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        friendId = friendsBean.getId();
                        // The id is committed before PersonalProfileActivity starts, so it is
                        // already in the preferences when that screen reads them.
                        editor.putString("friend_id", friendId);
                        editor.commit();
                        startActivity(new Intent(ChallengeDetailActivity.this, PersonalProfileActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    }
                });
            }

            return convertView;
        }
    }

    /**
     * Static holder for one row's child views, so scrolling does not repeat findViewById for every
     * row shown.
     */
    static class ViewHolder {
        public CircleImageView logo;
        public TextView personName;
        public TextView totalMileage;
        public TextView topSpeed;
        public LinearLayout socialItem;
    }

}
