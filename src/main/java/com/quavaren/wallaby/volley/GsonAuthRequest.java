package com.quavaren.wallaby.volley;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.quavaren.volley.AuthRequest;
import com.quavaren.volley.VolleyErrorWithCachedResponse;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.List;

public class GsonAuthRequest<T> extends AuthRequest<T> {
    private final Gson _gson;
    private final Class<T> _clazz;

    /**
     * Make a request and return a parsed object from JSON.
     *
     * @param clazz         Relevant class object, for Gson's reflection
     * @param customDeserializers custom deserializers for Gson
     * @param tokenAuthInfo auth info for the request
     * @param method        the request method
     * @param url           URL of the request to make
     * @param requestBody   body of request
     * @param listener      Listener to receive the JSON response
     * @param errorListener Error listener
     */
    public GsonAuthRequest(Class<T> clazz, List<GsonCustomDeserializer<?>> customDeserializers,
                           AuthRequest.AuthInfo tokenAuthInfo, int method, String url, String requestBody,
                           Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(tokenAuthInfo, method, url, requestBody, listener, errorListener);
        GsonBuilder builder = new GsonBuilder()
                .setFieldNamingStrategy(new BenNamingStrategy());
        for (GsonCustomDeserializer<?> deserializer : customDeserializers) {
            builder.registerTypeAdapter(deserializer.getType(), deserializer);
        }
        _gson = builder.create();
        _clazz = clazz;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            String json = new String(
                    response.data, HttpHeaderParser.parseCharset(response.headers));
            return Response.success(_gson.fromJson(json, _clazz),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JsonSyntaxException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        if (volleyError instanceof NoConnectionError || volleyError instanceof TimeoutError) {
            // This is a connectivity issue. Can we recover with the cache?
            Cache.Entry cacheEntry = getRequestQueue().getCache().get(getUrl());
            if (cacheEntry != null && cacheEntry.data != null) {
                NetworkResponse fakeResponse = new NetworkResponse(HttpURLConnection.HTTP_OK,
                        cacheEntry.data, false, 0L, cacheEntry.allResponseHeaders);
                Response<T> reparsedResponse = parseNetworkResponse(fakeResponse);
                if (reparsedResponse.result != null) {
                    return new VolleyErrorWithCachedResponse(volleyError, reparsedResponse.result);
                } else {
                    return volleyError;
                }
            } else {
                return volleyError;
            }
        } else {
            return volleyError;
        }
    }
}
