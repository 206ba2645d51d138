// Stand-in for ShareSDK's Platform: never signed in, and sharing does nothing.
package cn.sharesdk.framework;

public class Platform {
    private final String name;

    Platform(String name) {
        this.name = name;
    }

    /**
     * Never authorized here, unlike ShareSDK, where this reports the platform's authorization.
     */
    public boolean isValid() {
        return false;
    }

    public void removeAccount() {
    }

    public void share(ShareParams params) {
    }

    public static class ShareParams {
        private String title, titleUrl, text, site;

        public void setTitle(String s) {
            title = s;
        }

        public void setTitleUrl(String s) {
            titleUrl = s;
        }

        public void setText(String s) {
            text = s;
        }

        public void setSite(String s) {
            site = s;
        }
    }
}
