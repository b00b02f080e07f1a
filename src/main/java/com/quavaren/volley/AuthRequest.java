/*
 * Abstract Volley request that signs every call. The JSON body is sent as UTF-8, and whenever
 * Volley asks for headers, a User-Agent and an Authorization header are built. The Authorization
 * header carries a Base64 SHA-1 hash of the body and a Base64 HMAC-SHA1 of a newline-joined
 * description of the request, keyed with the client secret. Subclasses supply
 * parseNetworkResponse, and parsed results go straight to the listener. The queue Volley assigns
 * on add is kept for subclasses through getRequestQueue.
 */
package com.quavaren.volley;

import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyLog;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public abstract class AuthRequest<T> extends Request<T> {
    private final AuthInfo _authInfo;
    private final Response.Listener<T> _listener;
    private final String _requestBody;
    private RequestQueue _requestQueue;

    /**
     * Evaluates to "application/json; charset=utf-8".
     */
    private static final String PROTOCOL_CONTENT_TYPE = String.format("application/json; charset=%s", "utf-8");

    /**
     * clientKey and deviceId appear both in the header and in the signed string, clientSecret is
     * used only as the HMAC key, and the four name and version fields feed only the User-Agent.
     */
    public static class AuthInfo {
        public final String clientKey;
        public final String clientSecret;
        public final String deviceId;
        public final String appName;
        public final String appVersion;
        public final String libraryName;
        public final String libraryVersion;

        public AuthInfo(
                String clientKey,
                String clientSecret,
                String deviceId,
                String appName,
                String appVersion,
                String libraryName,
                String libraryVersion
        ) {
            this.clientKey = clientKey;
            this.clientSecret = clientSecret;
            this.deviceId = deviceId;
            this.appName = appName;
            this.appVersion = appVersion;
            this.libraryName = libraryName;
            this.libraryVersion = libraryVersion;
        }
    }

    /**
     * Constructor for a new request
     *
     * @param authInfo the data for authorizing the request
     * @param method HTTP verb, e.g. POST, of the request
     * @param url Fully qualified
     * @param requestBody String representation of the request data
     * @param listener Callback to notify when a response has been received
     * @param errorListener Callback to notify in the event of an error
     */
    public AuthRequest(
            AuthInfo authInfo,
            int method,
            String url,
            String requestBody,
            Response.Listener<T> listener,
            Response.ErrorListener errorListener
    ) {
        super(method, url, errorListener);
        _authInfo = authInfo;
        _listener = listener;
        _requestBody = requestBody;
    }

    @Override
    protected void deliverResponse(T response) {
        _listener.onResponse(response);
    }

    @Override
    public String getBodyContentType() {
        return PROTOCOL_CONTENT_TYPE;
    }

    @Override
    public byte[] getBody() {
        try {
            // A null body sends no bytes.
            return _requestBody == null ? null : _requestBody.getBytes("utf-8");
        } catch (UnsupportedEncodingException uee) {
            VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s",
                    _requestBody, "utf-8");
            return null;
        }
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Headers are rebuilt on every call. A null body is hashed as the empty string, so
        // bodyless requests still carry a bodyhash.
        Map<String, String> headers = new HashMap<>(2);
        headers.put("User-Agent", makeUserAgent());

        byte[] bodyHash = sha1Hash(_requestBody != null ? _requestBody : "");
        // NO_WRAP keeps the Base64 text free of line breaks, which the single-line header value
        // requires.
        String base64BodyHash = Base64.encodeToString(bodyHash, Base64.NO_WRAP);
        // The body hash is computed first because it forms the last line of the signed string, and
        // the MAC is then taken over that whole string.
        String requestString = makeNormalizedRequest(base64BodyHash);
        byte[] macBytes = sha1HmacHash(requestString, _authInfo.clientSecret);
        String base64MacHash = Base64.encodeToString(macBytes, Base64.NO_WRAP);

        // Produces JAAuth client_id="k",  device_id="d", bodyhash="...", mac="...", including the
        // two spaces after the first comma.
        headers.put(
                "Authorization",
                String.format(
                        Locale.US, "JAAuth client_id=\"%s\",  device_id=\"%s\", bodyhash=\"%s\", mac=\"%s\"",
                        _authInfo.clientKey, _authInfo.deviceId, base64BodyHash, base64MacHash
                )
        );

        return headers;
    }

    @Override
    public Request<?> setRequestQueue(RequestQueue requestQueue) {
        // The queue is recorded before delegating, so getRequestQueue returns it once Volley has
        // added the request.
        _requestQueue = requestQueue;
        return super.setRequestQueue(requestQueue);
    }

    protected RequestQueue getRequestQueue() {
        return _requestQueue;
    }

    private String makeUserAgent() {
        // Gives "App/1.0 Lib/2.0 (Android <release>; <model> Build/<build id>)" from the AuthInfo
        // fields and the device's Build values.
        return String.format(
                Locale.US, "%s/%s %s/%s (Android %s; %s Build/%s)",
                _authInfo.appName, _authInfo.appVersion, _authInfo.libraryName, _authInfo.libraryVersion,
                Build.VERSION.RELEASE, Build.MODEL, Build.ID
        );
    }

    /**
     * A POST over https to path /v1/items with query x=1 on host H, with key k and device d,
     * yields "k\nd\nPOST\n/v1/items?x=1\nh\n443\n<bodyhash>\n", where h is H in lower case. Every
     * field, including the last, ends with a newline.
     */
    private String makeNormalizedRequest(String base64BodyHash) {
        final Uri uri = Uri.parse(getUrl());
        final String method;
        switch (getMethod()) {
            case Method.POST:
                method = "POST";
                break;
            case Method.PUT:
                method = "PUT";
                break;
            case Method.DELETE:
                method = "DELETE";
                break;
            case Method.HEAD:
                method = "HEAD";
                break;
            case Method.OPTIONS:
                method = "OPTIONS";
                break;
            case Method.TRACE:
                method = "TRACE";
                break;
            case Method.PATCH:
                method = "PATCH";
                break;
            // Any method code not listed, such as Volley's deprecated GET-or-POST, is signed as
            // "GET".
            default:
            case Method.GET:
                method = "GET";
                break;
        }

        // The encoded path and query are used as they appear in the URL, and "?" is added only
        // when a query exists.
        String encodedQuery = uri.getEncodedQuery();
        final String resource = uri.getEncodedPath() +
                (encodedQuery != null ? "?" + uri.getEncodedQuery() : "");

        final String host = uri.getHost().toLowerCase(Locale.US);

        // An explicit port is kept; otherwise it defaults to 443 for https and 80 for any other
        // scheme.
        int port = uri.getPort();
        if (port == -1) {
            port = "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
        }

        return (_authInfo.clientKey + "\n" + _authInfo.deviceId + "\n" + method + "\n" +
                resource + "\n" + host + "\n" + port + "\n" + base64BodyHash + "\n");
    }

    /**
     * Hash the string as bytes with SHA-1
     *
     * @param str String to hash
     * @return The hashed bytes array of the string
     */
    private static byte[] sha1Hash(String str) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException nsae) {
            VolleyLog.wtf("No Such Algorithm while trying to create digest using %s", "SHA-1");
            return null;
        }
        md.reset();
        // The SHA-1 digest is always 20 bytes; the null return covers a platform without SHA-1.
        return md.digest(str.getBytes());
    }

    /**
     * Hash the 'base' string as bytes with SHA-1 HMAC using a key.
     * The key is the 'clientSecret' of this authRequest instance
     *
     * @param base String to hash
     * @param key  the secret key, for this case it's the clientSecret
     * @return The hashed bytes array of the string
     */
    private static byte[] sha1HmacHash(String base, String key) {
        // The client secret's bytes form the HMAC key. Either failure returns null instead of a
        // MAC.
        final SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(), "HmacSHA1");
        Mac mac;
        try {
            mac = Mac.getInstance("HmacSHA1");
            mac.init(signingKey);
        } catch (NoSuchAlgorithmException nsae) {
            VolleyLog.wtf("No Such Algorithm while trying to create mac using %s", "HmacSHA1");
            return null;
        } catch (InvalidKeyException ike) {
            VolleyLog.wtf("Invalid Key Specification while initializing mac");
            return null;
        }
        return mac.doFinal(base.getBytes());
    }

}
