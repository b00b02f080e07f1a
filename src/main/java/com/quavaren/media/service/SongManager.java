package com.quavaren.media.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quavaren.media.PlaylistItem;
import com.quavaren.media.TritonAd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class SongManager {
    private final HashMap<String, ArrayList<PlaylistItem>> _playLists;
    private final LocalBroadcastManager _broadcastManager;
    private final SharedPreferences _playlistPreferences;

    private static volatile SongManager __instance;

    public static SongManager getInstance(@NonNull Context context) {
        if (__instance == null) {
            synchronized (SongManager.class) {
                if (__instance == null) {
                    __instance = new SongManager(context);
                }
            }
        }
        return __instance;
    }

    private SongManager(Context context) {
        _broadcastManager = LocalBroadcastManager.getInstance(context);
        _playlistPreferences = context.getSharedPreferences("playlist", Context.MODE_PRIVATE);
        ArrayList<String> invalidKeys = new ArrayList<>();

        // load from store
        Map<String, ?> store = _playlistPreferences.getAll();
        _playLists = new HashMap<>(store.size());

        for (String channel : store.keySet()) {
            String json = (String) store.get(channel);
            try {
                JSONArray playlistArray = new JSONArray(json);
                ArrayList<PlaylistItem> playList = new ArrayList<>(playlistArray.length());
                for (int i = 0; i < playlistArray.length(); ++i) {
                    PlaylistItem item = PlaylistItem.fromJson(playlistArray.getJSONObject(i));
                    if (item != null) {
                        playList.add(item);
                    }
                }
                Collections.sort(playList);
                _playLists.put(channel, playList);
            } catch (JSONException e) {
                invalidKeys.add(channel);
            }
        }

        // If there are any errors, remove the bad playlists
        if (invalidKeys.size() > 0) {
            SharedPreferences.Editor editor = _playlistPreferences.edit();
            for (String key : invalidKeys) {
                editor.remove(key);
            }
            editor.apply();
        }
    }

    /**
     * Returns the playlist stored under the stream name, or an empty list if there is none.
     */
    public ArrayList<PlaylistItem> getPlaylistItems(@NonNull String streamName) {
        return _playLists.containsKey(streamName) ? _playLists.get(streamName) : new ArrayList<>(0);
    }

    /**
     * Gets a unified list of playlist items if stream id is 0, or the list of items for a single stream.
     * @param streamId the stream id used for the playlist, or 0 to return a list across all streams.
     * @return the list of playlist items.
     */
    public ArrayList<PlaylistItem> getPlaylistItems(int streamId) {
        if (streamId != 0) {
            return getPlaylistItems(String.valueOf(streamId));
        }

        // Create a unified List
        ArrayList<PlaylistItem> songs = new ArrayList<>();
        for (ArrayList<PlaylistItem> channelSongs : _playLists.values()) {
            songs.addAll(channelSongs);
        }
        Collections.sort(songs);
        return songs;
    }

    public void add(PlaylistItem item) {
        int streamId = item.getStreamId();
        addToPlaylist(streamId == 0 ? item.getStreamName() : String.valueOf(streamId), item);
    }

    public void addToPlaylist(@NonNull String playListName, PlaylistItem item) {
        ArrayList<PlaylistItem> playlist = _playLists.get(playListName);
        if (playlist == null) {
            playlist = new ArrayList<>(26);
            _playLists.put(playListName, playlist);
        }
        if (playlist.size() == 0 || !item.equals(playlist.get(0))) {
            playlist.add(0, item);
            while (playlist.size() > 25) {
                playlist.remove(25);
            }
            savePlaylist(playListName, playlist);
            _broadcastManager.sendBroadcast(
                    new Intent("com.quavaren.media.ACTION_PLAYLIST_CHANGED",
                            Uri.fromParts("quavaren-playlist", playListName, null)));
        }
    }

    /**
     * Removes an Ad from the playlist if it hasn't received metadata
     * @param playListName the stream's name
     * @param item the current ad's item
     * @return true if the item was removed from the playlist.
     */
    public boolean removeEmptyAd(@NonNull String playListName, PlaylistItem item) {
        if (item instanceof TritonAd) {
            ArrayList<PlaylistItem> playlist = _playLists.get(playListName);
            if (playlist != null) {
                if (playlist.remove(item)) {
                    savePlaylist(playListName, playlist);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Removes an Ad from the playlist across all playlists if it hasn't received metadata
     * @param streamId the stream's id or 0 to match across all playlists.
     * @param item the current ad's item
     */
    public void removeEmptyAd(int streamId, PlaylistItem item) {
        if (streamId != 0) {
            removeEmptyAd(String.valueOf(streamId), item);
        } else {
            for (String playlistName : _playLists.keySet()) {
                if (removeEmptyAd(playlistName, item)) {
                    break;
                }
            }
        }
    }

    private void savePlaylist(String playlistName, ArrayList<PlaylistItem> playlist) {
        JSONArray playlistArray = new JSONArray();
        for (PlaylistItem item : playlist) {
            try {
                playlistArray.put(item.toJsonWithType());
            } catch (JSONException ignore) {
            }
        }
        _playlistPreferences.edit().putString(playlistName, playlistArray.toString()).apply();
    }
}
