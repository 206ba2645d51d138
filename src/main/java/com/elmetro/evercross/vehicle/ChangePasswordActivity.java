/*
 * Changes either the account password, checked locally then sent to the user server, or the device
 * password of the connected Bluetooth unit, depending on the "changeStyle" preference. onResume
 * loads that mode, the user id, the stored password and the connection flag; tapping save runs
 * ChangeBluetoothPwd for the shared checks, then changePassword applies the length rule and picks
 * the server or Bluetooth path. A broadcast receiver registered in onCreate and unregistered in
 * onDestroy tracks GATT events, keeping isConnect and the "isConnect" preference current and
 * offering to reconnect on disconnect.
 */
package com.elmetro.evercross.vehicle;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.elmetro.evercross.R;
import com.elmetro.evercross.bluetoothcore.DiscoverActivity;
import com.elmetro.evercross.bluetoothcore.LFBluetootService;
import com.elmetro.evercross.utils.MyApplication;
import com.elmetro.evercross.utils.SystemUtility;
import com.elmetro.evercross.utils.VolleySingleton;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordActivity extends Activity implements View.OnClickListener{
	private SharedPreferences preferences;
	private SharedPreferences.Editor mEditor;
	private EditText mOldPwd;
	private EditText mNewPwd;
	private EditText mConfirmPwd;
	private String oldPwd;
	private String newPwd;
	private String confirmPwd;
	/**
	 * Either "user" (account password on the server) or any other value (device password over
	 * Bluetooth); read in onResume with "user" as the default.
	 */
	private String changeStyle;
	private String url = "https://www.app-server.example/api/Model/user.php";
	private Map<String, String> map;
	private String id;
	/**
	 * Value the old password is checked against: in "user" mode the stored hash of the account
	 * password, falling back to the hash of a fixed default; otherwise the stored device password
	 * in plain text, with a fixed default when none is stored.
	 */
	private String savedPwd;
	/**
	 * Connection flag shared with other screens through the "isConnect" preference; the receiver
	 * below updates both together.
	 */
	private boolean isConnect;
	/**
	 * Gates the debug logging in the receiver.
	 */
	private static final boolean D = true;
    private static final String TAG = "ChangePasswordActivity";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_password);
		//进来添加广播监听
		// Register for broadcasts on bond state and GATT changes
        IntentFilter filter = new IntentFilter();
        // Bond changes come from the platform; the other four are app-defined action strings that
        // the receiver matches exactly.
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction("EverCross.ACTION_GATT_CONNECTED");
        filter.addAction("EverCross.ACTION_GATT_DISCONNECTED");
        filter.addAction("EverCross.ACTION_GATT_SERVICES_DISCOVERED");
        filter.addAction("EverCross.ACTION_DATA_AVAILABLE");
        // Registered in onCreate and unregistered in onDestroy, so the registration spans the
        // activity's whole life.
        registerReceiver(mReceiver, filter);
        initView();
		initEvent();
	}
	private void initView() {
		((TextView)findViewById(R.id.top_title)).setText(getText(R.string.change_password_title));
		mOldPwd = ((EditText)findViewById(R.id.enter_old_password));
		mNewPwd = ((EditText)findViewById(R.id.enter_new_password));
		mConfirmPwd = ((EditText)findViewById(R.id.confirm_new_password));
	}
	private void initEvent() {
		preferences = MyApplication.preferences;
        mEditor = preferences.edit();
		findViewById(R.id.top_back).setOnClickListener(this);
		findViewById(R.id.change_password_save).setOnClickListener(this);
	}
	@Override
    protected void onResume() {
        super.onResume();
        // Reread on every resume so the mode, id and stored password reflect the preferences at
        // the time the screen is shown.
        changeStyle = preferences.getString("changeStyle", "user");
        id = preferences.getString("userID", "");
        if(changeStyle.equals("user")){
        	savedPwd = preferences.getString("password", SystemUtility.hash("123456"));
        } else{
        	savedPwd = preferences.getString("blue_password", "000000");
        }
        isConnect = preferences.getBoolean("isConnect", false);
    }
	/**
	 * Shown when the device disconnects: close just dismisses, connect opens DiscoverActivity for
	 * a new scan with REQUEST_CONNECT_DEVICE as the request code.
	 */
	private void showDisconnectDialog(){
		final Dialog dialogDisconnect = new Dialog(this, R.style.dialog_warn);
		LayoutInflater inflater = LayoutInflater.from(this);
		View vv = inflater.inflate(R.layout.dialog_disconnect, null);
		dialogDisconnect.setContentView(vv);
		//里面的点击事件
		dialogDisconnect.findViewById(R.id.dialog_close).setOnClickListener(new View.OnClickListener() {//关闭dialog
			@Override
			public void onClick(View v) {
				dialogDisconnect.dismiss();
			}
		});	
		dialogDisconnect.findViewById(R.id.dialog_connect).setOnClickListener(new View.OnClickListener() {//启动发现界面搜索
			@Override
			public void onClick(View v) {
				// Launch the DiscoverActivity to see devices and do scan
	            Intent serverIntent = new Intent(ChangePasswordActivity.this, DiscoverActivity.class)
	            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            ChangePasswordActivity.this.startActivityForResult(serverIntent,  REQUEST_CONNECT_DEVICE);
	            dialogDisconnect.dismiss();
			}
		});	
		dialogDisconnect.setCanceledOnTouchOutside(false);
		dialogDisconnect.show();
		
	}
	/****************************** 蓝牙连接 ********************************************/
	private static final int REQUEST_CONNECT_DEVICE = 1;//启动DiscoverActivity返回参数
	    /**
	     * 蓝牙连接广播接收器
	     */
	    @SuppressLint("NewApi")
		private final BroadcastReceiver mReceiver = new BroadcastReceiver(){
	        // Runs on the main thread for each matching broadcast: bond states, connect and
	        // service discovery are only logged, a disconnect shows the reconnect dialog and
	        // clears isConnect, and any data packet marks the link as connected.
	        @Override
	        public void onReceive(Context context, Intent intent) {
	            String action = intent.getAction();
	            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
	                int state = intent.
	                        getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
	                // A missing extra yields -1, which matches no case and is ignored.
	                switch (state) {
	                    case BluetoothDevice.BOND_NONE:
	                        Log.e(TAG, "BluetoothDevice not bonded");
	                        break;
	                    case BluetoothDevice.BOND_BONDING:
	                        Log.e(TAG, "BluetoothDevice bonding");
	                        break;
	                    case BluetoothDevice.BOND_BONDED:
	                        Log.e(TAG, "BluetoothDevice bonded");
	                        break;
	                }
	            }else if("EverCross.ACTION_GATT_CONNECTED".equals(action)){//连接上
	                if (D) Log.d(TAG, "EverCross.ACTION_GATT_CONNECTED");
	            }else if("EverCross.ACTION_GATT_DISCONNECTED".equals(action)){//断开连接
	                if (D) Log.d(TAG, "EverCross.ACTION_GATT_DISCONNECTED");
	                showDisconnectDialog();
	                isConnect = false;
                    mEditor.putBoolean("isConnect", isConnect);
                    mEditor.commit();
	            }else if("EverCross.ACTION_GATT_SERVICES_DISCOVERED".equals(action)){//发现服务
	                if (D) Log.d(TAG, "EverCross.ACTION_GATT_SERVICES_DISCOVERED");
	            }else if("EverCross.ACTION_DATA_AVAILABLE".equals(action)){//收到数据
	                if (D) Log.d(TAG, "EverCross.ACTION_DATA_AVAILABLE");
	                // Receiving data, not the connect event, is what sets the flag true, so
	                // isConnect only turns true once the device actually sends something.
	                isConnect = true;
	                mEditor.putBoolean("isConnect", isConnect);
	                mEditor.commit();
	                byte[] data = intent.getByteArrayExtra("EverCross.EXTRA_DATA");
	                if (D) Log.d(TAG, "EverCross.ACTION_DATA_AVAILABLE");
	                Log.d("LFBluetootService.DATA=", "EverCross.ACTION_DATA_AVAILABLE");
	                Log.d("LFBluetooth_rawValue=", String.valueOf(data));
	            }
	        }
	    };
	    //当view销毁时反注册广播
	    @Override
	    public void onDestroy() {
	        super.onDestroy();
	        // Unregister broadcast listeners
	        unregisterReceiver(mReceiver);
	    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.change_password_save:
			ChangeBluetoothPwd();
			break;
		case R.id.top_back:
			finish();
			break;
		default:
			break;
		}
	}
	/**
	 * Shared validation for both modes, in order: all three fields non-empty after trimming, old
	 * password matching savedPwd, and new equal to confirm. The first failing check shows its
	 * toast and stops; both final branches call changePassword, which picks the path itself.
	 */
	private void ChangeBluetoothPwd() {
		oldPwd = mOldPwd.getText().toString().trim();
		newPwd = mNewPwd.getText().toString().trim();
		confirmPwd = mConfirmPwd.getText().toString().trim();
		if (oldPwd.isEmpty() || newPwd.isEmpty() || confirmPwd.isEmpty()) {
			SystemUtility.showToast(this, getText(R.string.sign_up_email_empty).toString());
			return;
		}
		else if (!(changeStyle.equals("user") ? SystemUtility.hash(oldPwd) : oldPwd).equals(savedPwd)) {
			SystemUtility.showToast(this, getText(R.string.validation_error_old_password).toString());
			return;
		}
		else if (!newPwd.equals(confirmPwd)) {
			SystemUtility.showToast(this, getText(R.string.validation_error_password_not_match).toString());
			return;
		}else if(changeStyle.equals("user")){
			changePassword(newPwd,confirmPwd);
		}else{
			changePassword(newPwd,confirmPwd);
		}
	}
	/**
	 * 密码校验
	 */
	private boolean changePassword(String password, String confirmPassword) {
		// Rejects passwords under 6 characters; the return value is true once that length check
		// passes, whether or not the later send succeeds.
		boolean isSuccess = false;
		if (password.length() < 6) {
			SystemUtility.showToast(this, getText(R.string.validation_error_password_too_short).toString());
		}
		else {
			isSuccess = true;
			if(changeStyle.equals("user")){
				postChangePwd();
			}else{
			if(isConnect){
				// Sends the new device password as "SC+" followed by the password through the
				// Bluetooth service singleton, then reports success and closes without waiting for
				// any reply from the device.
				LFBluetootService.getInstent().sendString("SC+"+password);
				Toast.makeText(this, R.string.validation_password_successed, Toast.LENGTH_SHORT).show();
				ChangePasswordActivity.this.finish();
			}else{
				// Without a connection nothing is sent and the screen stays open.
				SystemUtility.showToast(this, getText(R.string.change_no_connect).toString());
			}}
		}
		return isSuccess;
	}
	private void postChangePwd() {
		if (SystemUtility.isNetworkAvailable(this)) {
			post();
		} else {
			SystemUtility.showToast(this, getText(R.string.homefragment_check_network).toString());
		}
	}
	/**
	 * Posts the id, the old and new passwords as typed and the method name as form fields;
	 * getParams below returns this map, so it must be filled before the request is queued.
	 */
	private void post() {
		map = new HashMap<>();
		String methodChangePWD ="resetPassword";
		map.put("id", id);
		map.put("oldPassword", oldPwd);
		map.put("password", newPwd);
		map.put("method", methodChangePWD);
		StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>(){
			@Override
			public void onResponse(String s) {
				Log.i("resetPassword==", s);
				try {
					JSONObject change = new JSONObject(s);
					String status = change.getString("status");
					// Status "0" means success: the new password is stored hashed, matching how
					// onResume and the old-password check read it, then the screen closes; any
					// other status shows an error and keeps the screen open.
					if(status.equals("0")){
						mEditor.putString("password", SystemUtility.hash(newPwd));
						mEditor.commit();
						SystemUtility.showToast(ChangePasswordActivity.this, getText(R.string.password_change_success).toString());
						finish();
					} else {
						SystemUtility.showToast(ChangePasswordActivity.this, getText(R.string.password_error).toString());
					}
				}catch (JSONException e) {
					// Unparseable or status-less replies are only logged; the user sees no
					// message.
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		},
				new Response.ErrorListener(){
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						// Network or HTTP errors are only logged; no toast is shown.
						Log.e("volleyerror", "erro2");
					}
				}
		){
			@Override
			protected Map<String,String> getParams()throws AuthFailureError{
				return map;
			}
		};
		// Queued on the app-wide Volley queue; the listeners run later on the main thread, after
		// this method has returned.
		VolleySingleton.getVolleySingleton(this).addToRequestQueue(stringRequest);
	}
}
