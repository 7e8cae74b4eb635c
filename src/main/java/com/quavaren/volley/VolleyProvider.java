package com.quavaren.volley;

import com.android.volley.toolbox.ImageLoader;

/**
 * Implemented by activities that hand their fragments a shared Volley image loader.
 */
public interface VolleyProvider {
    /**
     * VolleyActivity creates its loader on the first call and returns that same one afterwards.
     */
    ImageLoader getImageLoader();
}
