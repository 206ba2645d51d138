/*
 * Fetches bitmaps over HTTP in an AsyncTask and keeps them in an LruCache keyed by url.
 * showImageByAsyncTask serves a cached bitmap at once. Otherwise ImageTask downloads and caches
 * the bitmap in the background, then hands it back on the main thread. There it is applied only if
 * the view's tag still equals the url.
 */
package com.elmetro.evercross.loader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Loads portraits off the main thread and keeps them in a memory cache. */
public class ImageLoader {

    private LruCache<String, Bitmap> mCache;

    public ImageLoader() {
        // One eighth of the heap limit, in bytes. With a 256 MB maxMemory, each instance caches up
        // to 32 MB of bitmaps.
        int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 8);
        mCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Entries are weighed by their pixel bytes, so the limit above is a byte budget
                // rather than an item count.
                return value.getByteCount();
            }
        };
    }

    /** The caller tags the view with the url first; a recycled row with another tag keeps its image. */
    public void showImageByAsyncTask(final ImageView imageView, final String url) {
        // A cache hit is shown immediately, with no task and no tag check.
        Bitmap bitmap = mCache.get(url);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        new ImageTask(url, new OnAsyncListener() {
            @Override
            public void asyncImgListener(Bitmap bitmap) {
                // A failed download gives null and leaves the view untouched.
                if (bitmap != null && url.equals(imageView.getTag())) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }).execute();
    }

    private class ImageTask extends AsyncTask<Void, Void, Bitmap> {
        private String mUrl;
        private OnAsyncListener mListener;

        ImageTask(String url, OnAsyncListener listener) {
            mUrl = url;
            mListener = listener;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            try {
                // Runs on the background thread, so the network call does not block the UI.
                HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
                InputStream is = connection.getInputStream();
                Bitmap bitmap = BitmapFactory.decodeStream(is);
                is.close();
                connection.disconnect();
                if (bitmap != null) {
                    // Cached from the background thread; LruCache synchronizes its own operations.
                    mCache.put(mUrl, bitmap);
                }
                return bitmap;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // onPostExecute runs on the main thread, so the listener may touch the ImageView.
            mListener.asyncImgListener(bitmap);
        }
    }
}
