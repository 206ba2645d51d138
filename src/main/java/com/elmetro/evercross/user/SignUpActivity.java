/*
 * Shows a sign-up form with text fields, a sex toggle and day, month and year pickers, then
 * registers the user with a remote service. Picker and toggle callbacks update the mAge* and mySex
 * fields as the user interacts. A tap on the sign-up view reads those fields and the text boxes
 * and checks them in a fixed order. Only if every check passes does post() send a Volley POST. On
 * a success status, the details are saved to the shared preferences from MyApplication and the
 * login screen is opened; the skip view opens MainActivity instead.
 */
package com.elmetro.evercross.user;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.elmetro.evercross.R;
import com.elmetro.evercross.utils.Constants;
import com.elmetro.evercross.utils.MyApplication;
import com.elmetro.evercross.utils.SystemUtility;
import com.elmetro.evercross.utils.VolleySingleton;
import com.elmetro.evercross.vehicle.MainActivity;
import com.elmetro.evercross.view.PickerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUpActivity extends Activity implements View.OnClickListener {

    private EditText mUsername;
    private EditText mEmail;
    private EditText mPwd;
    private EditText mConPwd;
    private EditText mPhone;
    /**
     * Birth-date parts used if the matching picker never reports a selection; the month is held as
     * a two-digit number, not the English name the picker shows.
     */
    private String mAgeYear = "1993";
    private String mAgeMonth = "06";
    private String mAgeDate = "15";
    private String mMyAge;
    /**
     * Snapshot of the trimmed text fields, taken on each sign-up tap and read later by post() and
     * its response callback.
     */
    private String username, email, password, rePassword, phone;

    private ProgressBar progressBar;

    private Animation operatingAnim;

    private PickerView mDayPv, mMonthPv, mYearPv;

    /**
     * mYear is the current calendar year; year is how many years back the year picker reaches, so
     * the picker always starts at 1970.
     */
    private int year, mYear;
    private String[] resultList;

    private ImageView mMale;
    private ImageView mFemale;

    /**
     * Sex code sent to the server: "1" for the male view, "2" for the female view; it starts as
     * "1" even though neither view is marked selected at first.
     */
    private String mySex = "1";

    private String methodSign;

    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    /**
     * Rebuilt on every post() call and handed to Volley through getParams(), so it must be filled
     * before the request is queued.
     */
    private Map<String, String> map;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign);
        initView();
        initEvent();


    }

    private void initView() {
        mUsername = (EditText) findViewById(R.id.sign_name);
        mEmail = (EditText) findViewById(R.id.sign_email);
        mPwd = (EditText) findViewById(R.id.sign_pwd);
        mConPwd = (EditText) findViewById(R.id.sign_confirm_pwd);
        mPhone = (EditText) findViewById(R.id.sign_phone);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        mMale = (ImageView) findViewById(R.id.sign_male);
        mFemale = (ImageView) findViewById(R.id.sign_female);
        mDayPv = (PickerView) findViewById(R.id.day_pv);
        mMonthPv = (PickerView) findViewById(R.id.mon_pv);
        mYearPv = (PickerView) findViewById(R.id.year_pv);
    }

    private void initEvent() {
        preferences = MyApplication.preferences;
        // One editor is kept for the activity's whole life and reused when a registration
        // succeeds.
        editor = preferences.edit();

        findViewById(R.id.ll_sign).setOnClickListener(this);
        findViewById(R.id.sign_skip).setOnClickListener(this);
        mMale.setOnClickListener(this);
        mFemale.setOnClickListener(this);

        List<String> dataDay = new ArrayList<>();
        List<String> dataMonth = new ArrayList<>();
        List<String> dataYear = new ArrayList<>();

        // These names serve both as the month picker's display data and as the keys that the month
        // listener maps back to numbers.
        resultList = new String[]{"January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"};

        //当前年月日
        Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        year = mYear - 1970;
        for (int i = 1; i <= 31; i++) {
            dataDay.add(i < 10 ? "0" + i : "" + i);
        }
        for (int i = 0; i < 12; i++) {
            dataMonth.add(resultList[i]);
        }

        // With year = mYear - 1970, j runs from 1970 up to the year before the current one; for
        // example, if the current year is 2000, the list holds 1970 to 1999.
        for (int j = mYear - year; j < mYear; j++) {
            dataYear.add(j < 10 ? "0" + j : "" + j);
        }

        mMonthPv.setData(dataMonth);
        mMonthPv.setOnSelectListener(new PickerView.onSelectListener() {
            @Override
            public void onSelect(String text) {
                // Turns the chosen month name into its two-digit number, for example "March"
                // becomes "03"; any other text leaves mAgeMonth unchanged.
                if (text.equals("January")) {
                    mAgeMonth = "01";
                } else if (text.equals("February")) {
                    mAgeMonth = "02";
                } else if (text.equals("March")) {
                    mAgeMonth = "03";
                } else if (text.equals("April")) {
                    mAgeMonth = "04";
                } else if (text.equals("May")) {
                    mAgeMonth = "05";
                } else if (text.equals("June")) {
                    mAgeMonth = "06";
                } else if (text.equals("July")) {
                    mAgeMonth = "07";
                } else if (text.equals("August")) {
                    mAgeMonth = "08";
                } else if (text.equals("September")) {
                    mAgeMonth = "09";
                } else if (text.equals("October")) {
                    mAgeMonth = "10";
                } else if (text.equals("November")) {
                    mAgeMonth = "11";
                } else if (text.equals("December")) {
                    mAgeMonth = "12";
                }
            }
        });
        mDayPv.setData(dataDay);
        mDayPv.setOnSelectListener(new PickerView.onSelectListener() {
            @Override
            public void onSelect(String text) {
                mAgeDate = text;
            }
        });
        mYearPv.setData(dataYear);
        mYearPv.setOnSelectListener(new PickerView.onSelectListener() {
            @Override
            public void onSelect(String text) {
                mAgeYear = text;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sign_male:
                mySex = "1";
                mMale.setSelected(true);
                mFemale.setSelected(false);
                break;
            case R.id.sign_female:
                mySex = "2";
                mMale.setSelected(false);
                mFemale.setSelected(true);
                break;
            case R.id.ll_sign:
                // Builds the birth date as year-month-day from the picker state, for example the
                // defaults give "1993-06-15".
                mMyAge = mAgeYear + "-" + mAgeMonth + "-" + mAgeDate;
                username = mUsername.getText().toString().trim();
                email = mEmail.getText().toString().trim();
                password = mPwd.getText().toString().trim();
                rePassword = mConPwd.getText().toString().trim();
                phone = mPhone.getText().toString().trim();

                Log.i("signUp_String00==", username + " " + mMyAge + " " + email);
                // Any empty field, not just the email, gives the same sign_up_email_empty message,
                // and nothing else is checked.
                if (!(TextUtils.isEmpty(phone) || TextUtils.isEmpty(username) || TextUtils.isEmpty(email) || TextUtils.isEmpty(password) || TextUtils.isEmpty(rePassword))) {
                    Log.i("email=", email);
                    // Checks run in order (email format, then password match, then network), and
                    // only the first one that fails is reported.
                    if (!(SystemUtility.isEmail(email))) {
                        SystemUtility.showToast(this, getText(R.string.sign_up_email_error).toString());
                        return;
                    } else if (!password.equals(rePassword)) {
                        SystemUtility.showToast(this, getText(R.string.validation_error_password_not_match).toString());
                        return;
                    } else {
                        boolean isNet = SystemUtility.isNetworkAvailable(this);
                        if (isNet) {
                            post();
                        } else {
                            SystemUtility.showToast(this, getText(R.string.homefragment_check_network).toString());
                        }
                    }
                } else {
                    SystemUtility.showToast(this, getText(R.string.sign_up_email_empty).toString());
                    return;
                }

                break;
            case R.id.sign_skip:
                // Skipping opens MainActivity with CLEAR_TOP and finishes this screen, so Back
                // does not return to the form.
                startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                break;
        }
    }

    private void post() {
        String url = "https://www.app-host.example/app/Model/user.php";
        methodSign = "register";
        map = new HashMap<>();
        map.put("email", email);
        map.put("userName", username);
        map.put("age", mMyAge);
        map.put("password", password);
        map.put("sex", mySex);
        map.put("phone", phone);
        // The "method" key tells the shared user endpoint which action to run, here registration.
        map.put("method", methodSign);

        Log.i("signUp_String==", username + " " + mMyAge + " " + email + " " + methodSign + " " + mySex);

        // Both listeners are called by Volley on the main thread, so they can touch views and show
        // toasts directly.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                Log.i("stringRequest_s=", s);
                try {
                    JSONObject json = new JSONObject(s);
                    String status = json.getString("status");
                    // The server signals success with status "0"; any other status is treated as a
                    // failure and its "error" text is shown.
                    if (status.equals("0")) {
                        progressBar.setVisibility(View.VISIBLE);
                        // onLoading() must run first because it creates operatingAnim, so the null
                        // check below only matters if loading fails.
                        onLoading();
                        if (operatingAnim != null) {
                            progressBar.startAnimation(operatingAnim);
                        }

                        Toast.makeText(SignUpActivity.this, json.getString("result"), Toast.LENGTH_LONG).show();
                        editor.putString(Constants.PREFERENCES_USERNAME, username);
                        editor.putString(Constants.PREFERENCES_AGE, mMyAge);
                        editor.putString(Constants.PREFERENCES_NAME, email);
                        // Only a hash of the password is stored, made by SystemUtility.hash, and
                        // the email is saved under the PREFERENCES_NAME key.
                        editor.putString(Constants.PREFERENCES_PASSWORD, SystemUtility.hash(password));
                        editor.putString(Constants.PREFERENCES_FACEBOOK, "no");
                        // commit() writes the preferences synchronously before the login screen
                        // starts, so LoginActivity can read these values at once.
                        editor.commit();

                        startActivity(new Intent(SignUpActivity.this, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                        finish();
                    } else {
                        SystemUtility.showToast(SignUpActivity.this, json.getString("error"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.i("volley_error==", String.valueOf(volleyError.getMessage()));
                // String.valueOf keeps this from failing when the error carries no message; the
                // toast then ends in the text "null".
                Toast.makeText(SignUpActivity.this, "error：" + String.valueOf(volleyError.getMessage()), Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return map;
            }
        };

        VolleySingleton.getVolleySingleton(this).addToRequestQueue(stringRequest);
    }

    private void onLoading() {
        operatingAnim = AnimationUtils.loadAnimation(this, R.anim.bluetooth_jiazai);
        LinearInterpolator lin = new LinearInterpolator();
        // A linear interpolator keeps the loading animation turning at a steady speed, with no
        // easing at the start or end.
        operatingAnim.setInterpolator(lin);
    }
}
