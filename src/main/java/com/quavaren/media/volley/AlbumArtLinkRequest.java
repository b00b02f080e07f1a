/*
 * Builds a Volley GET request that searches an online music store for a song by its artist and
 * title, then turns the JSON reply into one artwork link string. The constructor captures the
 * artist and title that every match helper compares against. parseNetworkResponse runs six match
 * helpers in order of falling strictness and stops at the first non-null link. It then rewrites
 * that link to ask for a larger image. When nothing matches, the listener gets an empty string
 * rather than an error.
 */
package com.quavaren.media.volley;

import android.net.Uri;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.quavaren.media.Song;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request that queries the iTunes store for an album art link.
 */
public class AlbumArtLinkRequest extends JsonRequest<String> {
    /**
     * The base query already asks for songs and five results; the constructor adds only the search
     * term.
     */
    private static final Uri ALBUM_ART_URI = Uri.parse("http://ax.phobos.apple.com.edgesuite.net/WebObjects/MZStoreServices.woa/wa/wsSearch?entity=song&limit=5");
    private final String _artist;
    private final String _title;
    private final Song _song;

    /**
     * The term joins artist and title with a space; the Uri builder encodes it, so "AC/DC
     * Thunderstruck" is sent safely as one parameter.
     */
    public AlbumArtLinkRequest(Song song, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.GET, ALBUM_ART_URI.buildUpon()
                .appendQueryParameter("term", song.getArtistName() + " " + song.getTitle())
                .build().toString(), null, listener, errorListener);
        _artist = song.getArtistName();
        _title = song.getTitle();
        _song = song;
    }

    /**
     * Lets the listener tie a delivered link back to the song it was requested for.
     */
    public Song getSong() {
        return _song;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        try {
            // Decodes with the charset named in the response headers, which is why
            // UnsupportedEncodingException must be caught.
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));

            JSONObject jsonObject = new JSONObject(jsonString);
            // A reply without a "results" array throws JSONException and becomes a ParseError.
            JSONArray array = jsonObject.getJSONArray("results");

            // First look for an exact match
            String artUrl = tryExactMatch(array, false);

            // Next look for an exact match with the added "The "
            if (artUrl == null) {
                artUrl = tryExactMatch(array, true);
            }

            // Next look for a partial match
            if (artUrl == null) {
                artUrl = trySubstringMatch(array, false);
            }

            // Next look for a partial match with "The " added
            if (artUrl == null) {
                artUrl = trySubstringMatch(array, true);
            }

            // Next look for an exact artist match
            if (artUrl == null) {
                artUrl = tryArtistMatch(array, false);
            }

            // Next look for an exact artist match with "The "
            if (artUrl == null) {
                artUrl = tryArtistMatch(array, true);
            }

            if (artUrl == null) {
                // No match is still a success, so callers must treat an empty link as "no art".
                artUrl = "";
            }

            // Replace 100 with 600 in the link to get the bigger art
            artUrl = artUrl.replace("100x100", "600x600");

            // On an empty link the replace above does nothing. Otherwise ".../100x100bb.jpg"
            // becomes ".../600x600bb.jpg".
            return Response.success(artUrl, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }

    /**
     * Entries are scanned in reply order, and the first entry whose artist and title both match
     * wins. With addThe set, a local artist "Beatles" matches the store's "The Beatles". optString
     * yields "" for a missing field, so a missing name never matches a non-empty artist.
     */
    private String tryExactMatch(JSONArray array, boolean addThe) throws JSONException {
        String artist = (addThe ? "The " : "") + _artist;
        for (int i=0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);

            if (artist.equalsIgnoreCase(object.optString("artistName")) &&
                    (_title.equalsIgnoreCase(object.optString("trackName")) ||
                     _title.equalsIgnoreCase(object.optString("trackCensoredName")))) {
                // getString throws if the matched entry lacks "artworkUrl100". That ends the whole
                // parse as an error instead of moving on to the next entry.
                return object.getString("artworkUrl100");
            }
        }
        return null;
    }

    private String trySubstringMatch(JSONArray array, boolean addThe) throws JSONException {
        String artist = (addThe ? "The " : "") + _artist;
        // Lower-casing with Locale.US keeps the comparison independent of the device locale. For
        // example, "Hey Jude" then matches "Hey Jude (Remastered)".
        String trackLc = _title.toLowerCase(Locale.US);
        for (int i=0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);

            if (artist.equalsIgnoreCase(object.optString("artistName")) &&
                    (object.optString("trackName").toLowerCase(Locale.US).contains(trackLc) ||
                            object.optString("trackCensoredName").toLowerCase(Locale.US).contains(trackLc))) {
                return object.getString("artworkUrl100");
            }
        }
        return null;
    }

    /**
     * Ignores the title entirely, so the link may show art from a different release by the same
     * artist.
     */
    private String tryArtistMatch(JSONArray array, boolean addThe) throws JSONException {
        String artist = (addThe ? "The " : "") + _artist;
        for (int i=0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);

            if (artist.equalsIgnoreCase(object.optString("artistName"))) {
                return object.getString("artworkUrl100");
            }
        }
        return null;
    }
}
