// Stand-in for the Facebook SDK's Profile: the signed-in stand-in account's public profile.
package com.facebook;

import android.net.Uri;

public final class Profile {
    private static Profile current;
    private final String id;
    private final String name;

    public Profile(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public static Profile getCurrentProfile() {
        return current;
    }

    public static void setCurrentProfile(Profile profile) {
        current = profile;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getFirstName() {
        // Split at the first space ("Ann Lee Smith" gives Ann, then Lee Smith); the SDK keeps the
        // names apart.
        int i = name.indexOf(' ');
        return i < 0 ? name : name.substring(0, i);
    }

    public String getLastName() {
        int i = name.indexOf(' ');
        return i < 0 ? "" : name.substring(i + 1);
    }

    public Uri getLinkUri() {
        return Uri.parse("https://www.facebook.com/" + id);
    }

    public Uri getProfilePictureUri(int width, int height) {
        return Uri.parse("https://graph.facebook.com/" + id + "/picture?width=" + width + "&height=" + height);
    }
}
