/*
 * Supports SoundCloud's OAuth connect flow and one API call. getConnectUrl builds the
 * authorization page URL with the client id, the app's fixed redirect URI, a response type of code
 * and popup display. When the redirect comes back, getCodeFromConnectResponse extracts the
 * authorization code. SoundCloudAddFavoriteRequest is a Volley request that adds a track to the
 * signed-in user's favorites.
 */
package com.quavaren.wallaby.util;

import android.net.Uri;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.quavaren.wallaby.data.SoundCloudToken;

public class SoundCloudUtil {

    private static final String SCHEME = "https";
    private static final String CONNECT_PATH = "/connect";
    private static final String CONNECT_CLIENT_ID_PARAM = "client_id";
    private static final String CONNECT_REDIRECT_URI_PARAM = "redirect_uri";
    private static final String CONNECT_RESPONSE_TYPE_PARAM = "response_type";
    private static final String CONNECT_CODE_PARAM = "code";
    private static final String CONNECT_DISPLAY_PARAM = "display";
    private static final String CONNECT_DISPLAY_POPUP = "popup";

    public static String getConnectUrl(String clientId) {
        // appendQueryParameter encodes each value, so the redirect URI and client id are passed
        // safely as query values.
        return Uri.parse(SCHEME + "://" + "soundcloud.com" + CONNECT_PATH).buildUpon()
                .appendQueryParameter(CONNECT_CLIENT_ID_PARAM, clientId)
                .appendQueryParameter(CONNECT_REDIRECT_URI_PARAM, "quavaren://oauth/soundcloud")
                .appendQueryParameter(CONNECT_RESPONSE_TYPE_PARAM, CONNECT_CODE_PARAM)
                .appendQueryParameter(CONNECT_DISPLAY_PARAM, CONNECT_DISPLAY_POPUP)
                .build()
                .toString();
    }

    public static String getCodeFromConnectResponse(String returnUrl) {
        Uri returnUri = Uri.parse(returnUrl);

        // Returns null when the redirect has no code parameter.
        return returnUri.getQueryParameter(CONNECT_CODE_PARAM);
    }

    public static class Endpoints {
    }

    public static class SoundCloudAddFavoriteRequest extends StringRequest {

        public SoundCloudAddFavoriteRequest(SoundCloudToken token,
                                            String trackId,
                                            Response.Listener<String> listener,
                                            Response.ErrorListener errorListener) {
            // Uses the token's access token, so the token must be non-null.
            this(token.getAccessToken(), trackId, listener, errorListener);
        }

        public SoundCloudAddFavoriteRequest(String accessToken,
                                            String trackId,
                                            Response.Listener<String> listener,
                                            Response.ErrorListener errorListener) {
            // The track id and token are inserted unencoded, so they must already be URL-safe. The
            // response body is passed as a string to the listener.
            super(Method.PUT, "https://api.soundcloud.com/me/favorites/" + trackId + "?oauth_token=" + accessToken,
                    listener, errorListener);
        }
    }
}
