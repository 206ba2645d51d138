// Stand-in for the image selector library's ImageConfig and its Builder. Kept: the loader, the
// folder (relative to external storage), the request code and the title colours; the picker is
// always single-select and never crops or opens a camera.
package com.yancy.imageselector;

import java.io.Serializable;
import java.util.ArrayList;

public class ImageConfig implements Serializable {
    final ImageLoader loader;
    final String filePath;
    final int requestCode;
    final int titleBgColor;
    final int titleTextColor;

    private ImageConfig(Builder b) {
        loader = b.loader;
        filePath = b.filePath;
        requestCode = b.requestCode;
        titleBgColor = b.titleBgColor;
        titleTextColor = b.titleTextColor;
    }

    public static class Builder {
        private final ImageLoader loader;
        private String filePath;
        private int requestCode = 1002;
        private int titleBgColor = 0xff333333;
        private int titleTextColor = 0xffffffff;

        public Builder(ImageLoader loader) {
            this.loader = loader;
        }

        /**
         * This stub drops the colour, while the library tints its steep toolbar with it.
         */
        public Builder steepToolBarColor(int color) {
            return this;
        }

        public Builder titleBgColor(int color) {
            titleBgColor = color;
            return this;
        }

        public Builder titleSubmitTextColor(int color) {
            return this;
        }

        public Builder titleTextColor(int color) {
            titleTextColor = color;
            return this;
        }

        public Builder singleSelect() {
            return this;
        }

        public Builder crop() {
            return this;
        }

        /**
         * This stub ignores the maximum and the preselected paths of pathList, which the library
         * applies.
         */
        public Builder mutiSelectMaxSize(int max) {
            return this;
        }

        public Builder pathList(ArrayList<String> list) {
            return this;
        }

        public Builder filePath(String path) {
            filePath = path;
            return this;
        }

        public Builder showCamera() {
            return this;
        }

        public Builder requestCode(int code) {
            requestCode = code;
            return this;
        }

        public ImageConfig build() {
            return new ImageConfig(this);
        }
    }
}
