/*
 * Shows the about screen: a user header whose login, sign-up and logout rows and avatar follow the
 * "is_login" flag in the app-wide preferences, plus rows that open information screens or a share
 * dialog. onCreate binds views and listeners, then onResume rereads login state, user name and
 * picture path each time the screen returns, so changes made in the login or account screens show
 * up. The isLogin field cached there gates the account links, and logout writes the cleared state
 * back to the same preferences before resetting the views. Sharing goes through ShareSDK with one
 * button per platform in a full-screen dialog.
 */
package com.elmetro.evercross.vehicle;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.twitter.Twitter;
import cn.sharesdk.wechat.friends.Wechat;

import com.elmetro.evercross.R;
import com.elmetro.evercross.user.AccountActivity;
import com.elmetro.evercross.user.LoginActivity;
import com.elmetro.evercross.user.SignUpActivity;
import com.elmetro.evercross.utils.MyApplication;
import com.elmetro.evercross.utils.SystemUtility;
import com.elmetro.evercross.view.CircleImageView;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;

public class AboutActivity extends Activity implements View.OnClickListener{
	private TextView mNameTv;
	private CircleImageView mUserLogo;
	/**
	 * Picture file path read in onResume; getPic decodes from it, so it must be set before getPic
	 * runs.
	 */
	private String path;
	private String name;
	/**
	 * Cached copy of the "is_login" preference, refreshed in onResume and cleared by logout;
	 * onClick uses it to decide whether the account screen may open.
	 */
	private boolean isLogin;
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;
	/**
	 * Store link sent as the title link in the Facebook and WeChat shares.
	 */
	private String url = "https://play.google.com/store/apps/details?id=com.elmetro.evercross";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		((TextView)findViewById(R.id.top_title)).setText(getText(R.string.about_title));
		initView();
		initEvent();
	}
	private void initView() {
		mNameTv = (TextView) findViewById(R.id.about_user_tv);
		mUserLogo = (CircleImageView) findViewById(R.id.about_user_logo);
	}
	private void initEvent() {
		// The preferences object is shared with the rest of the app through MyApplication; the
		// editor is taken once here and reused by getPic and logout, so initEvent must run before
		// onResume.
		preferences = MyApplication.preferences;
		editor = preferences.edit();
		findViewById(R.id.top_back).setOnClickListener(this);
		findViewById(R.id.about_login).setOnClickListener(this);
		findViewById(R.id.about_sign).setOnClickListener(this);
		findViewById(R.id.about_logout).setOnClickListener(this);
		findViewById(R.id.about_account).setOnClickListener(this);
		findViewById(R.id.about_introduction).setOnClickListener(this);
		findViewById(R.id.about_manual).setOnClickListener(this);
		findViewById(R.id.about_video).setOnClickListener(this);	
		findViewById(R.id.about_faq).setOnClickListener(this);
		findViewById(R.id.about_service).setOnClickListener(this);
		findViewById(R.id.about_terms).setOnClickListener(this);
		findViewById(R.id.about_version).setOnClickListener(this);
		findViewById(R.id.about_share).setOnClickListener(this);
		findViewById(R.id.about_user_logo).setOnClickListener(this);
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Read here rather than in onCreate so that returning from the login, sign-up or account
		// screens refreshes the header.
		isLogin = preferences.getBoolean("is_login", false);
        path = preferences.getString("picture path", "");
        name = preferences.getString("username", "");
		if (isLogin) {
			findViewById(R.id.about_login).setVisibility(View.GONE);
			findViewById(R.id.about_sign).setVisibility(View.GONE);
			findViewById(R.id.about_logout).setVisibility(View.VISIBLE);
			mNameTv.setText(name);
			// An empty path or a failed decode (null bitmap) leaves whatever image the view
			// already holds.
			if (!TextUtils.isEmpty(path)) {
				Bitmap pic = getPic();
				if (pic != null) {
					mUserLogo.setImageBitmap(pic);
				}
			}
		}else {
			findViewById(R.id.about_login).setVisibility(View.VISIBLE);
			findViewById(R.id.about_sign).setVisibility(View.VISIBLE);
			findViewById(R.id.about_logout).setVisibility(View.GONE);
			mNameTv.setText("");
			// Resets to the bundled default avatar so a previous user's picture does not stay
			// after a logout done elsewhere.
			mUserLogo.setImageResource(R.mipmap.user_logo);
		}
		
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The avatar and the account row open the account screen only when logged in; otherwise
		// the tap does nothing.
		case R.id.about_user_logo:
			if(isLogin){
				// FLAG_ACTIVITY_CLEAR_TOP reuses an instance already on the back stack, finishing
				// the activities above it, instead of stacking a new copy.
				startActivity(new Intent(AboutActivity.this,AccountActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}
			break;
		case R.id.about_login:
			startActivity(new Intent(AboutActivity.this,LoginActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			break;
		case R.id.about_logout:
			// Logout is offered only while a network is available; otherwise a toast asks the user
			// to check the connection and nothing changes.
			if (SystemUtility.isNetworkAvailable(this)) {
				showLogOutDialog();
			} else {
                Toast.makeText(this, R.string.homefragment_check_network, Toast.LENGTH_SHORT).show();
             }
			break;
		case R.id.about_sign:
			startActivity(new Intent(AboutActivity.this,SignUpActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			break;
		case R.id.about_account:
			if(isLogin){ 
				startActivity(new Intent(AboutActivity.this,AccountActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}
			break;
		case R.id.about_introduction:
			startActivity(new Intent(AboutActivity.this,IntroductionActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			break;    
		case R.id.about_manual:
			startActivity(new Intent(AboutActivity.this,UserManualActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			break;
		case R.id.about_video:
			startActivity(new Intent(AboutActivity.this,VideosActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			break;  
		case R.id.about_faq:
			startActivity(new Intent(AboutActivity.this,FaqActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			break;
		case R.id.about_service:
			startActivity(new Intent(AboutActivity.this,ServiceActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			break;
		case R.id.about_terms:
			startActivity(new Intent(AboutActivity.this,TermsActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			break;
		case R.id.about_version:
			startActivity(new Intent(AboutActivity.this,VersionActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			break;
		case R.id.about_share:
			showShare();
			break;
		case R.id.top_back:
			this.finish();
			break;
		default:
			break;
		} 
	}
	/**
	 * Builds the confirm dialog from the dialog_log_out layout, reusing its text and value views:
	 * the text shows the logout prompt and the value view is hidden. Touching outside does not
	 * close it, so the user must pick confirm or cancel.
	 */
	private void showLogOutDialog(){
		final Dialog dialog = new Dialog(this, R.style.dialog_warn);
		LayoutInflater inflater = LayoutInflater.from(this);
		View vv = inflater.inflate(R.layout.dialog_log_out, null);
		dialog.setContentView(vv);
		//退出登录提示文字
	    TextView logText = (TextView) dialog.findViewById(R.id.tv_speed_text);
	    logText.setText(R.string.account_setting_logout_info);
	    //里面的内容值要隐藏掉
	    TextView logValue = (TextView) dialog.findViewById(R.id.tv_speed_value);
	    logValue.setVisibility(View.GONE);
		//里面的点击事件
		dialog.findViewById(R.id.blt_set_ok_fix).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//点击退出后最清除一些用户信息
				logout();
				dialog.dismiss();
			}
		});	
		dialog.findViewById(R.id.blt_set_cancle_fix).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});	
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		
	}
	/**
	 * Clears the stored session: "is_login" false and empty "userID" and "picture path" in both
	 * branches; a Facebook login (preference "facebook" equal to "yes") also resets that
	 * preference to "no". The username preference is left as is, which onResume only shows while
	 * logged in. The header then flips to the logged-out layout at once, without waiting for
	 * onResume.
	 */
	private void logout(){
		String isfacebook = preferences.getString("facebook","no");
		if(isfacebook.equals("yes")){
			// The SDK sign-out runs only when an access token is held; the preferences are cleared
			// either way.
			if (AccessToken.getCurrentAccessToken() != null) {
				//如果是fb登陆，这里要做注销
				LoginManager.getInstance().logOut();
			}
			//清除fb登陆信息
			editor.putBoolean("is_login", false);
			editor.putString("userID", "");
			editor.putString("facebook", "no");
			editor.putString("picture path", "");
			// commit writes synchronously, so the next onResume here or in another screen already
			// sees the logged-out state.
			editor.commit();
			mUserLogo.setImageResource(R.mipmap.user_logo);
			mNameTv.setText("");
		} else{
			//normal logout
			editor.putString("userID", "");
			editor.putString("picture path", "");
			editor.putBoolean("is_login", false);
			editor.commit();
			mUserLogo.setImageResource(R.mipmap.user_logo);
			mNameTv.setText("");
		}
		// Updates the cached flag and the row visibility directly, mirroring the logged-out branch
		// of onResume.
		isLogin = false;
		findViewById(R.id.about_login).setVisibility(View.VISIBLE);
		findViewById(R.id.about_sign).setVisibility(View.VISIBLE);
		findViewById(R.id.about_logout).setVisibility(View.GONE);
	}
	/**
	 * Decodes the picture at path in two passes: first with inJustDecodeBounds to read only its
	 * size, then scaled down by the larger of the whole-number width and height ratios against a
	 * 320x480 target. Returns null when path is empty or the file cannot be decoded.
	 */
	public Bitmap  getPic(){
		Bitmap bitmap = null;
		if (!TextUtils.isEmpty(path)) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			editor.putString("picture path", path);
			editor.commit();
			options.inSampleSize = 1;
			//固定的目标宽高
			int reqWidth = 320;
			int reqHeight = 480;
			//取宽高缩放比例中较大的一个
			int widthRatio = options.outWidth / reqWidth;
			int heightRatio = options.outHeight / reqHeight;
			// Example: a 1280x960 image gives widthRatio 4 and heightRatio 2, so inSampleSize 4
			// decodes about 320x240. An image smaller than the target gives 0, which BitmapFactory
			// treats as 1 (full size); the decoder rounds values such as 3 down to a power of two.
			options.inSampleSize = Math.max(widthRatio, heightRatio);

			options.inJustDecodeBounds = false;
			bitmap = BitmapFactory.decodeFile(path, options);
		}
		return bitmap;
	}
	/**
	 * Initializes ShareSDK, then shows a dialog sized to the display with one button per platform;
	 * each button looks up its platform, drops any stored account so the share starts a fresh
	 * authorization, fills in the app name and share text, and calls share.
	 */
	private void showShare(){
		ShareSDK.initSDK(this);//initial ShareSDK
		OnekeyShare oks = new OnekeyShare();
		//Disable SSO when authoring
		oks.disableSSOWhenAuthorize();
		oks.setTitle(getString(R.string.my_app_name));
		final Dialog dialog = new Dialog(this, R.style.dialog_warn);
		LayoutInflater inflater = LayoutInflater.from(this);
		View vv = inflater.inflate(R.layout.sports_share_dialog, null);
		Display display = getWindowManager().getDefaultDisplay();
		// Display width and height in pixels, so the dialog content fills the whole screen.
		int width = display.getWidth();
		int height = display.getHeight();
		ViewGroup.LayoutParams layoutParams= new ViewGroup.LayoutParams(width,height);
		dialog.setContentView(vv,layoutParams);
		//Facebook share
		dialog.findViewById(R.id.share_facebook).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Platform plat=ShareSDK.getPlatform(AboutActivity.this, Facebook.NAME);
				Facebook.ShareParams sp = new Facebook.ShareParams();
				// removeAccount clears any previously authorized account before sharing.
				if(plat.isValid()){
					plat.removeAccount();
				}
				//facebook分享内容
				sp.setTitle(getString(R.string.my_app_name));
				// The Facebook share carries the store link as the title link; the Twitter and QQ
				// shares send only title and text.
				sp.setTitleUrl(url);
				sp.setText(getString(R.string.share_text));
				sp.setSite(getString(R.string.my_app_name));
				plat.share(sp);
				dialog.dismiss();
			}
		});
		//twitter share
		dialog.findViewById(R.id.share_twitter).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Platform plat=ShareSDK.getPlatform(AboutActivity.this, Twitter.NAME);
				Twitter.ShareParams sp1 = new Twitter.ShareParams();
				if(plat.isValid()){
					plat.removeAccount();
				}
				//twitter分享内容
				sp1.setTitle(getString(R.string.my_app_name));
				sp1.setText(getString(R.string.share_text));
				plat.share(sp1);
				dialog.dismiss();
			}
		});
		//QQ share
		dialog.findViewById(R.id.share_qq).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Platform plat=ShareSDK.getPlatform(AboutActivity.this, QQ.NAME);
				Twitter.ShareParams sp2 = new Twitter.ShareParams();
				if(plat.isValid()){
					plat.removeAccount();
				}
				//QQ分享内容
				sp2.setTitle(getString(R.string.my_app_name));
				sp2.setText(getString(R.string.share_text));
				plat.share(sp2);
				dialog.dismiss();
			}
		});
		//wechat share
		dialog.findViewById(R.id.share_wechat).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Platform plat=ShareSDK.getPlatform(AboutActivity.this, Wechat.NAME);
				Wechat.ShareParams sp3 = new Wechat.ShareParams();
				if(plat.isValid()){
					plat.removeAccount();
				}
				//微信分享链接
				sp3.setTitle(getString(R.string.my_app_name));
				sp3.setTitleUrl(url);
				sp3.setText(getString(R.string.share_text));
				sp3.setSite(getString(R.string.my_app_name));
				plat.share(sp3);

			}
		});
		// Touches outside do not dismiss it; it closes after a Facebook, Twitter or QQ share, or
		// with the back key.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}
}
