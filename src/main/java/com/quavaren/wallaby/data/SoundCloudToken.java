/*
 * Wraps an OAuth token JSON object and answers whether the token is usable and whether it has
 * expired. The nested request POSTs to the token endpoint, either exchanging an authorization code
 * or a refresh token, and parses the reply into a new token. The constructor turns a relative
 * expires_in into an absolute expires_at in milliseconds, writing it into the given JSONObject
 * itself. As a result, getJsonObject returns the stamped object, and re-wrapping it later keeps
 * the original deadline. The expiration date and the non-expiring flag are each worked out once
 * and cached.
 */
package com.quavaren.wallaby.data;

import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.quavaren.wallaby.ext.JSONObjectKt;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SoundCloudToken {
    private final JSONObject _jsonObject;
    private Date _expirationDate;
    private Boolean _isNonExpiring;

    public SoundCloudToken(JSONObject token) {
        // Skipped when expires_at already exists, so a re-wrapped stored object is not restamped.
        // For example, expires_in 3600 read at time T ms gives expires_at T + 3,600,000.
        if (!token.has("expires_at") && token.has("expires_in")) {
            try {
                token.put("expires_at", System.currentTimeMillis() + token.getLong("expires_in") * 1000);
            } catch (JSONException ignored) {
            }
        }

        _jsonObject = token;
    }

    public JSONObject getJsonObject() {
        return _jsonObject;
    }

    public String getAccessToken() {
        return JSONObjectKt.optStringNull(_jsonObject, "access_token");
    }

    public String getRefreshToken() {
        return JSONObjectKt.optStringNull(_jsonObject, "refresh_token");
    }

    public boolean isNonExpiring() {
        if (_isNonExpiring == null) {
            // A null Boolean means the flag has not been computed yet.
            _isNonExpiring = scoped("non-expiring");
        }

        return _isNonExpiring;
    }

    public Date getExpirationDate() {
        // Without expires_at this returns null on every call and the check is repeated. A
        // non-numeric value falls back to 0, which gives the epoch and so counts as expired.
        if (_expirationDate == null && _jsonObject.has("expires_at")) {
            _expirationDate = new Date(_jsonObject.optLong("expires_at", 0));
        }

        return _expirationDate;
    }

    public boolean isValid() {
        // Valid means there is an access token plus either a refresh token or the non-expiring
        // scope.
        return getAccessToken() != null && (getRefreshToken() != null || isNonExpiring());
    }

    public boolean isExpired() {
        if (isNonExpiring()) {
            return false;
        } else {
            Date expiration = getExpirationDate();
            // A token with no expiration date counts as expired.
            return expiration == null || expiration.before(new Date());
        }
    }

    private boolean scoped(@SuppressWarnings("SameParameterValue") String scope) {
        // optString gives an empty string when scope is absent. Scopes are split on single spaces
        // and matched exactly: "non-expiring other" matches, "non-expiring-x" does not.
        String scopes = _jsonObject.optString("scope");

        if (!TextUtils.isEmpty(scopes)) {
            String[] parts = scopes.split(" ");
            for (String part : parts) {
                if (scope.equals(part)) {
                    return true;
                }
            }
        }

        return false;
    }

    public static class SoundCloudTokenRequest extends Request<SoundCloudToken> {
        private final Map<String, String> _params;
        private final Response.Listener<SoundCloudToken> _listener;


        public SoundCloudTokenRequest(String clientId, String clientSecret, String code, Response.Listener<SoundCloudToken> listener, Response.ErrorListener errorListener) {
            this(clientId, clientSecret, false, code, listener, errorListener);
        }

        public SoundCloudTokenRequest(String clientId, String clientSecret, SoundCloudToken token, Response.Listener<SoundCloudToken> listener, Response.ErrorListener errorListener) {
            this(clientId, clientSecret, true, token.getRefreshToken(), listener, errorListener);
        }

        public SoundCloudTokenRequest(String clientId, String clientSecret, boolean refresh, String tokenValue, Response.Listener<SoundCloudToken> listener, Response.ErrorListener errorListener) {
            super(Method.POST, "https://api.soundcloud.com/oauth2/token", errorListener);
            _listener = listener;
            // Both grant types put exactly five entries in this map.
            _params = new HashMap<>(5);

            _params.put("client_id", clientId);
            _params.put("client_secret", clientSecret);
            // The same redirect URI is sent with both grant types.
            _params.put("redirect_uri", "quavaren://oauth/soundcloud");

            if (refresh) {
                _params.put("grant_type", "refresh_token");
                _params.put("refresh_token", tokenValue);
            } else {
                _params.put("grant_type", "authorization_code");
                _params.put("code", tokenValue);
            }
        }

        @Override
        protected Map<String, String> getParams() {
            // Volley form-encodes these parameters into the POST body.
            return _params;
        }

        @Override
        protected Response<SoundCloudToken> parseNetworkResponse(NetworkResponse response) {
            try {
                // Decodes using the charset from the Content-Type header, falling back to Volley's
                // default charset when the header names none.
                String jsonString = new String(response.data,
                        HttpHeaderParser.parseCharset(response.headers));

                JSONObject json = new JSONObject(jsonString);
                // The constructor stamps expires_at relative to the moment the response is parsed.
                SoundCloudToken result = new SoundCloudToken(json);
                return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));

            } catch (UnsupportedEncodingException | JSONException e) {
                // A body that is not valid JSON reaches the error listener as a ParseError.
                return Response.error(new ParseError(e));
            }
        }

        @Override
        protected void deliverResponse(SoundCloudToken response) {
            // Volley calls this with the parsed token after parseNetworkResponse succeeds.
            _listener.onResponse(response);
        }
    }
}
