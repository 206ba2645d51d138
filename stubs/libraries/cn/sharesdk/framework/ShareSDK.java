// Stand-in for ShareSDK's ShareSDK entry point (the share dialogs call it): no sharing service.
package cn.sharesdk.framework;

import android.content.Context;

public final class ShareSDK {
    /**
     * Empty here; ShareSDK's initializes the SDK.
     */
    public static void initSDK(Context context) {
    }

    public static Platform getPlatform(Context context, String name) {
        return new Platform(name);
    }
}
