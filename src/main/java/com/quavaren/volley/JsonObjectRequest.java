package com.quavaren.volley;

import androidx.annotation.Nullable;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;

/**
 * A request for a JSON object that subclasses turn into their result type.
 *
 * @param <T> the type of the result
 */
public abstract class JsonObjectRequest<T> extends JsonRequest<T> {

    public JsonObjectRequest(int method, String url, @Nullable JSONObject jsonRequest,
                             Response.Listener<T> listener, @Nullable Response.ErrorListener errorListener) {
        super(method, url, jsonRequest != null ? jsonRequest.toString() : null, listener, errorListener);
    }

    /**
     * Makes the result of the response's JSON object. Called on a worker thread.
     *
     * @param jsonObject the response
     * @return the result
     * @throws JSONException if the object is not as expected
     */
    protected abstract T createFromJsonObject(JSONObject jsonObject) throws JSONException;

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
            return Response.success(createFromJsonObject(new JSONObject(json)),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            return Response.error(new ParseError(e));
        }
    }
}
