/*
 * Records an ad cue point Bundle heard on a stream, with its play time. For JSON storage it
 * converts the cue point to a nested object and back. Equality rests on the cue point contents
 * alone, compared key by key, with nested Bundles compared recursively.
 */
package com.quavaren.media;

import android.os.Bundle;
import android.util.Log;

import androidx.collection.ArraySet;

import java.util.Date;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class TritonAd extends PlaylistItem {
    private static final String TAG = TritonAd.class.getSimpleName();

    private final Bundle _cuePoint;
    private final Date _playedAt;
    private final String _streamName;
    private final int _streamId;

    public TritonAd(Bundle cuePoint, String streamName, int streamId) {
        this(cuePoint, new Date(), streamName, streamId);
    }

    public TritonAd(Bundle cuePoint, Date playedAt, String streamName, int streamId) {
        _cuePoint = cuePoint;
        _playedAt = playedAt;
        _streamName = streamName;
        _streamId = streamId;
    }

    /**
     * Reads keys c (cue point object), t (epoch millis), p (stream name) and d (stream id, default
     * 0), matching what toJson writes.
     */
    TritonAd(JSONObject json) throws JSONException {
        this(jsonToBundle(json.getJSONObject("c")),
                new Date(json.getLong("t")),
                json.getString("p"),
                json.optInt("d", 0));
    }

    public Bundle getCuePoint() {
        return _cuePoint;
    }

    public Date getPlayedAt() {
        return _playedAt;
    }

    @Override
    public int getStreamId() {
        return _streamId;
    }

    @Override
    public String getStreamName() {
        return _streamName;
    }

    @Override
    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject()
                .put("c", bundleToJson(_cuePoint))
                .put("t", _playedAt.getTime())
                .put("d", _streamId)
                .put("p", _streamName);

        return json;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TritonAd tritonAd = (TritonAd) o;

        // Play time and stream are ignored, so the same cue point heard twice counts as equal.
        return equalBundles(_cuePoint, tritonAd._cuePoint);
    }

    @Override
    public int hashCode() {
        return _cuePoint.hashCode();
    }

    private static JSONObject bundleToJson(Bundle bundle) throws JSONException {
        JSONObject obj = new JSONObject();
        for (String key : bundle.keySet()) {
            // JSONObject.wrap converts each Bundle value to a JSON-compatible form; a String or
            // Integer passes through unchanged.
            obj.put(key, JSONObject.wrap(bundle.get(key)));
        }
        return obj;
    }

    /**
     * Rebuilds each value by inferring its type. A number equal to its int conversion becomes an
     * int, other numbers become doubles, and anything else becomes its string form. So 5 and 5.0
     * both come back as int 5, and 2.5 comes back as a double.
     */
    private static Bundle jsonToBundle(JSONObject json) {
        Bundle bundle = new Bundle(json.length());
        Iterator keys = json.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            Double doubleValue = json.optDouble(key);
            // Integer.MIN_VALUE is the fallback when the value has no int form; it matches
            // doubleValue only if the number is exactly that value.
            int intValue = json.optInt(key, Integer.MIN_VALUE);
            String stringValue = json.optString(key);
            Log.d(TAG, "jsonToBundle " + key + ": " + stringValue + " / " + doubleValue + " / " + intValue);
            if (!doubleValue.isNaN()) {
                if (intValue == doubleValue) {
                    bundle.putInt(key, intValue);
                }
                else {
                    bundle.putDouble(key, doubleValue);
                }
            }
            else if (stringValue != null) {
                bundle.putString(key, stringValue);
            }

        }

        return bundle;
    }

    private static boolean equalBundles(Bundle one, Bundle two) {
        // Different sizes fail at once; the union of keys then catches any key present on only one
        // side.
        if(one.size() != two.size())
            return false;

        Set<String> setOne =  new ArraySet<>(one.keySet());
        setOne.addAll(two.keySet());

        for(String key : setOne) {
            if (!one.containsKey(key) || !two.containsKey(key)) {
                return false;
            }

            Object valueOne = one.get(key);
            Object valueTwo = two.get(key);
            if(valueOne instanceof Bundle && valueTwo instanceof Bundle &&
                    !equalBundles((Bundle) valueOne, (Bundle) valueTwo)) {
                return false;
            }
            else if(valueOne == null) {
                if(valueTwo != null)
                    return false;
            }
            else if(!valueOne.equals(valueTwo))
                return false;
        }
        return true;
    }

    @Override
    int getPlaylistItemType() {
        return 3;
    }
}
