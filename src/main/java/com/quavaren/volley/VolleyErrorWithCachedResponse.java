package com.quavaren.volley;

import com.android.volley.VolleyError;

/**
 * A request's error that brings the response cached from an earlier request, so that the caller
 * can show it instead (e.g. when there is no connection). {@link #getCause()} is the original error.
 */
public class VolleyErrorWithCachedResponse extends VolleyError {
    public final Object response;

    public VolleyErrorWithCachedResponse(VolleyError error, Object cachedResponse) {
        super(error);
        response = cachedResponse;
    }
}
