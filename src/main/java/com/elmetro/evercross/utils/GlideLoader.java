/*
 * Passes each path the image selector wants shown to Glide, which loads it asynchronously and
 * center-crops it to fill the ImageView.
 */
package com.elmetro.evercross.utils;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.yancy.imageselector.ImageLoader;

/** Loads the image picker's pictures with Glide. */
public class GlideLoader implements ImageLoader {

    @Override
    public void displayImage(Context context, String path, ImageView imageView) {
        Glide.with(context).load(path).centerCrop().into(imageView);
    }
}
