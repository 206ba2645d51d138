/*
 * Signs a user in with either email and password or Facebook, saves the returned account fields to
 * the shared preferences, then opens MainActivity. Both paths post a form through the Volley
 * queue. A reply with status "0" is written through one shared editor and the five buttons are
 * disabled. The activity then either leaves at once, when no portrait path came back, or starts
 * PortraitTask. PortraitTask downloads the portrait in the background and hands it to saveBitmap,
 * which stores the file, records its path and leaves. The Facebook path depends on onResume
 * registering the callback and onActivityResult forwarding results to callbackManager.
 */
package com.elmetro.evercross.user;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.elmetro.evercross.R;
import com.elmetro.evercross.utils.FaceBookLogin;
import com.elmetro.evercross.utils.MyApplication;
import com.elmetro.evercross.utils.SystemUtility;
import com.elmetro.evercross.utils.VolleySingleton;
import com.elmetro.evercross.vehicle.MainActivity;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener, and onClick dispatches on the view id of all five
 * buttons.
 */
public class LoginActivity extends Activity implements View.OnClickListener {

    private EditText mEmail, mPwd;
    /**
     * email and pwd are filled by onClick just before post() runs, and post copies them into map,
     * so they must be set first.
     */
    private String url, email, pwd;
    /**
     * Holds the form for the email login. getParams returns this same map, so it is rebuilt on
     * every post() call.
     */
    private Map<String, String> map;
    /**
     * These are set only from a successful email-login reply and then written to the preferences.
     * The Facebook handler uses locals of the same names instead.
     */
    private String nickname = null, phone = null, lastName = null, age = null,
                   name = null, password = null, userId = null, token = null, sex = null;
    /**
     * Both come from MyApplication.preferences. Every write in this class goes through the single
     * editor and is committed with commit().
     */
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private static final String TAG = "LoginActivity";
    private String picture_path;
    /**
     * Holds the last decoded portrait, assigned in PortraitTask.onPostExecute.
     */
    private Bitmap bitmap;
    /**
     * Stays null until onLoading builds it, which is why every startAnimation call checks it
     * first.
     */
    private Animation operatingAnim;
    private ProgressBar progressBar;
    private long exitTime;
    //facebook
    private CallbackManager callbackManager;
    private LoginManager loginManager;
    private FaceBookLogin faceBookLogin;
    /**
     * These are filled from the Graph reply. fbGender is rewritten to "1" or "2" before
     * postFbLogin runs, and that code is what gets stored as sex.
     */
    private String fbId,fbName,fbEmail,fbAge,fbGender;
    /**
     * Holds the form for the Facebook login post and is rebuilt on each call.
     */
    private Map<String, String> mapFb;
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //初始化FaceBook
        FacebookSdk.sdkInitialize(getApplicationContext());
        setContentView(R.layout.activity_login);
        // initView must run before initEvent and onResume, because SetName writes into mEmail and
        // mPwd.
        initView();
        initEvent();
    }

    private void initView() {
        mEmail = (EditText) findViewById(R.id.login_email);
        mPwd = (EditText) findViewById(R.id.login_pwd);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
    }

    private void initEvent() {
        // 申请多个权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int locationPermission = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);//检查是否有某项权限
            if (locationPermission != PackageManager.PERMISSION_GRANTED) {
                String[] permission = {Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.SEND_SMS};
                requestPermissions(permission, PERMISSION_REQUEST_COARSE_LOCATION);
            }
        }
        //facebook
        loginManager = LoginManager.getInstance();
        // One CallbackManager lives as long as the activity. onActivityResult forwards every
        // result to it, and that is how the callback registered in onResume gets reached.
        callbackManager = CallbackManager.Factory.create();
        //editor
        preferences = MyApplication.preferences;
        // The editor is taken once here and reused by both login handlers and saveBitmap.
        editor = preferences.edit();
        //click
        findViewById(R.id.ll_login).setOnClickListener(this);
        findViewById(R.id.ll_facebook).setOnClickListener(this);
        findViewById(R.id.login_forgot).setOnClickListener(this);
        findViewById(R.id.login_sign).setOnClickListener(this);
        findViewById(R.id.login_skip).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, so the input fields are refilled from the stored account
        // whenever the screen comes back to the front.
        SetName();
        AppEventsLogger.activateApp(this);
        // Facebook login results arrive here only after onActivityResult hands them to
        // callbackManager.
        loginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(final LoginResult loginResult) {
                Log.i("fb_loginResult==", String.valueOf(loginResult));
                Log.e("fb_onSuccess","--------"+loginResult.getAccessToken());
                Log.e("fb_Permissions","--------"+loginResult.getRecentlyGrantedPermissions());
                // Asks the Graph API for the user's own record. The fields are attached below
                // before executeAsync, and the callback runs once the request finishes.
                GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                final Profile profile = Profile.getCurrentProfile();
                                // The spinner appears only when a current Profile exists.
                                // onLoading has to run first so that operatingAnim is non-null
                                // before it is started.
                                if (profile != null) {
                                    progressBar.setVisibility(View.VISIBLE);
                                    onLoading();
                                    if (operatingAnim != null) {
                                        progressBar.startAnimation(operatingAnim);
                                    }
                                    Log.e("ProfileData", "--" + profile.getFirstName() + "--" + profile.getLastName()
                                            + "--" + profile.getName() + "--" + profile.getLinkUri() + "--" + profile.getProfilePictureUri(80, 80));
                                }
                                Log.i("fb_profile==", String.valueOf(profile));
                                Log.i("fb_object==", String.valueOf(object));
                                Log.i("fb_response==", response.toString());
                                if (object == null) {   // the Graph request failed
                                    progressBar.clearAnimation();
                                    progressBar.setVisibility(View.GONE);
                                    SystemUtility.showToast(LoginActivity.this, "facebook_account_oauth_Error");
                                    return;
                                }
                                // optString returns an empty string, not null, for a missing key,
                                // so the equals call on fbGender below cannot throw.
                                fbId = object.optString("id");
                                fbName = object.optString("name");
                                fbAge = object.optString("birthday");
                                fbGender = object.optString("gender");
                                fbEmail = object.optString("email");
                                Log.i("fb_String==", "fbemail--" + fbEmail+"  fbAge--"+fbAge+"  fbSex--"+fbGender+"  fbName--"+fbName+"  fbId--"+fbId);
                                // Converts the Graph gender to the server's codes: "female"
                                // becomes "2", and anything else becomes "1", including an empty
                                // value.
                                if (fbGender.equals("female")){
                                    fbGender ="2";
                                }else {
                                    fbGender ="1";
                                }

                                if (fbId!= null) {
                                    // postFbLogin is posted to the main thread so that it queues
                                    // the request and later touches the progress bar from the UI
                                    // thread.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            postFbLogin(fbId,fbName,fbEmail);
                                        }
                                    });
                                }else {
                                    progressBar.clearAnimation();
                                    progressBar.setVisibility(View.GONE);
                                }
                            }
                        });
                Log.i("fb_request==", String.valueOf(request));
                Bundle parameters = new Bundle();
                // These field names decide which keys the callback above can read from the
                // returned object.
                parameters.putString("fields", "id,name,link,email,gender, birthday");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                SystemUtility.showToast(LoginActivity.this, "facebook_account_oauth_Cancel");
            }

            @Override
            public void onError(FacebookException error) {
                // After an authorization error, a token that is still present is logged out, so
                // the next tap starts a fresh login.
                if (error instanceof FacebookAuthorizationException) {
                    if (AccessToken.getCurrentAccessToken() != null)
                        loginManager.logOut();
                }
                SystemUtility.showToast(LoginActivity.this, "facebook_account_oauth_Error");
            }
        });
    }

    private void SetName() {
        //判断账号表为facebook or other
        String facebook_login = preferences.getString("facebook", "no");
        Log.i("facebook_login==", facebook_login);
        // A Facebook account has no password to reuse, so both fields are cleared.
        if (facebook_login.equals("yes")) {
            mEmail.setText("");
            mPwd.setText("");
        } else {
            // For an email account, the "name" key holds the email the server returned. It is
            // empty if no login has been stored.
            final String myEmail = preferences.getString("name", "");
            Log.i("SetName_email==", myEmail);
            mEmail.setText(myEmail);
            mPwd.setText("");   // only the password's hash is kept
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This pairs with the activateApp call in onResume.
        AppEventsLogger.deactivateApp(this);
    }

    @Override
    public void onClick(View v) {
        boolean isNet;
        switch (v.getId()) {
            case R.id.ll_login:
                email = mEmail.getText().toString();
                pwd = mPwd.getText().toString();
                // Both fields are checked after trimming, so input made only of spaces is
                // rejected. The untrimmed text is still what post() sends; for example, " a@b "
                // goes out with its spaces.
                if (TextUtils.isEmpty(email.trim()) || TextUtils.isEmpty(pwd.trim())){
                    SystemUtility.showToast(this, getText(R.string.login_email_pwd_empty).toString());
                }else {
                    // The request is queued only when a network is reported. Otherwise the user
                    // sees the same network toast as a Volley failure.
                    isNet = SystemUtility.isNetworkAvailable(this);
                    if (isNet) {
                        post();
                    } else {
                        SystemUtility.showToast(this, getText(R.string.homefragment_check_network).toString());
                    }
                }
                break;
            case R.id.login_forgot:
                startActivity(new Intent(this, ForgotActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));                //这样直接转向新的界面,没有中间栈过程
                break;
            case R.id.login_sign:
                startActivity(new Intent(this, SignUpActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                break;
            //facebook
            case R.id.ll_facebook:
                // WEB_ONLY makes the SDK log in through a web dialog. The outcome still returns
                // through onActivityResult.
                loginManager.setLoginBehavior(LoginBehavior.WEB_ONLY);
                // Only public_profile and user_friends are requested. The Graph callback therefore
                // has to cope with email or birthday coming back empty, which optString turns into
                // empty strings.
                LoginManager.getInstance().logInWithReadPermissions(
                        this,
                        Arrays.asList("public_profile", "user_friends"));
                break;
            case R.id.login_skip:
                // Skipping writes nothing to the preferences, so is_login keeps whatever value it
                // already had.
                startActivity(new Intent(this,MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                break;
        }
    }

    //显示尚未绑定邮箱
    private void showNoEmail() {
        final Dialog dialog = new Dialog(this, R.style.dialog_warn);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_alert, null);
        dialog.setContentView(view);
        TextView tv_title = (TextView) dialog.findViewById(R.id.tv_title);
        tv_title.setText(this.getText(R.string.dialog_title));
        TextView tv_content = (TextView) dialog.findViewById(R.id.tv_content);
        tv_content.setText(this.getText(R.string.not_bind));
        dialog.findViewById(R.id.click_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Sends the email and password as form fields with method "login". A JSON reply whose "status"
     * is "0" counts as success.
     */
    private void post() {
        //再传递过去接口
        String method_login = "login";
        url = "https://www.car-portal.example/api/Model/user.php";
        // The map is filled before the request is built, so getParams returns these values when
        // Volley sends it.
        map = new HashMap<>();
        map.put("email", email);
        map.put("password", pwd);
        map.put("method", method_login);
        Log.i("login_String==", email + " " + method_login);
        //构造一个请求
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        Log.i("login_s===", s);
                        try {
                            JSONObject object = new JSONObject(s);
                            String status = object.getString("status");
                            // A numeric 0 also matches, because getString turns it into "0". Any
                            // other status shows the wrong-credentials toast.
                            if (status.equals("0")) {
                                // Each getString throws JSONException when its key is missing.
                                // That skips every write below, and the catch only prints the
                                // trace, so the user sees no message.
                                userId = object.getString("id");
                                nickname = object.getString("nickName");
                                age = object.getString("age");
                                name = object.getString("email");
                                sex = object.getString("sex");
                                phone = object.getString("phone");
                                token = object.getString("token");
                                password = object.getString("password");
                                //保存数据
                                editor.putString("userID", userId);
                                editor.putString("username", nickname);
                                editor.putString("name", name);
                                editor.putString("age", age);
                                editor.putString("sex", sex);
                                editor.putString("phone", phone);
                                editor.putString("password", SystemUtility.hash(password));
                                editor.putString("token", token);
                                // Marks the stored account as non-Facebook, so SetName prefills
                                // the email next time.
                                editor.putString("facebook", "no");
                                editor.putBoolean("is_login", true);
                                // commit writes synchronously, so MainActivity reads the new
                                // values as soon as it starts.
                                editor.commit();
                                progressBar.setVisibility(View.VISIBLE);
                                onLoading();
                                if (operatingAnim != null) {
                                    progressBar.startAnimation(operatingAnim);
                                }
                                //禁止点击事件
                                findViewById(R.id.ll_login).setClickable(false);
                                // The buttons stay disabled until saveBitmap turns them back on.
                                // On every other exit the activity finishes instead.
                                findViewById(R.id.login_forgot).setClickable(false);
                                findViewById(R.id.ll_facebook).setClickable(false);
                                findViewById(R.id.login_skip).setClickable(false);
                                findViewById(R.id.login_sign).setClickable(false);

                                //查看portraitUrl是否为空
                                picture_path = object.getString("portraitUrl");
                                // The returned path is appended to the site root. An empty or
                                // "null" portraitUrl therefore yields exactly the root, or the
                                // root followed by "null", and the test below catches both. For
                                // example, "" goes straight to MainActivity.
                                picture_path = "http://www.car-portal.example/" + picture_path;
                                Log.i("picture_path==", picture_path);
                                if (picture_path.equals("http://www.car-portal.example/") || picture_path.equals("http://www.car-portal.example/null")) {
                                    startActivity(new Intent(LoginActivity.this, MainActivity.class)
                                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                                    finish();
                                } else {
                                    // A real path starts PortraitTask, which finishes this
                                    // activity itself once the image has been handled.
                                    new PortraitTask().execute(picture_path);
                                }
                            } else {
                                SystemUtility.showToast(LoginActivity.this, getText(R.string.login_email_pwd_error).toString());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.e("volleyerror", "erro2");
                // A transport failure only shows a toast. The spinner was never shown on this
                // path, so there is nothing to hide.
                SystemUtility.showToast(LoginActivity.this, getText(R.string.homefragment_check_network).toString());
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley calls this when it builds the request body, and it returns the map
                // prepared above.
                return map;
            }
        };
        //volley实现POST请求,step://添加到队列中
        VolleySingleton.getVolleySingleton(this).addToRequestQueue(stringRequest);
    }

    //facebook后台登录
    private void postFbLogin(final String facebookId, final String nickName,final String email) {
        //再传递过去接口
        String method_login = "loginWithFB";
        String url = "https://www.car-portal.example/api/Model/user.php";
        // Sends the Facebook id, name and email with method "loginWithFB". The gender code is not
        // sent, but it is stored locally on success.
        mapFb = new HashMap<>();
        mapFb.put("facebookId", facebookId);
        mapFb.put("nickName", nickName);
        mapFb.put("email", email);
        mapFb.put("method", method_login);
        Log.i("loginFbString==", email +" "+ facebookId + " " + nickName);

        //构造一个请求
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        Log.i("login_s===", s);
                        try {
                            JSONObject object = new JSONObject(s);
                            String status = object.getString("status");
                            if (status.equals("0")) {
                                // The spinner started in the Graph callback is hidden as soon as a
                                // success arrives.
                                progressBar.clearAnimation();
                                progressBar.setVisibility(View.GONE);
                                // These locals shadow the fields of the same names, so a Facebook
                                // login leaves the email-login fields unchanged.
                                String userId = object.getString("id");
                                String nickname = object.getString("nickName");
                                String email = object.getString("email");
                                String token = object.getString("token");
                                //保存数据
                                editor.putString("userID", userId);
                                editor.putString("username", nickname);
                                // fbGender is the "1" or "2" code set in the Graph callback, not a
                                // value taken from this reply.
                                editor.putString("sex", fbGender);
                                editor.putString("name", email);
                                editor.putString("token", token);
                                // Marks the account as Facebook-based, so SetName clears both
                                // fields on the next resume.
                                editor.putString("facebook", "yes");
                                editor.putBoolean("is_login", true);
                                editor.commit();
                                //禁止点击事件
                                findViewById(R.id.ll_login).setClickable(false);
                                findViewById(R.id.login_forgot).setClickable(false);
                                findViewById(R.id.ll_facebook).setClickable(false);
                                findViewById(R.id.login_skip).setClickable(false);
                                findViewById(R.id.login_sign).setClickable(false);
                                //查看portraitUrl是否为空
                                String picture_path = object.getString("portraitUrl");
                                Log.i("picture_path==", picture_path);
                                // Here the empty or "null" test runs on the raw value before the
                                // site root is added. This gives the same decision that post()
                                // makes after adding it.
                                if (picture_path.equals("") || picture_path.equals("null")) {
                                    startActivity(new Intent(LoginActivity.this, MainActivity.class)
                                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                                    finish();
                                } else {
                                    picture_path = "http://www.car-portal.example/" + picture_path;
                                    new PortraitTask().execute(picture_path);
                                }
                            } else {
                                progressBar.clearAnimation();
                                progressBar.setVisibility(View.GONE);
                                // On failure the server's "error" text is shown as is. A reply
                                // without that key throws, and the exception is only printed.
                                SystemUtility.showToast(LoginActivity.this, object.getString("error"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.e("volleyerror", "erro2");
                // The spinner is hidden here as well, because it was already running when this
                // request was sent.
                progressBar.clearAnimation();
                progressBar.setVisibility(View.GONE);
                SystemUtility.showToast(LoginActivity.this, getText(R.string.homefragment_check_network).toString());
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return mapFb;
            }
        };
        //volley实现POST请求,step://添加到队列中
        VolleySingleton.getVolleySingleton(this).addToRequestQueue(stringRequest);
    }

    /**
     * Downloads one image URL on a background thread and decodes it. onPostExecute then either
     * saves the image or leaves straight away.
     */
    public class PortraitTask extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //开启一个异步任务,获取网络图片
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            HttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(params[0]);
            Bitmap bitmap = null;
            try {
                HttpResponse response = httpClient.execute(httpGet);
                int code = response.getStatusLine().getStatusCode();
                // Only a 200 status is decoded. Any other status, or any exception, leaves bitmap
                // null, which onPostExecute treats as having no portrait.
                if (code == 200) {
                    HttpEntity entity = response.getEntity();
                    byte[] data = EntityUtils.toByteArray(entity);
                    // decodeByteArray returns null for bytes it cannot decode, and that takes the
                    // same no-portrait route.
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                }
            } catch (Exception e) {
            }
            return bitmap;

        }

        @Override
        protected void onPostExecute(Bitmap image) {
            super.onPostExecute(image);
            // A decoded image is kept and passed to saveBitmap, which is what opens MainActivity
            // on this branch.
            if (image != null) {
                LoginActivity.this.bitmap = image;
                int locationPermission = ContextCompat.checkSelfPermission(LoginActivity.this, Manifest.permission.ACCESS_FINE_LOCATION);
                //判断是否需要有权限
                if (locationPermission != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_COARSE_LOCATION);
                }
                //更新sd上图片
                saveBitmap(image);
            } else {   // no portrait to be had: logged in all the same
                startActivity(new Intent(LoginActivity.this, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
            }
        }
    }

    /**
     * Replaces a single portrait file in a fixed external-storage folder, records that path in the
     * preferences, turns the buttons back on and opens MainActivity.
     */
    public void saveBitmap(Bitmap bm) {
        Log.e(TAG, "保存图片");
        Log.i("saveBitmap3==", "保存图片");
        File f = new File("/storage/emulated/0/ImageSelector/Pictures/", "evercross_touxiang.jpeg");
        // An existing file is deleted first. Otherwise the parent folders are created, so the
        // first save also makes the directory.
        if (f.exists()) {
            f.delete();
        } else {
            f.getParentFile().mkdirs();
        }
        try {
            FileOutputStream out = new FileOutputStream(f);
            bm.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.flush();
            out.close();
            Log.i(TAG, "已经保存");
            //保存图片路径
            editor.putString("picture path", "/storage/emulated/0/ImageSelector/Pictures/evercross_touxiang.jpeg");
            editor.commit();
            //可以点击事件
            findViewById(R.id.ll_login).setClickable(true);
            findViewById(R.id.login_forgot).setClickable(true);
            findViewById(R.id.ll_facebook).setClickable(true);
            findViewById(R.id.login_skip).setClickable(true);
            findViewById(R.id.login_sign).setClickable(true);

            // MainActivity opens only after a successful write. If the stream cannot be opened or
            // written, the exception is printed and this screen stays open.
            startActivity(new Intent(LoginActivity.this, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            Log.d(TAG, "saveBitmap-----logo"
                    + "/storage/emulated/0/ImageSelector/Pictures/evercross_touxiang.jpeg");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void checkPermission() {
        int storagePermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Builds operatingAnim from the resource with a linear interpolator, so it runs at constant
     * speed. This only creates the animation; callers start it.
     */
    private void onLoading() {
        operatingAnim = AnimationUtils.loadAnimation(this, R.anim.bluetooth_jiazai);
        LinearInterpolator lin = new LinearInterpolator();
        operatingAnim.setInterpolator(lin);
    }

    //facebook回调方法
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding every result to callbackManager is what delivers the Facebook login outcome
        // to the callback registered in onResume.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
