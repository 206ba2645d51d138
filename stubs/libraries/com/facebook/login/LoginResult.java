// Stand-in for the Facebook SDK's LoginResult.
package com.facebook.login;

import com.facebook.AccessToken;

import java.util.Set;

/**
 * Unlike the Facebook SDK's LoginResult, this keeps no denied-permission set.
 */
public final class LoginResult {
    private final AccessToken accessToken;
    private final Set<String> granted;

    public LoginResult(AccessToken accessToken, Set<String> granted) {
        this.accessToken = accessToken;
        this.granted = granted;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }

    public Set<String> getRecentlyGrantedPermissions() {
        return granted;
    }
}
