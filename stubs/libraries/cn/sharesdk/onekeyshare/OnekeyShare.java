// Stand-in for ShareSDK's OnekeyShare: the settings the app makes are only kept.
package cn.sharesdk.onekeyshare;

public class OnekeyShare {
    private String title;

    public void disableSSOWhenAuthorize() {
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
