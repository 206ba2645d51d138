/*
 * Lets a user request a password reset email. The entered address is checked for being non-empty,
 * well-formed and online, then posted to the server with Volley. A status of "0" in the JSON reply
 * opens CheckEmailActivity and closes this screen; any other status shows the server's error text.
 */
package com.elmetro.evercross.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.elmetro.evercross.R;
import com.elmetro.evercross.utils.SystemUtility;
import com.elmetro.evercross.utils.VolleySingleton;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotActivity extends Activity implements View.OnClickListener {

    private String email;
    private String url = "https://api.carapp.example/server/Model/smtp.php";
    private EditText mEmail;
    /**
     * Built fresh for each send and returned from getParams when Volley builds the POST body.
     */
    private Map<String, String> mapForgot;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot);

        ((TextView) findViewById(R.id.top_title)).setText(getText(R.string.forgot_title));

        findViewById(R.id.top_back).setOnClickListener(this);
        findViewById(R.id.ll_forgot_send).setOnClickListener(this);

        mEmail = (EditText) findViewById(R.id.forgot_enter);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_forgot_send:
                // Checks run in the order empty, format, then network, each with its own toast, so
                // only a valid address with a connection reaches post.
                email = mEmail.getText().toString().trim();
                if (!TextUtils.isEmpty(email)) {
                    if (SystemUtility.isEmail(email)) {
                        boolean isNet = SystemUtility.isNetworkAvailable(this);
                        if (isNet) {
                            post();
                        } else {
                            SystemUtility.showToast(this, getText(R.string.homefragment_check_network).toString());
                        }
                    } else {
                        SystemUtility.showToast(this, getText(R.string.sign_up_email_error).toString());
                    }
                } else {
                    SystemUtility.showToast(this, getText(R.string.sign_up_email_empty).toString());
                }
                break;
            case R.id.top_back:
                finish();
                break;
        }
    }

    private void post() {
        mapForgot = new HashMap<>();
        mapForgot.put("email", email);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                Log.i("forget_s===", s);
                try {
                    // A reply that isn't JSON, or that lacks status or error, throws an exception
                    // that is only printed, so the user sees no message.
                    JSONObject object = new JSONObject(s);
                    String status = object.getString("status");
                    // Status is compared as the string "0"; getString coerces a numeric 0 in the
                    // JSON to "0" as well.
                    if (status.equals("0")) {
                        startActivity(new Intent(ForgotActivity.this, CheckEmailActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                        finish();
                    } else {
                        SystemUtility.showToast(ForgotActivity.this, object.getString("error"));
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
                // Any Volley failure, including timeouts and HTTP error codes, is reported to the
                // user as a network problem.
                SystemUtility.showToast(ForgotActivity.this, getText(R.string.homefragment_check_network).toString());
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return mapForgot;
            }
        };

        // Queued on the app-wide Volley queue. Its listeners run on the main thread, so they can
        // show toasts and start activities.
        VolleySingleton.getVolleySingleton(this).addToRequestQueue(stringRequest);
    }
}
