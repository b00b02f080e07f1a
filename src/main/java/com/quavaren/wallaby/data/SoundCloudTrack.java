/*
 * Turns SoundCloud track JSON into immutable values that are shared as Shareable items and sort
 * newest first. The nested Volley request fetches a JSON object, builds a track from each element
 * of its "tracks" array, skips elements that fail to parse, sorts the rest and trims them to a
 * limit before handing the list to the listener. On a no-connection or timeout error it reparses
 * the cached response for the same URL and returns that list wrapped in the error. This fallback
 * reads the request queue that the request captures when it is added to a queue.
 */
package com.quavaren.wallaby.data;

import android.util.Log;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.quavaren.volley.QuavaRenRetryPolicy;
import com.quavaren.volley.VolleyErrorWithCachedResponse;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SoundCloudTrack implements Comparable<SoundCloudTrack>, Shareable {
    /**
     * SimpleDateFormat is not thread-safe, so every parse locks on this shared instance. The
     * pattern matches text such as "2014/03/05 17:22:10 +0000".
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z", Locale.US);
    private final String _id;
    private final String _title;
    private final Date _date;
    private final String _permalinkUrl;
    private final String _streamUrl;
    private final long _duration;
    private final int _playbackCount;
    private final int _favoriteCount;

    public SoundCloudTrack(JSONObject src) throws JSONException {
        // optString gives an empty string when "kind" is missing, so such objects are rejected
        // too; the rejection is a JSONException, which the list parser catches per element.
        if (!"track".equals(src.optString("kind")) || !src.has("stream_url")) {
            throw new JSONException("Not a streaming SoundCloud track.");
        }

        _id = src.getString("id");
        _title = src.getString("title");

        try {
            synchronized (DATE_FORMAT) {
                _date = DATE_FORMAT.parse(src.getString("created_at"));
            }
        } catch (ParseException e) {
            // The parse failure is rethrown as a JSONException, so callers handle a single
            // exception type.
            throw new JSONException("Invalid date format: " + e.getMessage());
        }

        _permalinkUrl = src.getString("permalink_url");
        _streamUrl = src.getString("stream_url");
        _duration = src.getLong("duration");
        _playbackCount = src.getInt("playback_count");
        _favoriteCount = src.getInt("favoritings_count");
    }

    public String getId() {
        return _id;
    }

    public String getTitle() {
        return _title;
    }

    public Date getDate() {
        return _date;
    }

    public String getPermalinkUrl() {
        return _permalinkUrl;
    }

    /**
     * With clientId "abc" the result is the stored stream URL followed by "?client_id=abc".
     */
    public String getStreamUrl(String clientId) {
        return _streamUrl + "?client_id=" + clientId;
    }

    public long getDuration() {
        return _duration;
    }

    public int getPlaybackCount() {
        return _playbackCount;
    }

    public int getFavoriteCount() {
        return _favoriteCount;
    }

    @Override
    public int compareTo(SoundCloudTrack another) {
        // Comparing the other track's date to this one reverses the natural order, so sorting puts
        // later dates first.
        return another._date.compareTo(_date);
    }

    // region Shareable implementation

    @Override
    public String getSubject() {
        return null;
    }

    @Override
    public String getFullMessage() {
        return _title;
    }

    @Override
    public String getLink() {
        return _permalinkUrl;
    }

    // endregion

    public static class SoundCloudTrackListRequest extends Request<List<SoundCloudTrack>> {
        private static final String TAG = SoundCloudTrackListRequest.class.getSimpleName();

        private final Response.Listener<List<SoundCloudTrack>> _listener;
        private final int _limit;
        /**
         * Set in setRequestQueue; parseNetworkError reads the cache through it.
         */
        private RequestQueue _requestQueue;

        public SoundCloudTrackListRequest(String url, int limit, Response.Listener<List<SoundCloudTrack>> listener, Response.ErrorListener errorListener) {
            super(Method.GET, url, errorListener);
            setRetryPolicy(new QuavaRenRetryPolicy());
            _listener = listener;
            _limit = limit;
        }

        @Override
        public Request<?> setRequestQueue(RequestQueue requestQueue) {
            _requestQueue = requestQueue;
            return super.setRequestQueue(requestQueue);
        }

        @Override
        protected Response<List<SoundCloudTrack>> parseNetworkResponse(NetworkResponse response) {
            try {
                String jsonString = new String(response.data,
                        HttpHeaderParser.parseCharset(response.headers));

                // The body must be an object with a "tracks" array; anything else throws a
                // JSONException and becomes a ParseError.
                JSONArray json = new JSONObject(jsonString).getJSONArray("tracks");
                final int size = json.length();
                List<SoundCloudTrack> tracks = new ArrayList<>(size);

                for (int i = 0; i < size; i++) {
                    try {
                        tracks.add(new SoundCloudTrack(json.getJSONObject(i)));
                    } catch (JSONException e) {
                        Log.w(TAG, "Exception parsing SoundCloud track: " + e.getMessage(), e);
                    }
                }

                Collections.sort(tracks);

                // A limit of zero or less keeps every track; with limit 10 and 25 tracks, indices
                // 10 to 24 are cleared, leaving the 10 newest.
                if (_limit > 0 && tracks.size() > _limit) {
                    tracks.subList(_limit, tracks.size()).clear();
                }

                // Parsed cache headers let Volley store the body that the offline fallback later
                // reads.
                return Response.success(tracks, HttpHeaderParser.parseCacheHeaders(response));

            } catch (UnsupportedEncodingException | JSONException e) {
                return Response.error(new ParseError(e));
            }
        }

        @Override
        protected VolleyError parseNetworkError(VolleyError volleyError) {
            // Only connectivity failures fall back to the cache; server errors pass through
            // unchanged.
            if (volleyError instanceof NoConnectionError || volleyError instanceof TimeoutError) {
                Cache.Entry entry = _requestQueue.getCache().get(getUrl());

                if (entry != null && entry.data != null) {
                    // Builds a 200 response from the cached bytes and headers and runs it through
                    // the normal parser, so cached data is filtered, sorted and trimmed the same
                    // way.
                    Response<List<SoundCloudTrack>> response = parseNetworkResponse(new NetworkResponse(
                            HttpURLConnection.HTTP_OK, entry.data, false, 0, entry.allResponseHeaders));

                    // The result is null when the cached body failed to parse, in which case the
                    // original error is returned.
                    if (response.result != null) {
                        return new VolleyErrorWithCachedResponse(volleyError, response.result);
                    }
                }
            }

            return volleyError;
        }

        @Override
        protected void deliverResponse(List<SoundCloudTrack> response) {
            _listener.onResponse(response);
        }
    }
}
