// Stand-in for the Facebook SDK's LoginManager: signs in the account given by setAccount (a test
// hook of the stand-in) and reports to the registered callback on the main looper; with no account
// set, the login is cancelled.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;
import java.util.HashSet;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();
    private static JSONObject account;
    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return instance;
    }

    /** Stand-in only: the account the next login signs in; null id means the user cancels. */
    public static void setAccount(String id, String name, String email, String gender) {
        if (id == null) {
            account = null;
            return;
        }
        try {
            account = new JSONObject().put("id", id).put("name", name).put("email", email).put("gender", gender);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /** Stand-in only: the account's Graph "me" object, read by the GraphRequest stand-in. */
    public static JSONObject getAccount() {
        return account;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        // The manager is ignored; the SDK delivers the result through it in onActivityResult.
        this.callback = callback;
    }

    public LoginManager setLoginBehavior(LoginBehavior behavior) {
        // Ignored; the SDK uses it to choose the login screen.
        return this;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback == null) return;
            if (account == null) {
                callback.onCancel();
                return;
            }
            String id = account.optString("id");
            AccessToken token = new AccessToken("token-" + id, id);
            AccessToken.setCurrentAccessToken(token);
            Profile.setCurrentProfile(new Profile(id, account.optString("name")));
            // Every requested permission counts as granted; the SDK reports only what the user
            // allowed.
            callback.onSuccess(new LoginResult(token, new HashSet<>(permissions)));
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }
}
