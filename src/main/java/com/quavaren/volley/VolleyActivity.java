package com.quavaren.volley;

import android.graphics.Bitmap;
import android.util.LruCache;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;

import java.io.File;

/**
 * An activity that holds one Volley request queue and image loader for its fragments and dialogs.
 */
public abstract class VolleyActivity extends AppCompatActivity implements VolleyProvider {
    private RequestQueue requestQueue;
    private ImageLoader imageLoader;

    @Override
    public ImageLoader getImageLoader() {
        // Created on first call, so the queue may still be null when the activity is destroyed.
        if (imageLoader == null) {
            // Built from its parts, as Volley.newRequestQueue does, without the Apache HTTP client
            // that newRequestQueue's class refers to and that Android no longer ships.
            requestQueue = new RequestQueue(new DiskBasedCache(new File(getCacheDir(), "volley")),
                    new BasicNetwork(new HurlStack()));
            // The queue's dispatcher threads run no requests until it is started.
            requestQueue.start();
            imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
                // sizeOf is not overridden, so this counts entries: at most 16 bitmaps, whatever
                // their size.
                private final LruCache<String, Bitmap> cache = new LruCache<>(16);

                @Override
                public Bitmap getBitmap(String url) {
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            });
        }
        return imageLoader;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (requestQueue != null) {
            requestQueue.stop();
        }
    }
}
