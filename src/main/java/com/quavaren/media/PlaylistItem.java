/*
 * Base type for playlist entries that round-trip through JSON: toJsonWithType adds a numeric type
 * tag, and fromJson reads it back to pick the subclass. Natural order puts the most recently
 * played entry first.
 */
package com.quavaren.media;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PlaylistItem implements Comparable<PlaylistItem> {
    public static PlaylistItem fromJson(JSONObject json) {
        PlaylistItem item = null;
        try {
            int type;
            if (json.has("playlist_item_type")) {
                type = json.getInt("playlist_item_type");
            }
            else {
                /* Items stored without a type are songs */
                type = 1;
            }
            // Tag 1 builds a Song, 2 a DfpAd and 3 a TritonAd; any other tag, or a JSONException,
            // yields null.
            if (type == 1) {
                item = new Song(json);
            }
            else if (type == 2) {
                item = new DfpAd(json);
            }
            else if (type == 3) {
                item = new TritonAd(json);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return item;
    }

    abstract int getPlaylistItemType();
    abstract JSONObject toJson() throws JSONException;

    public final JSONObject toJsonWithType() throws JSONException {
        JSONObject json = toJson();
        json.put("playlist_item_type", getPlaylistItemType());
        return json;
    }

    public abstract Date getPlayedAt();
    public abstract int getStreamId();
    public abstract String getStreamName();

    /**
     * Negates the date comparison, so a list sorted ascending shows later getPlayedAt values
     * first.
     */
    @Override
    public int compareTo(PlaylistItem other) {
        // Show them in reverse order played
        // Swap order
        return -getPlayedAt().compareTo(other.getPlayedAt());
    }
}
