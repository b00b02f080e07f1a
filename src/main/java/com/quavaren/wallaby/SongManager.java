/*
 * Acts as an app-level singleton over the media library's SongManager. It forwards playlist
 * queries to that manager and keeps an insertion-ordered set of favorite songs. The set is
 * mirrored into the "song_favorites" preferences as one JSON string per song. Favorites are loaded
 * once, in the constructor. Adding or removing updates both the set and the preferences and sends
 * a local broadcast, but only when the set actually changed. Stored entries that fail to parse are
 * dropped from the preferences during loading.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quavaren.media.PlaylistItem;
import com.quavaren.media.Song;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SongManager {

    /**
     * Volatile makes the double-checked locking in getInstance publish a fully built instance.
     */
    private static volatile SongManager __instance;
    private final com.quavaren.media.service.SongManager _mediaSongManager;
    private final LinkedHashSet<Song> _favorites;
    private final SharedPreferences _favoritesPreferences;
    private final LocalBroadcastManager _broadcastManager;

    private SongManager(Context context) {
        _mediaSongManager = com.quavaren.media.service.SongManager.getInstance(context);
        _broadcastManager = LocalBroadcastManager.getInstance(context);

        _favoritesPreferences = context.getSharedPreferences("song_favorites", Context.MODE_PRIVATE);
        _favorites = new LinkedHashSet<>();
        loadFromPreferences(_favoritesPreferences, _favorites);
    }

    /**
     * Only the first caller's context is used; later contexts are ignored once the instance
     * exists.
     */
    public static SongManager getInstance(Context context) {
        if (__instance == null) {
            synchronized (SongManager.class) {
                if (__instance == null)
                    __instance = new SongManager(context);
            }
        }
        return __instance;
    }

    public boolean isFavorite(Song song) {
        return _favorites.contains(song);
    }

    public boolean addFavorite(Song song) {
        // Membership follows Song's equals and hashCode, so a duplicate returns false with nothing
        // written or broadcast.
        if (_favorites.add(song)) {
            try {
                final SharedPreferences.Editor editor = _favoritesPreferences.edit();
                final JSONObject jsonObject = song.toJson();
                editor.putString(getKey(song), jsonObject.toString()).apply();

                _broadcastManager.sendBroadcast(new Intent("com.quavaren.wallaby.ACTION_SONG_FAVORITES_CHANGED"));
            } catch (JSONException ignored) { }
            return true;
        }
        return false;
    }

    public boolean removeFavorite(Song song)  {
        if (_favorites.remove(song)) {
            // Removal works only if getKey gives the same key as when the song was added.
            _favoritesPreferences.edit().remove(getKey(song)).apply();
            _broadcastManager.sendBroadcast(new Intent("com.quavaren.wallaby.ACTION_SONG_FAVORITES_CHANGED"));
            return true;
        }
        return false;
    }

    public ArrayList<PlaylistItem> getPlaylistItems(int main) {
        return _mediaSongManager.getPlaylistItems(main);
    }

    public void removeEmptyAd(int main, PlaylistItem item) {
        _mediaSongManager.removeEmptyAd(main, item);
    }


    // UTILITY

    private static String getKey(Song item) {
        // The key joins the song's hash, the stream name's hash and the played-at time in
        // milliseconds. For example, hashes 17 and 42 with time 1000 give "17-42-1000".
        return Integer.toString(item.hashCode()) + '-' + item.getStreamName().hashCode() + '-' + item.getPlayedAt().getTime();
    }

    private static void loadFromPreferences(SharedPreferences preferences, Collection<Song> favorites) {
        final ArrayList<String> corruptKeys = new ArrayList<>();
        final Map<String, ?> all = preferences.getAll();
        for(String key: all.keySet()) {
            // The cast assumes every value in this file is a String; any other type would throw
            // ClassCastException, which the catch does not handle.
            final String json = (String) all.get(key);
            try {
                final JSONObject jsonObject = new JSONObject(json);
                favorites.add(new Song(jsonObject));
            } catch (JSONException ignored) {
                // Bad keys are collected here and removed after the loop rather than while
                // iterating over the map.
                corruptKeys.add(key);
            }
        }
        if (corruptKeys.size() > 0) {
            // Remove corrupt preferences
            final SharedPreferences.Editor editor = preferences.edit();
            for(String key: corruptKeys) {
                editor.remove(key);
            }
            editor.apply();
        }
    }
}
