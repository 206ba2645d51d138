/*
 * Shows the signed-in user's name, email and avatar from shared preferences, and lets the user
 * pick a new avatar, change the password or log out. onResume reloads every value from preferences
 * each time the screen returns, so state written by other screens appears here. Picking a photo
 * runs setPhoto, then the image selector, then onActivityResult. onActivityResult saves the chosen
 * path, decodes a downsampled bitmap with getPic, shows it and hands it to UploadTask for a
 * background multipart POST. Logout clears the login keys in preferences and closes the screen.
 */
package com.elmetro.evercross.user;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.elmetro.evercross.R;
import com.elmetro.evercross.utils.GlideLoader;
import com.elmetro.evercross.utils.MultipartEntity;
import com.elmetro.evercross.utils.MyApplication;
import com.elmetro.evercross.utils.SystemUtility;
import com.elmetro.evercross.vehicle.ChangePasswordActivity;
import com.elmetro.evercross.view.CircleImageView;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.yancy.imageselector.ImageConfig;
import com.yancy.imageselector.ImageSelector;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class AccountActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "AccountActivity";
    /**
     * Tags the image selector launch so onActivityResult can recognise its result among other
     * activity results.
     */
    public static final int REQUEST_CODE = 1000;

    private Intent intent;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    /**
     * Network state sampled once in initView. The logout button checks this snapshot, while the
     * portrait button checks the network again at click time.
     */
    private boolean isNetOn;
    private boolean isLogin;

    /**
     * Shared by setPhoto, which passes it to the selector as the current selection, and by
     * onActivityResult, which refills it with the result. It is emptied whenever an avatar is
     * shown.
     */
    private ArrayList<String> pathList = new ArrayList<>();

    /**
     * Current avatar file path, set from preferences in onResume or from the selector result.
     * getPic reads it and UploadTask logs it.
     */
    private String path;
    private String name;
    private String firstName;
    private String lastName;
    private String email;
    private String age;
    private String phone;
    private String fullName;
    private String newName;
    private String changeStyle;
    private String languageCode;
    private String token;

    private TextView mName;
    private TextView mEmail;
    private CircleImageView mUserLogo;

    String url = "https://api.carapp.example/server/Model/user.php";
    private Map<String, String> map;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);

        initView();
        initEvent();
    }

    private void initView() {
        isNetOn = SystemUtility.isNetworkAvailable(this);
        // Uses the app-wide preferences object, so every write made here through editor is seen by
        // any other code reading that same object.
        preferences = MyApplication.preferences;
        editor = preferences.edit();

        mName = (TextView) findViewById(R.id.account_name);
        mEmail = (TextView) findViewById(R.id.account_email);
        mUserLogo = (CircleImageView) findViewById(R.id.account_logo);
    }

    private void initEvent() {

        ((TextView) findViewById(R.id.top_title)).setText(getText(R.string.account_title));

        findViewById(R.id.top_back).setOnClickListener(this);
        findViewById(R.id.account_portrait).setOnClickListener(this);
        findViewById(R.id.account_pwd).setOnClickListener(this);
        findViewById(R.id.account_logout).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read in onResume rather than onCreate so that a login, logout or new avatar saved by
        // another screen shows when the user comes back.
        isLogin = preferences.getBoolean("is_login", false);
        path = preferences.getString("picture path", "");
        name = preferences.getString("username", "");
        firstName = preferences.getString("first_name", "");
        lastName = preferences.getString("last_name", "");
        // The email line is filled from the key "name", while the name line uses "username".
        email = preferences.getString("name", "");
        token = preferences.getString("token", "");
        age = preferences.getString("age", "");

        if (isLogin) {
            mName.setText(name);
            mEmail.setText(email);

            // The avatar is replaced only when a path is stored and the file decodes; otherwise
            // the image set in the layout stays.
            if (!TextUtils.isEmpty(path)) {
                Bitmap bitmap = getPic();
                if (bitmap != null) {
                    mUserLogo.setImageBitmap(bitmap);
                    pathList.clear();
                }
            }
        } else {
            mUserLogo.setImageResource(R.mipmap.friends_logo);
            mName.setText("");
            mEmail.setText("");
        }
        intent = new Intent();
    }

    /**
     * Decodes the file at path in two passes: the first reads only its size, and the second
     * decodes with a sample size chosen so the result is not far larger than 320x480. It returns
     * null when path is empty or the file can't be decoded, and it saves path to preferences as a
     * side effect.
     */
    public Bitmap getPic() {
        Bitmap bitmap = null;
        if (!TextUtils.isEmpty(path)) {

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, this returns no bitmap and only fills outWidth and
            // outHeight.
            BitmapFactory.decodeFile(path, options);

            editor.putString("picture path", path);
            editor.commit();

            options.inSampleSize = 1;

            final int REQUIRED_WIDTH = 320;
            final int REQUIRED_HEIGHT = 480;

            int scaleX = options.outWidth / REQUIRED_WIDTH;
            int scaleY = options.outHeight / REQUIRED_HEIGHT;
            // Example: a 1280x1920 photo gives 1280/320 = 4 and 1920/480 = 4, so it decodes at
            // 320x480. A 3000x2000 photo gives 9 and 4, so the sample size is 9, which
            // BitmapFactory rounds down to 8, giving about 375x250. Images smaller than 320x480
            // give 0, which BitmapFactory treats as 1, so they decode at full size.
            options.inSampleSize = Math.max(scaleX, scaleY);

            // Must be turned off, or the second decode would also return no pixels.
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeFile(path, options);
        }
        return bitmap;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.account_portrait:
                // Picking an avatar does nothing when logged out, and it needs a fresh network
                // check because the new image is uploaded at once.
                if (isLogin) {
                if (SystemUtility.isNetworkAvailable(this)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        try {
                            Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                            m.invoke(null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    setPhoto();
                }else {
                    Toast.makeText(this, R.string.homefragment_check_network, Toast.LENGTH_SHORT).show();
                }
            }
            break;
            case R.id.account_pwd:
                // Stores "user" under changeStyle in the shared preferences before opening the
                // password screen.
                changeStyle = "user";
                editor.putString("changeStyle", changeStyle);
                editor.commit();
                startActivity(new Intent(this, ChangePasswordActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                break;
            case R.id.account_logout:
                // Uses the network snapshot taken in initView, not a fresh check.
                if (isNetOn) {
                    showLogOutDialog();
                }else{
                    Toast.makeText(this, R.string.homefragment_check_network, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.top_back:
                finish();
                break;
        }
    }

    /**
     * Builds a confirm dialog from a shared warning layout, reusing its text view for the logout
     * message and hiding the value view. Only the OK button logs out, and touches outside the
     * dialog don't close it.
     */
    private void showLogOutDialog() {
        final Dialog dialog = new Dialog(this, R.style.dialog_warn);
        final View view = LayoutInflater.from(this).inflate(R.layout.dialog_log_out, null);
        dialog.setContentView(view);
        ((TextView) dialog.findViewById(R.id.tv_speed_text)).setText(R.string.account_setting_logout_info);
        dialog.findViewById(R.id.tv_speed_value).setVisibility(View.GONE);
        dialog.findViewById(R.id.blt_set_ok_fix).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logout();
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.blt_set_cancle_fix).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Both branches clear userID, the avatar path and is_login, and reset the views. The Facebook
     * branch also ends the Facebook session when one is active and resets the facebook flag. Other
     * stored values, such as username and token, are kept. The activity always finishes afterward.
     */
    private void logout() {
        if (preferences.getString("facebook", "no").equals("yes")) {
            if (AccessToken.getCurrentAccessToken() != null) {
                LoginManager.getInstance().logOut();
            }
            editor.putBoolean("is_login", false);
            editor.putString("userID", "");
            editor.putString("facebook", "no");
            editor.putString("picture path", "");
            editor.commit();
            mUserLogo.setImageResource(R.mipmap.user_logo);
            mName.setText("");
            mEmail.setText("");
        } else {
            editor.putString("userID", "");
            editor.putString("picture path", "");
            editor.putBoolean("is_login", false);
            editor.commit();
            mUserLogo.setImageResource(R.mipmap.user_logo);
            mName.setText("");
            mEmail.setText("");
        }
        finish();
    }

    /**
     * Opens the image selector in single-select mode with cropping and a camera option, coloured
     * to match the app. Its result comes back in onActivityResult under REQUEST_CODE.
     */
    private void setPhoto() {
        ImageConfig imageConfig = new ImageConfig.Builder(
                new GlideLoader())
                .steepToolBarColor(getResources().getColor(R.color.blue))
                .titleBgColor(getResources().getColor(R.color.blue))
                .titleSubmitTextColor(getResources().getColor(R.color.white))
                .titleTextColor(getResources().getColor(R.color.white))
                .singleSelect()
                .crop()
                .mutiSelectMaxSize(9)
                .pathList(pathList)
                .filePath("/ImageSelector/Pictures")
                .showCamera()
                .requestCode(REQUEST_CODE)
                .build();

        ImageSelector.open(this, imageConfig);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other request codes, cancelled picks and results without data.
        if (requestCode == REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            List<String> pathList = data.getStringArrayListExtra("select_result");
            for (String path : pathList) {
                Log.i(TAG, path);
            }

            this.pathList.clear();
            this.pathList.addAll(pathList);

            if (pathList.size() > 0) {
                // Takes the last selected path. If the list is empty, path keeps its previous
                // value, and that value is saved again below.
                path = pathList.get(pathList.size() - 1);
            }

            editor.putString("picture path", path);
            editor.commit();

            Bitmap pic = getPic();

            // Only a file that decodes is shown and uploaded. The upload sends the downsampled
            // bitmap, not the original file.
            if (pic != null) {
                UploadTask uploadTask = new UploadTask();
                uploadTask.execute(pic);

                mUserLogo.setImageBitmap(pic);
                this.pathList.clear();
            }
        }
    }


    /**
     * Runs the avatar upload off the main thread. It compresses the bitmap into memory, posts it
     * as multipart form data and returns the response body, or null on any failure.
     */
    private class UploadTask extends AsyncTask<Bitmap, Void, String> {

        protected String doInBackground(Bitmap... values) {
            if (values[0] == null)
                return null;
            Bitmap bitmap = values[0];
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Starts with lossless PNG. The loop switches to JPEG and lowers quality by 10 on each
            // pass, but only while the size divided by 1024 twice exceeds 150. For example, 160
            // MiB gives 160, which triggers one more pass.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
            int options = 100;
            while (bos.size() / 1024 / 1024 > 150) {
                options -= 10;
                bos.reset();
                bitmap.compress(Bitmap.CompressFormat.JPEG, options, bos);
            }
            InputStream is = new ByteArrayInputStream(bos.toByteArray());

            DefaultHttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost("https://api.carapp.example/server/Model/upload.php");
            // The content type and its boundary are set by hand on the request header.
            httppost.setHeader("Content-Type", "multipart/form-data; boundary=AaB03x");

            MultipartEntity reqEntity = new MultipartEntity();
            Log.d(TAG, "httppost_path=" + path);
            // The part's file name is the current time in milliseconds with a .png extension,
            // whatever format the loop above produced. token is passed as the first argument.
            reqEntity.addPart(token, "upfile", System.currentTimeMillis() + ".png", is);
            httppost.setEntity(reqEntity);
            Log.i(TAG, "request " + httppost.getRequestLine());

            HttpResponse response = null;
            // Transport and protocol errors are only printed. They leave response null, so the
            // method falls through to return null.
            try {
                response = httpclient.execute(httppost);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (response != null) {
                Log.i(TAG, "response " + response.getStatusLine().toString());
                try {
                    InputStream is3 = response.getEntity().getContent();
                    StringBuffer result = new StringBuffer();
                    byte[] bbuf = new byte[1024 * 4];
                    int hasRead = 0;
                    // Reads the body in 4 KB chunks and turns each chunk into text with the
                    // platform default charset.
                    while ((hasRead = is3.read(bbuf)) != -1) {
                        result.append(new String(bbuf, 0, hasRead));
                    }
                    Log.d(TAG, "------" + result.toString());
                    return result.toString();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Reached only when no response arrived or reading it threw an exception; a successful
            // read returns above.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        /**
         * Runs on the main thread but only logs, so nothing on screen reflects whether the upload
         * succeeded.
         */
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Log.d(TAG, "result=" + result);
        }
    }
}
