/*
 * Shows the signed-in user's phone contacts in two lists: those the server reports as registered
 * users, which can be sent friend requests, and the rest, which can be invited by text message.
 * readAllContacts runs once in onCreate, turns every contact number into a "name":"number"
 * fragment, and saves the joined string in preferences. Each onResume, postMyContacts sends that
 * string to the server and fills mList and mPhonesList from the reply. The two adapters read those
 * shared lists directly. A friend request or an SMS invite clears both lists and posts the
 * contacts again, so the rows come back with fresh statuses.
 */
package com.elmetro.evercross.friends;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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
import com.elmetro.evercross.sports.MotionRecordActivity;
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
 * Function : 加好友或通讯录界面.
 */

public class ContactsActivity extends Activity implements View.OnClickListener {

    private ListView mListView;
    private ListView mPhonesListView;
    /**
     * contactsString is null when a new instance starts, and readAllContacts appends to it, so the
     * saved value begins with the text "null". onResume later replaces it with the stored
     * preference.
     */
    private String contactsString, name, plainNumber, inContacts, id, url, method, picture_path;
    private Handler handler, phonesHandler;
    private SharedPreferences preferences;
    private String phoneNumber, spacelessNumber, phoneNo;
    private SharedPreferences.Editor editor;
    private MyAdapter adapter;
    private PhonesAdapter phonesAdapter;
    /**
     * Both response handlers append to these lists, and both adapters read them, so they must be
     * cleared before each new post or rows would repeat.
     */
    private List<FriendsInfo.FriendsBean> mList;
    private List<FriendsInfo.PhonesBean> mPhonesList;
    private JSONArray jsonArrayUserArr, jsonArrayPhones;
    private boolean isLogin, isNetUse;
    /**
     * Built again on every post, and returned by the request's getParams as the form fields.
     */
    private Map<String, String> map, mapAddFriend;
    private String token;
    /**
     * Set by the row's add-button click just before postAddFriend reads it, so only one pending id
     * is held at a time.
     */
    private String addId;
    private String addFriendUrl;
    private int limit = 0;
    private int size = 500;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts);
        // The editor is kept so readAllContacts can save the growing contact string after each
        // contact.
        preferences = MyApplication.preferences;
        editor = preferences.edit();
        initView();
        initEvent();//监听事件
        // Runs after the adapters exist and before onResume, so onResume reads the contact string
        // this call just saved.
        readAllContacts();
    }

    //初始化
    private void initView() {
        TextView title = (TextView) findViewById(R.id.top_title);
        title.setText(getText(R.string.add_friends_contacts));
        mListView = (ListView) findViewById(R.id.has_sign_listView);
        mPhonesListView = (ListView) findViewById(R.id.no_sign_listView);

    }

    /**
     * 监听事件
     */
    private void initEvent() {
        findViewById(R.id.top_back).setOnClickListener(this);
        handler = new Handler();
        phonesHandler = new Handler();
        mList = new ArrayList<>();
        mPhonesList = new ArrayList<>();
        // The list passed in is not stored by either adapter; they read mList and mPhonesList from
        // the activity.
        adapter = new MyAdapter(this, mList);
        phonesAdapter = new PhonesAdapter(this, mPhonesList);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Read again on every resume, so a login, logout or new token takes effect when the user
        // returns to this screen.
        inContacts = preferences.getString("in_contacts", "01");
        id = preferences.getString("userID", "");
        token = preferences.getString("token", "");
        isLogin = preferences.getBoolean("is_login", false);
        //JSON数据
        contactsString = preferences.getString("contacts_string", "");
        Log.i("contactsString==", contactsString);

        isNetUse = SystemUtility.isNetworkAvailable(this); //判断网络状态
        // Nothing is sent unless the user is logged in and the stored string is not the literal
        // "null". An empty string passes this check but is dropped in postMyContacts.
        if (isLogin && !contactsString.equals("null")) {
            if (isNetUse) {
                // Lists are cleared and the views refreshed before the post, so the old rows
                // disappear while the reply is loading.
                mList.clear();
                mPhonesList.clear();
                adapter.notifyDataSetChanged();
                phonesAdapter.notifyDataSetChanged();
                postMyContacts(); //联系上传
            } else {
                Toast.makeText(this, R.string.homefragment_check_network, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Function : 发送通讯录
     */
    private void postMyContacts() {
        // For example, "null,\"Ann\":\"555\",\"Bob\":\"777\"" loses its first five characters and
        // is sent as {"Ann":"555","Bob":"777"}. Two contacts with the same name give the same key
        // twice.
        if (contactsString.length() != 0) {
            // Drop the leading "null," left by the string concatenation and wrap as a JSON object
            String phones = "{" + contactsString.substring(5, contactsString.length()) + "}";
            url = "https://api.host.example/app/Model/friend.php";         //链接地址
            method = "addFriendPhone";
            map = new HashMap<>();
            map.put("id", id);
            map.put("Phones", phones);
            map.put("method", method);
            // The reply is parsed on the main thread by the listener, so the lists and adapters
            // are changed there.
            StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String s) {
                            Log.i("Contacts_s====", s);
                            try {
                                JSONObject object = new JSONObject(s);
                                // A status of "0" means success. Any other status shows the
                                // server's "error" text and leaves both lists empty.
                                if (object.getString("status").equals("0")) {  //成功
                                    //已注册的联系人
                                    jsonArrayUserArr = object.getJSONArray("userArr");
                                    // The adapter is attached only once there is at least one
                                    // registered contact, so an empty reply leaves that ListView
                                    // without an adapter.
                                    if (object.getJSONArray("userArr").length() > 0) {
                                        for (int i = 0; i < jsonArrayUserArr.length(); i++) {
                                            JSONObject jsonObject = jsonArrayUserArr.getJSONObject(i);
                                            FriendsInfo.FriendsBean friendsInfo = new FriendsInfo.FriendsBean();
                                            friendsInfo.setId(jsonObject.getString("id"));
                                            friendsInfo.setNickName(jsonObject.getString("name"));
                                            friendsInfo.setPhone(jsonObject.getString("phone"));
                                            friendsInfo.setFriendStatus(jsonObject.getString("friendStatus"));
                                            friendsInfo.setPortraitUrl(jsonObject.getString("portraitUrl"));
                                            mList.add(friendsInfo);
                                        }
                                        adapter.notifyDataSetChanged();
                                        mListView.setAdapter(adapter);
                                    }
                                    //通讯录
                                    jsonArrayPhones = object.getJSONArray("Phones");
                                    Log.i("Contacts_Phones====", jsonArrayPhones +"");
                                    // Unregistered numbers come back as nickName/phone pairs and
                                    // fill the invite list the same way.
                                    if (jsonArrayPhones.length() > 0) {
                                        for (int j = 0; j < jsonArrayPhones.length(); j++) {
                                            JSONObject jsonObject = jsonArrayPhones.getJSONObject(j);
                                            FriendsInfo.PhonesBean phoneInfo = new FriendsInfo.PhonesBean();
                                            phoneInfo.setNickName(jsonObject.getString("nickName"));
                                            phoneInfo.setPhone(jsonObject.getString("phone"));
                                            mPhonesList.add(phoneInfo);
                                        }
                                        phonesAdapter.notifyDataSetChanged();
                                        mPhonesListView.setAdapter(phonesAdapter);
                                    }
                                } else {
                                    // getString throws if "error" is absent, and the catch below
                                    // only prints the trace.
                                    Toast.makeText(ContactsActivity.this, object.getString("error"), Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    // Any transport or HTTP failure shows the same network toast, and the lists
                    // stay cleared.
                    Toast.makeText(ContactsActivity.this, R.string.homefragment_check_network, Toast.LENGTH_SHORT).show();
                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    // Volley sends this map as URL-encoded form fields in the POST body.
                    return map;
                }
            };
            VolleySingleton.getVolleySingleton(this).addToRequestQueue(stringRequest);
        }
    }

    /**
     * 点击事件
     *
     * @param v
     */
    @Override
    public void onClick(View v) {
        // The only view given this listener is the back button, so every click closes the screen.
        finish();

    }

    /**
     * Binds the registered-contact rows. Each row shows name and phone, an avatar loaded on its
     * own thread, and an action icon chosen by friendStatus.
     */
    @SuppressLint("LongLogTag")
    public class MyAdapter extends BaseAdapter {
        private LayoutInflater inflater = null;

        /**
         * The list argument is ignored, and the count and items always come from the activity's
         * mList.
         */
        private MyAdapter(Context context, List<FriendsInfo.FriendsBean> mAdapterList) {
            inflater = LayoutInflater.from(context);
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
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            // Rows are recycled through the ViewHolder tag, so every view field set for one status
            // must be set again for the others.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.item_add_friends, null);
                holder.logo = (CircleImageView) convertView.findViewById(R.id.add_friends_logo);
                holder.personName = (TextView) convertView.findViewById(R.id.add_friends_name);
                holder.birthDay = (TextView) convertView.findViewById(R.id.add_friends_email);
                holder.addTv = (ImageView) convertView.findViewById(R.id.add_friends_iv);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Always true for positions the ListView passes, so the body runs for every row.
            if (position >= 0) {
                final FriendsInfo.FriendsBean friendsBean = mList.get(position);
                String friendStatus; //好友状态
                picture_path = friendsBean.getPortraitUrl();
                Log.i("picture_path000==",picture_path);
                if (!picture_path.equals("")) {
                    picture_path = "http://api.host.example/" + picture_path;
                    holder.logo.setTag(picture_path);   // a late download shows only on the row it was for
                    // A new thread per bind, so scrolling back over a row downloads its image
                    // again.
                    ImageThread thread = new ImageThread(picture_path, handler, holder.logo);
                    thread.start();
                } else {
                    holder.logo.setTag(null);
                    holder.logo.setImageResource(R.mipmap.friends_logo);
                }
                String mName = friendsBean.getNickName();
                String phoneNo = friendsBean.getPhone();
                friendStatus = friendsBean.getFriendStatus();
                holder.birthDay.setText(phoneNo);
                holder.personName.setText(mName);
                Log.i("phoneNo01==", phoneNo + "name== " + mName + "friendStatus==" + friendStatus);
                // Status "1" shows the waiting icon and hides the row's ll_friend_item section.
                // Status "3" shows the friends icon. Both make the icon unclickable.
                if (friendStatus.equals("1")) {
                    convertView.findViewById(R.id.ll_friend_item).setVisibility(View.GONE);
                    holder.addTv.setImageResource(R.mipmap.waiting);
                    holder.addTv.setClickable(false);
                } else if (friendStatus.equals("3")) {
                    convertView.findViewById(R.id.ll_friend_item).setVisibility(View.GONE);
                    holder.addTv.setImageResource(R.mipmap.friends_press);
                    holder.addTv.setClickable(false);
                } else {
                    // Any other status, including unknown values, shows the add icon, and a click
                    // sends a request for this row's user.
                    convertView.findViewById(R.id.ll_friend_item).setVisibility(View.VISIBLE);
                    holder.addTv.setImageResource(R.mipmap.friends_add_logo);
                    holder.addTv.setClickable(true);
                    holder.addTv.setTag(position);
                    holder.addTv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The bean's id is stored before the post because postAddFriend reads
                            // addId rather than taking a parameter.
                            addId = friendsBean.getId();
                            postAddFriend();
                            // The icon changes at once, without waiting for the reply. A success
                            // reloads the list, and a failure redraws the rows from the unchanged
                            // statuses.
                            holder.addTv.setImageResource(R.mipmap.waiting);
                            holder.addTv.setClickable(false);
                        }
                    });
                }
            }
            return convertView;
        }

        /**
         * Function : 图片下载
         */
        public class ImageThread extends Thread {
            String url;
            Handler handler;
            ImageView imageView;

            /**
             * Holds the target view and the main-thread Handler, so the decoded bitmap is applied
             * on the UI thread.
             */
            public ImageThread(String url, Handler handler, ImageView imageView) {
                this.url = url;
                this.handler = handler;
                this.imageView = imageView;
                Log.i("img_url==", url);
            }

            @Override
            public void run() {
                // This URL is the bare host prefix, which is what an empty portrait path would
                // produce. getView already filters that case out.
                if (url.equals("http://api.host.example/")) {
                    imageView.setImageResource(R.mipmap.friends_logo);
                } else {
                    try {
                        // decodeStream returns null for data it cannot decode, and an I/O failure
                        // only prints the trace, leaving whatever image the view had.
                        final Bitmap bitmap = BitmapFactory.decodeStream(new URL(url).openStream());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The tag was set in getView. If the view has since been bound to
                                // another row, the URLs differ and the bitmap is dropped.
                                if (url.equals(imageView.getTag())) {
                                    imageView.setImageBitmap(bitmap);
                                }
                            }
                        });
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                super.run();
            }
        }
    }

    //通讯录
    @SuppressLint("LongLogTag")
    public class PhonesAdapter extends BaseAdapter {
        /**
         * Binds the unregistered-contact rows. Each icon click opens the SMS app with the invite
         * text.
         */
        private LayoutInflater mInflater = null;

        private PhonesAdapter(Context context, List<FriendsInfo.PhonesBean> mAdapterList) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mPhonesList.size();
        }

        @Override
        public Object getItem(int position) {
            return mPhonesList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PhonesViewHolder holder;
            if (convertView == null) {
                holder = new PhonesViewHolder();
                convertView = mInflater.inflate(R.layout.item_share_friends_ch, null);
                holder.logo = (CircleImageView) convertView.findViewById(R.id.friends_logo);
                holder.personName = (TextView) convertView.findViewById(R.id.friends_name);
                holder.birthDay = (TextView) convertView.findViewById(R.id.friends_birthday);
                holder.addTv = (ImageView) convertView.findViewById(R.id.add_friends);
                convertView.setTag(holder);
            } else {
                holder = (PhonesViewHolder) convertView.getTag();
            }
            if (position >= 0) {
                final FriendsInfo.PhonesBean phoneBean = mPhonesList.get(position);
                String mName = phoneBean.getNickName();
                String phoneNo = phoneBean.getPhone();
                // The nickname is placed in the birthDay view and the phone in personName, so the
                // layout's labels are swapped relative to their ids.
                holder.birthDay.setText(mName);
                holder.personName.setText(phoneNo);
                holder.addTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String textSend = getText(R.string.share_text).toString(); //发送内容
                        // The value passed as the SMS recipient is the bean's nickName field.
                        final String selectPhoneNo = phoneBean.getNickName(); //获取电话号码
                        sendSMS(textSend, selectPhoneNo); //发送短信
                    }
                });
            }
            return convertView;
        }
    }

    /**
     * Caches the four child views of one add-friend row so getView avoids repeated findViewById
     * calls.
     */
    static class ViewHolder {
        public CircleImageView logo;
        public TextView personName;
        public TextView birthDay;
        public ImageView addTv;
    }

    /**
     * Same cache for the invite row layout.
     */
    static class PhonesViewHolder {
        public CircleImageView logo;
        public TextView personName;
        public TextView birthDay;
        public ImageView addTv;
    }

    /**
     * 发送短信
     */
    private void sendSMS(String smsSms, String selectPhoneNo) {
        //调用系统发送短信的隐式Intent(直接跳转到系统短信界面)
        Uri smsToUri = Uri.parse("smsto:" + selectPhoneNo);
        // ACTION_SENDTO with a smsto: URI opens the messaging app with the recipient and body
        // filled in, and does not send on its own.
        Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
        intent.putExtra("sms_body", smsSms);
        startActivity(intent);
        // The lists are cleared and posted again right after the SMS screen starts. onResume also
        // posts when the user comes back.
        mList.clear();
        adapter.notifyDataSetChanged();
        mPhonesList.clear();
        phonesAdapter.notifyDataSetChanged();
        postMyContacts();
    }

    /**
     * Function : 添加好友
     */
    private void postAddFriend() {
        // Same endpoint as the contact upload; the method field chooses the server action.
        addFriendUrl = "https://api.host.example/app/Model/friend.php";         //链接地址
        String methodAddFriend = "requestAdd";
        mapAddFriend = new HashMap<>();

        // This call authenticates with the token, while the contact upload sends the user id.
        mapAddFriend.put("token", token);
        mapAddFriend.put("friendId", addId);
        mapAddFriend.put("method", methodAddFriend);
        Log.i("AddFriend_post==", addId + " " + methodAddFriend);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, addFriendUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        Log.d("bbb_AddFriend====", s);
                        try {
                            JSONObject object = new JSONObject(s);
                            if (object.getString("status").equals("0")) {  //成功
                                // On success both lists are rebuilt from a new post, so the
                                // requested user's row shows the server's updated status.
                                Toast.makeText(ContactsActivity.this, "  ", Toast.LENGTH_SHORT).show();
                                mList.clear();
                                adapter.notifyDataSetChanged();
                                mPhonesList.clear();
                                phonesAdapter.notifyDataSetChanged();
                                postMyContacts();   // both lists again, with the request's new status
                            } else {
                                Toast.makeText(ContactsActivity.this, object.getString("error"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(ContactsActivity.this, R.string.homefragment_check_network, Toast.LENGTH_SHORT).show();
                adapter.notifyDataSetChanged();   // the rows show their add buttons again
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return mapAddFriend;
            }
        };
        VolleySingleton.getVolleySingleton(this).addToRequestQueue(stringRequest);
    }

    /**
     * Asks for a set of permissions, then walks every contact and every phone number on the
     * device, building the JSON fragment string.
     */
    public void readAllContacts() {
        //给源码-配置上写的权限
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.READ_CALENDAR, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.INTERNET, Manifest.permission.RECEIVE_SMS,
                Manifest.permission.CALL_PHONE, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.GET_TASKS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, },
                MotionRecordActivity.MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION);
        Log.i("phone_jsonObject==", "5555");
        // This adds the flag to the Intent that started the activity; it does not start anything.
        this.getIntent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        //联系人的Uri，也就是content://com.android.contacts/contacts
        Cursor cursor = null;
        try {
            // requestPermissions does not wait for the user's answer, so this query runs with
            // whatever is granted now. A SecurityException or any other failure lands in the empty
            // outer catch.
            cursor = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
            int nameFieldColumnIndex = 0;
            int idFieldColumnIndex = 0;
            //指定获取_id和display_name两列数据，display_name即为姓名
            if (cursor.getCount() > 0) {
                // Indices are looked up only when there are rows. With zero contacts the loop
                // below never runs, so the default of 0 is never used.
                nameFieldColumnIndex = cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
                idFieldColumnIndex = cursor.getColumnIndex(ContactsContract.PhoneLookup._ID);
            }

            // One inner query per contact, so the time taken grows with the number of contacts.
            while (cursor.moveToNext()) {
                //获取主键_id
                String contactId = cursor.getString(idFieldColumnIndex);
                //获取display_name这一列，也就是名字
                name = cursor.getString(nameFieldColumnIndex);
            /**
             * 获取联系人电话
             */
                Cursor phones = null;
                //查找该联系人的电话，其中的contactId就是上面获取到的id
                try {
                    // Filters the phone table by this contact's _ID. A contact with several
                    // numbers adds one fragment per number, all with the same name.
                    phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + contactId, null, null);
                    int phoneFieldColumnIndex = 0;
                    //indexOfPhone就是数据库中列的索引号
                    if (phones.getCount() > 0) {
                        phoneFieldColumnIndex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                    }
                    while (phones.moveToNext()) {
                        //获取电话号码
                        phoneNumber = phones.getString(phoneFieldColumnIndex).trim();
                        // Spaces and hyphens are removed, for example " 12 34-56 " is trimmed and
                        // becomes "123456". Other characters such as "+" or parentheses are kept.
                        spacelessNumber = phoneNumber.replaceAll(" ", "");
                        plainNumber = spacelessNumber.replaceAll("-", "");
                        String phoneJson = "\"" + name + "\":\"" + plainNumber + "\"";
                        // Each fragment is prefixed with a comma, which is why the result starts
                        // with "null," when contactsString began as null.
                        contactsString = contactsString + "," + phoneJson;
                    }
                    Log.i("phone_jsonObject==", contactsString.trim());
                    // Saved after every contact rather than once at the end. commit writes
                    // synchronously, so the preference always holds the string built so far.
                    editor.putString("contacts_string", contactsString);
                    editor.commit();
                } catch (Exception e1) {

                } finally {
                    // Each inner cursor is closed whether its loop finished or threw, before the
                    // next contact is queried.
                    if (phones != null) {
                        phones.close();
                    }
                }
            }
        } catch (Exception e2) {

        } finally {
            // The contacts cursor is closed even if the outer loop threw part way through.
            if (cursor != null) {
                cursor.close();
            }

        }
    }
}
