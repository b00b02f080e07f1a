package com.quavaren.volley;

import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

import androidx.collection.ArrayMap;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;

import java.net.HttpURLConnection;
import java.util.Map;

public class CacheImageRequest extends ImageRequest {
    private final Response.Listener<Bitmap> _listener;
    private final int _maxWidth;
    private final int _maxHeight;
    private final ImageView.ScaleType _scaleType;
    private final Bitmap.Config _decodeConfig;

    private RequestQueue _requestQueue;

    public CacheImageRequest(
            String url,
            Response.Listener<Bitmap> listener,
            int maxWidth,
            int maxHeight,
            ImageView.ScaleType scaleType,
            Bitmap.Config decodeConfig,
            Response.ErrorListener errorListener
    ) {
        super(url, listener, maxWidth, maxHeight, scaleType, decodeConfig, errorListener);
        // Repeat these variables so that they can be used in deliverError()
        _listener = listener;
        _maxWidth = maxWidth;
        _maxHeight = maxHeight;
        _scaleType = scaleType;
        _decodeConfig = decodeConfig;
    }

    @Override
    public Request<?> setRequestQueue(RequestQueue requestQueue) {
        // Save the request queue so that a new CacheImageRequest can be started if there is a redirect
        _requestQueue = requestQueue;
        return super.setRequestQueue(requestQueue);
    }


    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // The parent's headers may be null; they are copied into a map sized for one extra entry,
        // and an Accept value among them is overwritten.
        final Map<String, String> defaultHeaders = super.getHeaders();
        final ArrayMap<String, String> headers = new ArrayMap<>(defaultHeaders != null ?
                defaultHeaders.size() + 1 : 1);
        if (defaultHeaders != null) {
            headers.putAll(defaultHeaders);
        }
        headers.put("Accept", "image/*");
        return headers;
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        // Only connection and timeout failures consult the cache; every other error passes through
        // unchanged.
        if (volleyError instanceof NoConnectionError ||
                volleyError instanceof TimeoutError) {
            // If there's no connection, see if a result is cached.
            // If so, send the cached error with the response.
            final Cache.Entry entry = _requestQueue.getCache().get(getUrl());
            if (entry != null && entry.data != null) {
                // The cached bytes are wrapped as a 200 response and decoded by ImageRequest's own
                // parsing, so the same size limits and scale type apply.
                Response<Bitmap> cachedResponse = parseNetworkResponse(new NetworkResponse(
                        HttpURLConnection.HTTP_OK,  // Assume success
                        entry.data,
                        false,  // notModified
                        0,      // networkTimeMs
                        entry.allResponseHeaders
                ));

                // If the cached bytes do not decode, the result is null and the original error is
                // returned.
                if (cachedResponse.result != null) {
                    return new CacheImageVolleyError(volleyError, cachedResponse.result);
                }
            }
        }
        return volleyError;
    }

    @Override
    public void deliverError(VolleyError error) {
        // If there is a redirect, create and enqueue a new request for the redirected URL
        if (error instanceof ServerError && error.networkResponse != null) {
            switch (error.networkResponse.statusCode) {
                case HttpURLConnection.HTTP_MOVED_PERM:     // 301
                case HttpURLConnection.HTTP_MOVED_TEMP:     // 302
                case HttpURLConnection.HTTP_SEE_OTHER:      // 303
                    String redirectUrl = error.networkResponse.headers.get("Location");
                    Log.d(CacheImageRequest.class.getSimpleName(), "Redirected from " + getUrl() +
                            " to " + redirectUrl);
                    // The follow-up reuses the listener, error listener and decoding settings, so
                    // the caller receives the redirected image as if it came from the original
                    // request.
                    Request<Bitmap> request = new CacheImageRequest(
                            redirectUrl, _listener, _maxWidth, _maxHeight, _scaleType, _decodeConfig,
                            getErrorListener()
                    );
                    // Copying the tag lets cancelling by tag also cancel the follow-up request.
                    request.setTag(getTag());
                    _requestQueue.add(request);
                    // Returning here skips the error listener for the redirect itself.
                    return;
            }
        }
        super.deliverError(error);
    }
}
