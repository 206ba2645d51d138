/*
 * Support screen with a back button, a link to the feedback screen and a button that places a
 * phone call. The call needs the CALL_PHONE runtime permission. onClick either calls callPhone at
 * once or asks for the permission. onRequestPermissionsResult then places the call when the
 * permission is granted, or shows a short denial message when it is not.
 */
package com.elmetro.evercross.vehicle;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.elmetro.evercross.R;

public class ServiceActivity extends Activity implements android.view.View.OnClickListener {
    /**
     * Lets onRequestPermissionsResult tell this request apart from any other permission request
     * that reaches the activity.
     */
    private final static int MY_PERMISSIONS_REQUEST_CALL_PHONE = 1;
    private TextView mTV_Title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service);
        mTV_Title = (TextView) findViewById(R.id.top_title);
        mTV_Title.setText(R.string.sale_title);

        findViewById(R.id.top_back).setOnClickListener(this);
        findViewById(R.id.service_questions).setOnClickListener(this);
        findViewById(R.id.service_iv).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.top_back:
                finish();
                break;
            case R.id.service_questions:
                // If the feedback screen is already in this task, CLEAR_TOP closes the screens
                // above it rather than stacking another copy.
                startActivity(new Intent(this, FeedBackActivity.class).addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP));
                break;
            case R.id.service_iv:
                // The permission is checked on every tap, because the user can revoke it in
                // settings at any time.
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.CALL_PHONE},
                            MY_PERMISSIONS_REQUEST_CALL_PHONE);
                } else {
                    callPhone();
                }
                break;

            default:
                break;
        }
    }

    public void callPhone(){
        Intent intent = new Intent(Intent.ACTION_CALL);
        Uri data = Uri.parse("tel:5550100000");
        intent.setData(data);
        // Checked again because callPhone is public and also runs from the permission callback.
        // Without the grant it returns quietly, since starting ACTION_CALL without it throws a
        // SecurityException.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        startActivity(intent);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == MY_PERMISSIONS_REQUEST_CALL_PHONE){
            // grantResults is empty when the request was interrupted
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                callPhone();
            }else{
                Toast.makeText(this, "Permission Denied", Toast.LENGTH_SHORT).show();
            }
        } else{
            // Request codes this screen did not issue are passed on to the default handling.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
