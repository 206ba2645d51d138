/*
 * Shows one of two message lists, chosen by the inMsg preference: friend requests or challenge
 * invitations. onResume reads inMsg, userID and token, then calls postMessages if the user is
 * logged in and online. postMessages posts to the matching endpoint and refills mRequests or
 * mInvites from the JSON answer. MyAdapter reads inMsg again on every call to pick the list and
 * what a tap does. A request row calls postAccept, which reloads the list on success. An
 * invitation row saves cId and challengeStyle in preferences and opens RankingActivity.
 */
package com.elmetro.evercross.friends;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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
import com.elmetro.evercross.bean.FriendsInfo;
import com.elmetro.evercross.challenge.ChallengeActivity;
import com.elmetro.evercross.challenge.RankingActivity;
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
 * Incoming friend requests (inMsg "inFriends") or challenge invitations (inMsg "inChallenge").
 */
public class MessageActivity extends Activity implements View.OnClickListener {

    // the names of ChallengeActivity.CHALLENGE_TYPES
    private static final int[] TYPE_TEXTS = {R.string.create_challenge_style01, R.string.create_challenge_style02,
            R.string.create_challenge_style03, R.string.create_challenge_style04,
            R.string.create_challenge_style05, R.string.create_challenge_style06};

    /**
     * preferences is MyApplication.preferences. editor is one editor kept for the row taps, and
     * each tap commits its own puts.
     */
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private ListView mListView;
    private TextView mNoMessage;
    private MyAdapter adapter;
    /**
     * Filled only in friend mode; each entry has id, nickName and portraitUrl set.
     */
    private List<FriendsInfo.FriendsBean> mRequests;
    /**
     * Filled only in invitation mode; each entry has id, challengeType, nickName and portraitUrl
     * set.
     */
    private List<ChallengeInfo.MyRanking> mInvites;
    /**
     * Reread on every onResume, so a change of mode or user takes effect when the screen returns
     * to the front.
     */
    private String inMsg, id, token;
    /**
     * Kept in fields because the anonymous requests return them from getParams, which Volley calls
     * later when it builds the request body.
     */
    private Map<String, String> mapMessages, mapAccept;
    /**
     * Sent unchanged as the limit and size parameters, 0 and 500, of every list request.
     */
    private int limit = 0;
    private int size = 500;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        ((TextView) findViewById(R.id.top_title)).setText(getText(R.string.message_title));
        findViewById(R.id.top_back).setOnClickListener(this);
        mListView = (ListView) findViewById(R.id.message_listView);
        mNoMessage = (TextView) findViewById(R.id.no_message);
        preferences = MyApplication.preferences;
        editor = preferences.edit();
        mRequests = new ArrayList<>();
        mInvites = new ArrayList<>();
        // MyAdapter reads inMsg and both lists directly, so it can exist before any data arrives.
        // With both lists empty it shows no rows.
        adapter = new MyAdapter(this);
        mListView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A missing inMsg means friend requests.
        inMsg = preferences.getString("inMsg", "inFriends");
        id = preferences.getString("userID", "");
        token = preferences.getString("token", "");
        // Nothing is fetched when logged out or offline. The list keeps what it last showed, and
        // only a toast explains why.
        if (preferences.getBoolean("is_login", false)) {
            if (SystemUtility.isNetworkAvailable(this)) {
                postMessages();
            } else {
                Toast.makeText(this, R.string.homefragment_check_network, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.no_login, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.top_back:
                finish();
                break;
            default:
                break;
        }
    }

    private void postMessages() {
        // Captured once so the response is parsed in the mode the request was sent in, even if
        // inMsg changes meanwhile.
        final boolean inChallenge = inMsg.equals("inChallenge");
        String url;
        mapMessages = new HashMap<String, String>();
        mapMessages.put("id", id);
        mapMessages.put("limit", String.valueOf(limit));
        mapMessages.put("size", String.valueOf(size));
        // Invitations use addChallengeShow on the challenge endpoint, and requests use
        // requestAddShow on the friend endpoint. Both send the same id, limit and size.
        if (inChallenge) {
            url = "https://api.challenge-server.example/app/Model/challenge.php";
            mapMessages.put("method", "addChallengeShow");
        } else {
            url = "https://www.app-backend.example/api/Model/friend.php";
            mapMessages.put("method", "requestAddShow");
        }
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                Log.i("Messages====", s);
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    // A status of "0" is success. Any other status shows the server's error text
                    // and keeps the old rows.
                    if (jsonObject.getString("status").equals("0")) {
                        // Both lists are cleared so rows from the other mode never remain; only
                        // the current mode's list is refilled.
                        mRequests.clear();
                        mInvites.clear();
                        // The array key depends on the mode: userArrs for invitations, friends for
                        // requests. A missing key or field throws JSONException, caught below, and
                        // parsing stops at that point.
                        JSONArray jsonArray = jsonObject.getJSONArray(inChallenge ? "userArrs" : "friends");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject o = jsonArray.getJSONObject(i);
                            if (inChallenge) {
                                ChallengeInfo.MyRanking invite = new ChallengeInfo.MyRanking();
                                invite.setId(o.getString("id"));
                                invite.setChallengeType(o.getString("challengeType"));
                                invite.setNickName(o.getString("nickName"));
                                invite.setPortraitUrl(o.getString("portraitUrl"));
                                mInvites.add(invite);
                            } else {
                                FriendsInfo.FriendsBean request = new FriendsInfo.FriendsBean();
                                request.setId(o.getString("id"));
                                request.setNickName(o.getString("nickName"));
                                request.setPortraitUrl(o.getString("portraitUrl"));
                                mRequests.add(request);
                            }
                        }
                        // The empty-state text shows exactly when the server returned an empty
                        // array.
                        mNoMessage.setVisibility(jsonArray.length() == 0 ? View.VISIBLE : View.GONE);
                        adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(MessageActivity.this, jsonObject.getString("error"), Toast.LENGTH_SHORT).show();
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
                // Volley sends this map as the form-encoded POST body.
                return mapMessages;
            }
        };
        VolleySingleton.getVolleySingleton(this).addToRequestQueue(stringRequest);
    }

    // Accepting sends the request back: two crossing requests make a friendship.
    private void postAccept(String friendId) {
        String url = "https://www.carapp.example/carApp/Model/friend.php";
        mapAccept = new HashMap<>();
        // Unlike the list request, which sends the user's id, this request sends the token, with
        // the requester's id as friendId.
        mapAccept.put("token", token);
        mapAccept.put("friendId", friendId);
        mapAccept.put("method", "requestAdd");
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    if (object.getString("status").equals("0")) {
                        Toast.makeText(MessageActivity.this, R.string.message_accepted, Toast.LENGTH_SHORT).show();
                        // On success the list is fetched again, so the accepted request disappears
                        // only if the server no longer returns it.
                        postMessages();
                    } else {
                        Toast.makeText(MessageActivity.this, object.getString("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return mapAccept;
            }
        };
        VolleySingleton.getVolleySingleton(this).addToRequestQueue(stringRequest);
    }

    static class ViewHolder {
        public CircleImageView logo;
        public TextView name, info;
        public LinearLayout item;
    }

    /**
     * Keeps no mode of its own and reads inMsg on each call, so getCount, getItem and getView
     * agree with each other while inMsg is unchanged.
     */
    public class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private ImageLoader loader;

        private MyAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
            loader = new ImageLoader();
        }

        @Override
        public int getCount() {
            // In invitation mode the count is mInvites.size(). For any other inMsg value,
            // including an unknown one, it is mRequests.size().
            return "inChallenge".equals(inMsg) ? mInvites.size() : mRequests.size();
        }

        @Override
        public Object getItem(int position) {
            return "inChallenge".equals(inMsg) ? mInvites.get(position) : mRequests.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Each row's views are looked up once and cached in a ViewHolder tag. Recycled rows
            // reuse them, so every field below is set again for each position.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.item_message, null);
                holder.logo = (CircleImageView) convertView.findViewById(R.id.message_item_logo);
                holder.name = (TextView) convertView.findViewById(R.id.message_item_name);
                holder.info = (TextView) convertView.findViewById(R.id.message_item_info);
                holder.item = (LinearLayout) convertView.findViewById(R.id.message_item);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // host is the base joined in front of the relative portrait path, and the two modes
            // use different bases.
            String nickName, portrait, host;
            if ("inChallenge".equals(inMsg)) {
                final ChallengeInfo.MyRanking invite = mInvites.get(position);
                nickName = invite.getNickName();
                portrait = invite.getPortraitUrl();
                host = "http://api.challenge-server.example/";
                // The invitation type's position in CHALLENGE_TYPES, or -1 when the type is not
                // listed.
                int type = ChallengeActivity.CHALLENGE_TYPES.indexOf(invite.getChallengeType());
                // The index plus one, with a leading 0: index 2 gives "03", and an unlisted type
                // (-1) gives "00".
                final String style = "0" + (type + 1);
                holder.info.setText(getString(R.string.message_invite,
                        type >= 0 ? getString(TYPE_TEXTS[type]) : invite.getChallengeType()));
                holder.item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // RankingActivity gets cId and challengeStyle through preferences, so both
                        // are committed before startActivity.
                        editor.putString("cId", invite.getId());
                        editor.putString("challengeStyle", style);
                        editor.commit();
                        // If a RankingActivity is already in the task, FLAG_ACTIVITY_CLEAR_TOP
                        // closes the screens above it instead of stacking another copy.
                        startActivity(new Intent(MessageActivity.this, RankingActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    }
                });
            } else {
                final FriendsInfo.FriendsBean request = mRequests.get(position);
                nickName = request.getNickName();
                portrait = request.getPortraitUrl();
                host = "http://www.app-backend.example/";
                holder.info.setText(getText(R.string.message_request));
                holder.item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap sends the accept at once, with no confirmation.
                        postAccept(request.getId());
                    }
                });
            }
            holder.name.setText(nickName);
            // The literal text "null" and the empty string both count as no portrait and show
            // friends_logo.
            if (!portrait.equals("null") && !portrait.equals("")) {
                // The tag is set before loading, so ImageLoader applies the bitmap only if this
                // row still shows this url when the download ends.
                holder.logo.setTag(host + portrait);
                loader.showImageByAsyncTask(holder.logo, host + portrait);
            } else {
                holder.logo.setImageResource(R.mipmap.friends_logo);
            }
            return convertView;
        }
    }
}
