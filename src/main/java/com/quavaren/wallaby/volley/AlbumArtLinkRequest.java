/*
 * Builds a GET search for a song from its artist and title, then picks one artwork URL out of the
 * JSON reply. Parsing tries three matching strategies, strictest first, each once with the stored
 * artist and once with "The " prefixed. The first one to find a URL wins, wherever its entry sits
 * in the array. The chosen URL is then rewritten to ask for a larger image.
 */
package com.quavaren.wallaby.volley;

import android.net.Uri;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.quavaren.media.Song;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlbumArtLinkRequest extends JsonRequest<String> {
    /**
     * Fixed query parameters request song entities only, at most five results.
     */
    private static final Uri ALBUM_ART_URI = Uri.parse("http://ax.phobos.apple.com.edgesuite.net/WebObjects/MZStoreServices.woa/wa/wsSearch?entity=song&limit=5");
    private final String _artist;
    private final String _title;
    private final Song _song;

    public AlbumArtLinkRequest(Song song, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // appendQueryParameter encodes the artist-plus-title term, so spaces and symbols are
        // escaped; no request body is sent.
        super(Request.Method.GET, ALBUM_ART_URI.buildUpon()
                .appendQueryParameter("term", song.getArtistName() + " " + song.getTitle())
                .build()
                .toString(), null, listener, errorListener);
        _artist = song.getArtistName();
        _title = song.getTitle();
        _song = song;
    }

    public Song getSong() {
        return _song;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        try {
            // Decodes with the charset named in the response headers, falling back to ISO-8859-1
            // when none is given.
            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));
            JSONObject baseObj = new JSONObject(jsonString);
            JSONArray musicResults = baseObj.getJSONArray("results");
            String art = tryExactMatch(musicResults, false);
            if (art == null) {
                art = tryExactMatch(musicResults, true);
            }
            if (art == null) {
                art = trySubstringMatch(musicResults, false);
            }
            if (art == null) {
                art = trySubstringMatch(musicResults, true);
            }
            if (art == null) {
                art = tryArtistMatch(musicResults, false);
            }
            if (art == null) {
                art = tryArtistMatch(musicResults, true);
            }
            // No match still yields a success carrying an empty string, not an error; the replace
            // below leaves it empty.
            if(art == null) {
                art = "";
            }
            // request larger image if available
            art = art.replace("100x100", "600x600");
            return Response
                    .success(art, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    /**
     * Both the artist and one of the plain or censored track names must equal the stored values,
     * ignoring case. A matching entry without artworkUrl100 throws, which fails the whole parse.
     */
    private String tryExactMatch(JSONArray musicResults, boolean pre) throws JSONException {
        // With pre set, artist "Foo" is compared as "The Foo".
        String artist = pre ? "The " + _artist : _artist;
        int len = musicResults.length();
        for (int i = 0; i < len; i++) {
            JSONObject o = musicResults.getJSONObject(i);
            if (artist.equalsIgnoreCase(o.optString("artistName"))) {
                if (_title.equalsIgnoreCase(o.optString("trackName"))
                        || _title.equalsIgnoreCase(o.optString("trackCensoredName"))) {
                    return o.getString("artworkUrl100");
                }
            }
        }

        return null;
    }

    /**
     * The lowercased title only has to appear inside a track name, e.g. "help" matches "Help!
     * (Live)". An empty title matches any track by the artist.
     */
    private String trySubstringMatch(JSONArray musicResults, boolean pre) throws JSONException {
        String artist = pre ? "The " + _artist : _artist;
        String title = _title.toLowerCase(Locale.US);
        int len = musicResults.length();
        for (int i = 0; i < len; i++) {
            JSONObject o = musicResults.getJSONObject(i);
            if (artist.equalsIgnoreCase(o.optString("artistName"))) {
                if (o.optString("trackName").toLowerCase(Locale.US).contains(title)
                        || o.optString("trackCensoredName").toLowerCase(Locale.US).contains(title)) {
                    return o.getString("artworkUrl100");
                }
            }
        }

        return null;
    }

    /**
     * Loosest pass: returns the artwork of the first entry by the artist, whatever the track.
     */
    private String tryArtistMatch(JSONArray musicResults, boolean pre) throws JSONException {
        String artist = pre ? "The " + _artist : _artist;
        int len = musicResults.length();
        for (int i = 0; i < len; i++) {
            JSONObject o = musicResults.getJSONObject(i);
            if (artist.equalsIgnoreCase(o.optString("artistName"))) {
                return o.getString("artworkUrl100");
            }
        }

        return null;
    }

}
