/*
 * Searches other users by name and sends friend requests to a remote PHP endpoint, showing the
 * matches in a list. A search click passes four checks: non-empty text, login, network and a
 * two-second throttle. It then clears the list and posts the query through the shared Volley
 * queue, and the response listener fills mList for the adapter to draw. Rows whose friend status
 * allows it get an add button that stores that row's id in friendId and posts a request. User id,
 * token and login state come from the app's shared preferences and are reread in onResume.
 */
package com.elmetro.evercross.friends;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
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

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 搜索好友
 */

public class AddFriendsActivity extends Activity implements View.OnClickListener {
    private EditText mSearchEt;
    private ListView mListView;
    private List<FriendsInfo.SearchBean> mList;
    private MyAdapter adapter;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    /**
     * id and token are filled in onResume and sent with the requests; picture_path is overwritten
     * by getView for every row it draws.
     */
    private String id, token, picture_path;
    /**
     * friendId is what postAddFriend sends; getView writes it for each row drawn, and the add
     * button writes it again just before posting.
     */
    private String url, searchValue, friendName, friendId;
    private static final String TAG = "AddFriendsActivity";
    Map<String, String> mapSearch, mapAddFriend;
    private boolean isLogin;
    private Handler handler;
    /**
     * Sent as strings with every search; the shown code never changes them, so each query sends
     * limit 0 and size 500.
     */
    private int limit = 0;
    private int size = 500;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_friends);
        initView();
        initEvent();
    }

    private void initView() {
        ((TextView) findViewById(R.id.top_title)).setText(getText(R.string.add_friends_title));
        mSearchEt = (EditText) findViewById(R.id.friends_search_et);
        mListView = (ListView) findViewById(R.id.add_friends_listView);
    }

    private void initEvent() {
        findViewById(R.id.top_back).setOnClickListener(this);
        findViewById(R.id.add_friends_search).setOnClickListener(this);
        findViewById(R.id.add_friends_contacts).setOnClickListener(this);

        // MyApplication.preferences must already be set when this activity starts, or edit() fails
        // with a NullPointerException.
        preferences = MyApplication.preferences;
        editor = preferences.edit();

        handler = new Handler();
        // The adapter is built here but only attached to the ListView in the search response
        // listener.
        mList = new ArrayList<>();
        adapter = new MyAdapter(this, mList);
    }

    private boolean processFlag = true; // 防止搜索按钮多次点击操作

    /**
     * Closes the throttle; TimeThread reopens it two seconds later.
     */
    private synchronized void setProcessFlag() {
        processFlag = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reread on every resume, so the next request uses values saved while this activity was
        // paused; the defaults are empty strings and false.
        id = preferences.getString("userID", "");
        token = preferences.getString("token", "");
        isLogin = preferences.getBoolean("is_login", false);//获取登录状态

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.top_back:
                finish();
                break;

            case R.id.add_friends_search:

                if (!(mSearchEt.getText().toString().trim().isEmpty())) {
                    // When not logged in the click does nothing and shows no message.
                    if (isLogin) {
                        boolean isNet = SystemUtility.isNetworkAvailable(AddFriendsActivity.this);
                        if (isNet) {
                            // Example: taps at 0 s and 1 s post only once, while a tap at 2.5 s
                            // posts again.
                            if (processFlag) {
                                setProcessFlag();
                                // The list must be cleared before posting because the response
                                // listener only appends, so old results would otherwise stay above
                                // the new ones.
                                mList.clear();
                                adapter.notifyDataSetChanged();// 刷新数据
                                postUserName();
                                //限定时间，在规定时间内只能搜索一次
                                new TimeThread().start();
                            }
                        } else {
                            Toast.makeText(AddFriendsActivity.this,
                                    R.string.homefragment_check_network, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                } else {
                    // Text that is empty or only whitespace empties the list without sending any
                    // request.
                    mList.clear();
                    adapter.notifyDataSetChanged();// 刷新数据
                }
                break;
            case R.id.add_friends_contacts:
                Intent intent = new Intent(AddFriendsActivity.this, ContactsActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    //时间控制器，在规定时间内只能操作一次
    private class TimeThread extends Thread {
        @Override
        public void run() {
            try {
                // The sleep runs on this worker thread, so the UI never blocks; resetting
                // processFlag is its only effect.
                sleep(2000);
                processFlag = true;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * *获取搜索结果
     * post的参数有:id,limit,size,searchUser和method,所返回结果应该有id,nickName,portraitUrl,friendStatus
     */
    private void postUserName() {
        // The trimmed text becomes searchUser; the field is not read anywhere else in the shown
        // code.
        friendName = mSearchEt.getText().toString().trim();
        url = "https://www.carapp.example/carApp/Model/friend.php";
        String methodSearch = "searchAddUser";
        // getParams below returns this map, so the request sends exactly these five fields as POST
        // form data.
        mapSearch = new HashMap<>();
        mapSearch.put("id", id);
        mapSearch.put("limit", String.valueOf(limit));
        mapSearch.put("size", String.valueOf(size));
        mapSearch.put("searchUser", friendName);
        mapSearch.put("method", methodSearch);
        Log.i(TAG, "SearchFriends====" + friendName);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i(TAG, "SearchFriends====" + response);
                        try {
                            JSONObject object = new JSONObject(response);
                            String status = object.getString("status");
                            // Status "0" means success, and any other value shows the server's
                            // "error" text. A JSON parse error or missing key is only printed,
                            // with no toast, so the list stays cleared.
                            if (status.equals("0")) {
                                JSONArray userList = object.getJSONArray("users");
                                Log.i(TAG, "SearchFriends_length====" + userList.length());
                                // With zero users the list stays empty and only a toast tells the
                                // user.
                                if (userList.length() <= 0) {
                                    Toast.makeText(AddFriendsActivity.this, R.string.no_results,
                                            Toast.LENGTH_SHORT).show();
                                } else {
                                    for (int i = 0; i < userList.length(); i++) {
                                        JSONObject arr = userList.getJSONObject(i);
                                        FriendsInfo.SearchBean searchInfo = new FriendsInfo.SearchBean();
                                        searchInfo.setId(arr.getString("id"));
                                        searchInfo.setNickName(arr.getString("nickName"));
                                        searchInfo.setPortraitUrl(arr.getString("portraitUrl"));
                                        searchInfo.setFriendStatus(arr.getString("friendStatus"));
                                        mList.add(searchInfo);
                                    }
                                    adapter.notifyDataSetChanged();// 刷新数据
                                    // The ListView first gets the adapter here, so before the
                                    // first successful search it has no adapter at all.
                                    mListView.setAdapter(adapter);
                                }
                            } else {
                                Toast.makeText(AddFriendsActivity.this, object.getString("error"),
                                        Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Any Volley failure, such as a timeout or an HTTP error status, lands
                        // here with the same network message.
                        Toast.makeText(AddFriendsActivity.this, R.string.homefragment_check_network,
                                Toast.LENGTH_SHORT).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                return mapSearch;
            }
        };
        VolleySingleton.getVolleySingleton(AddFriendsActivity.this).addToRequestQueue(stringRequest);
    }

    /**
     * *添加好友
     * post的参数有:token,friendId,method
     */
    private void postAddFriend() {
        // Same endpoint as the search; the method field selects which action the server runs.
        String addFriendUrl = "https://www.carapp.example/carApp/Model/friend.php";
        String methodAddFriend = "requestAdd";
        mapAddFriend = new HashMap<>();
        mapAddFriend.put("token", token);
        mapAddFriend.put("friendId", friendId);
        mapAddFriend.put("method", methodAddFriend);
        Log.i("AddFriend_post==", friendId + " " + methodAddFriend);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, addFriendUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, "bbb_AddFriend====" + response);

                        try {
                            JSONObject object = new JSONObject(response);
                            String status = object.getString("status");
                            // On success the list is not refreshed; the waiting icon set by the
                            // click stays until the row is redrawn.
                            if (status.equals("0")) {
                                Toast.makeText(AddFriendsActivity.this, R.string.search_friends_succeed,
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(AddFriendsActivity.this, object.getString("error"),
                                        Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(AddFriendsActivity.this, R.string.homefragment_check_network,
                                Toast.LENGTH_SHORT).show();
                        adapter.notifyDataSetChanged();   // the rows show their add buttons again
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                return mapAddFriend;
            }
        };
        VolleySingleton.getVolleySingleton(AddFriendsActivity.this).addToRequestQueue(stringRequest);
    }

    /**
     * Holds a row's views in the convertView tag so recycled rows skip the findViewById lookups.
     */
    static class ViewHolder {
        public CircleImageView img;
        public TextView title;
        public TextView mEmail;
        public ImageView addIv;

    }

    public class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater = null;
        private ImageLoader loader;

        private MyAdapter(Context context, List<FriendsInfo.SearchBean> list) {
            mInflater = LayoutInflater.from(context);
            loader = new ImageLoader();
        }

        @Override
        public int getCount() {
            // Reads the activity's mList field directly, so changes to it appear after
            // notifyDataSetChanged.
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Only a brand-new row is inflated, with a null parent; a recycled row reuses the
            // holder stored in its tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.item_add_friends, null);
                holder.img = (CircleImageView) convertView.findViewById(R.id.add_friends_logo);
                holder.title = (TextView) convertView.findViewById(R.id.add_friends_name);
                holder.mEmail = (TextView) convertView.findViewById(R.id.add_friends_email);
                holder.addIv = (ImageView) convertView.findViewById(R.id.add_friends_iv);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (position >= 0) {
                final FriendsInfo.SearchBean searchInfo = mList.get(position);
                String nickname;
                picture_path = searchInfo.getPortraitUrl();
                Log.e("picture_paths==", picture_path);
                // A portrait given as the text "null" or as an empty string falls back to the
                // bundled logo.
                if ((!picture_path.equals("null")) && (!picture_path.equals(""))
                        && (picture_path != null)) {
                    picture_path = "http://www.carapp.example/" + picture_path;
                    Log.e("picture_path_setTag==", picture_path);
                    // The view's tag holds the same URL that is handed to the loader for this row.
                    holder.img.setTag(picture_path);
                    loader.showImageByAsyncTask(holder.img, picture_path);
                } else {
                    holder.img.setImageResource(R.mipmap.friends_logo);
                }
                nickname = searchInfo.getNickName();
                String status = searchInfo.getFriendStatus();
                Log.i(TAG, "friendStatus==" + status);
                // Status "1" draws the waiting icon and "3" the friends_press icon, both not
                // clickable; every other value gets an active add button.
                if (status.equals("1")) {
                    holder.addIv.setImageResource(R.mipmap.waiting);
                    holder.addIv.setClickable(false);
                } else if (status.equals("3")) {
                    holder.addIv.setImageResource(R.mipmap.friends_press);
                    holder.addIv.setClickable(false);
                } else {
                    holder.addIv.setImageResource(R.mipmap.friends_add_logo);
                    // Clickability is set in every branch because a recycled row may arrive from a
                    // row with a different status.
                    holder.addIv.setClickable(true);
                    holder.addIv.setTag(position);
                    holder.addIv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // postAddFriend reads the field rather than taking an argument, so the
                            // id of this row must be stored first.
                            friendId = searchInfo.getId();
                            postAddFriend();
                            // Only the view changes; searchInfo keeps its status, so the next
                            // getView for this row draws the add button again.
                            holder.addIv.setImageResource(R.mipmap.waiting);
                            holder.addIv.setClickable(false);
                        }
                    });
                }
                holder.title.setText(nickname);

                // The email line is hidden for every row.
                holder.mEmail.setVisibility(View.GONE);
                // After a full pass friendId holds the id of the last row drawn, until an add
                // click sets it again.
                friendId = searchInfo.getId();
            }
            return convertView;

        }
    }

    /**
     * Downloads one bitmap on its own thread and hands it back through the given handler to set on
     * the image view.
     */
    public class ImageThread extends Thread {
        String url, picturePath;
        Handler handler;
        ImageView imageView;

        public ImageThread(String str, Handler handler, ImageView imageView, String paths) {
            url = str;
            this.handler = handler;
            this.imageView = imageView;
            picturePath = paths;
            Log.i("img_url==", str);
            Log.i("img_url01==", paths);

        }

        @Override
        public void run() {
            URL mURL;
            // A URL that is only the bare host, meaning an empty portrait path, shows the bundled
            // logo with no download.
            if (url.equals("http://www.carapp.example/")) {
                imageView.setImageResource(R.mipmap.friends_logo);
            } else {
                try {
                    mURL = new URL(url);
                    // decodeStream returns null when the bytes are not an image, and that null is
                    // then set on the view.
                    final Bitmap bitmap = BitmapFactory.decodeStream(mURL.openStream());

                    // Setting the bitmap is posted to the handler so the view is touched on the
                    // handler's thread, not this worker.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.i("img_url_bitmap==", String.valueOf(bitmap));
                            imageView.setImageBitmap(bitmap);
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // With no Runnable given to this Thread, super.run() does nothing.
            super.run();
        }
    }
}
