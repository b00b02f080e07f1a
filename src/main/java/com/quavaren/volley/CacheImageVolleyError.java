package com.quavaren.volley;

import android.graphics.Bitmap;

import com.android.volley.VolleyError;

/**
 * The error of a {@link CacheImageRequest} that brings the cached image in {@link #response}.
 */
public class CacheImageVolleyError extends VolleyErrorWithCachedResponse {

    public CacheImageVolleyError(VolleyError error, Bitmap cachedBitmap) {
        super(error, cachedBitmap);
    }
}
