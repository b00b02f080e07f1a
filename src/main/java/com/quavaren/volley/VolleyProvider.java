/*
 * Gives access to a shared Volley request queue and image loader.
 */
package com.quavaren.volley;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;

public interface VolleyProvider {
    RequestQueue getRequestQueue();
    ImageLoader getImageLoader();
}
