/*
 * Single-method callback that hands a Bitmap to an implementing listener.
 */
package com.elmetro.evercross.loader;

import android.graphics.Bitmap;

public interface OnAsyncListener {
    void asyncImgListener(Bitmap bitmap);
}
