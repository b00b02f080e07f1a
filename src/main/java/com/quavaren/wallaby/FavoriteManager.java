/*
 * Keeps one favorites store per feature id, held in memory and mirrored to a private
 * SharedPreferences file named after that id, where each entry maps an item id to the item's JSON.
 * getInstance creates the store on the first request, and the constructor loads the file. Each
 * store is fixed at creation to hold either FeedItem or TimeItem entries, and calls for the other
 * type return null or false. Every successful add or remove writes the preference and then sends a
 * local broadcast whose action comes from getIntentActionForId, so screens showing the same
 * feature can refresh.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.SparseArray;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.data.TimeItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteManager {
    /**
     * Instances are keyed by feature id, and once created an entry stays for the life of the
     * process.
     */
    private static volatile SparseArray<FavoriteManager> __instances = new SparseArray<>();

    private final SharedPreferences _sharedPreferences;
    private final LocalBroadcastManager _broadcastManager;
    private final Intent _broadcastIntent;
    private final HashMap<String, FeedItem> _favorites;
    private final HashMap<String, TimeItem> _timeFavorites;
    private final boolean _isTimeFavorites;

    /**
     * Listeners register for this action with the same id passed to getInstance; for example, id 7
     * gives the action ending in "_7".
     */
    public static String getIntentActionForId(int id) {
        return "com.quavaren.wallaby.ACTION_FAVORITES_CHANGED_" + id;
    }

    public static FavoriteManager getInstance(final Context context, final int featureId) {
        return getInstance(context, featureId, false);
    }

    /**
     * The flag only matters on the first call for a given id, and later calls return the cached
     * instance whatever flag they pass. The second lookup inside the lock stops two threads that
     * both missed from creating two instances.
     */
    public static FavoriteManager getInstance(final Context context, final int featureId, boolean isTimeFavorites) {
        FavoriteManager instance = __instances.get(featureId);

        if (instance == null) {
            synchronized (FavoriteManager.class) {
                instance = __instances.get(featureId);
                if (instance == null) {
                    instance = new FavoriteManager(context, featureId, isTimeFavorites);
                    __instances.put(featureId, instance);
                }
            }
        }

        return instance;
    }

    private FavoriteManager(Context context, int featureId, boolean isTimeFavorites) {
        _isTimeFavorites = isTimeFavorites;
        _broadcastManager = LocalBroadcastManager.getInstance(context);
        _broadcastIntent = new Intent(getIntentActionForId(featureId));
        _sharedPreferences = context.getSharedPreferences("favorites_" + featureId, Context.MODE_PRIVATE);

        // Keys whose stored JSON fails to parse are collected here and deleted after the loop, so
        // a bad entry is dropped once instead of failing on every start.
        List<String> toRemove = new ArrayList<>();
        Map<String, ?> prefs = _sharedPreferences.getAll();

        if (isTimeFavorites) {
            _favorites = null;
            _timeFavorites = new HashMap<>(prefs.size());
            for (String id : prefs.keySet()) {
                String json = (String) prefs.get(id);
                try {
                    TimeItem item = new TimeItem(new JSONObject(json));
                    // The in-memory map is keyed by the id the parsed item reports, not by the
                    // preference key.
                    _timeFavorites.put(item.getId(), item);
                } catch (JSONException e) {
                    toRemove.add(id);
                }
            }
        } else {
            _timeFavorites = null;
            _favorites = new HashMap<>(prefs.size());
            for (String id : prefs.keySet()) {
                String json = (String) prefs.get(id);
                try {
                    FeedItem item = new FeedItem(new JSONObject(json));
                    _favorites.put(item.getId(), item);
                } catch (JSONException e) {
                    toRemove.add(id);
                }
            }
        }

        if (toRemove.size() > 0) {
            SharedPreferences.Editor editor = _sharedPreferences.edit();
            for (String id : toRemove) {
                editor.remove(id);
            }
            editor.apply();
        }
    }

    public List<FeedItem> getFavorites() {
        if (_isTimeFavorites) {
            return null;
        }

        // Copies the items into a new list and sorts it by their natural order, so callers can
        // change the result without touching the store.
        ArrayList<FeedItem> items = new ArrayList<>(_favorites.values());
        Collections.sort(items);
        return items;
    }

    public List<TimeItem> getTimeFavorites() {
        if (!_isTimeFavorites) {
            return null;
        }

        ArrayList<TimeItem> items = new ArrayList<>(_timeFavorites.values());
        Collections.sort(items);
        return items;
    }

    /**
     * Returns false whenever this store holds time items, even if the id is present.
     */
    public boolean isFavorite(FeedItem item) {
        return !_isTimeFavorites && _favorites.containsKey(item.getId());
    }

    public boolean isFavorite(TimeItem item) {
        return _isTimeFavorites && _timeFavorites.containsKey(item.getId());
    }

    /**
     * Returns false with nothing changed when the store holds the other type, when the id is
     * already saved, or when the item cannot be serialized. The JSON is built before the map is
     * touched, so a failure leaves memory and preferences in step.
     */
    public boolean addFavorite(FeedItem item) {
        if (_isTimeFavorites) {
            return false;
        }

        String itemId = item.getId();
        if (_favorites.containsKey(itemId)) {
            return false;
        }

        JSONObject json = item.toJson();
        if (json == null) {
            return false;
        }

        _favorites.put(itemId, item);
        // apply writes to disk in the background, so the broadcast can arrive before the file is
        // written; the in-memory map is already updated for readers.
        _sharedPreferences.edit().putString(itemId, json.toString()).apply();
        _broadcastManager.sendBroadcast(_broadcastIntent);
        return true;
    }

    /**
     * Follows the same checks and order as the FeedItem overload, against the time map.
     */
    public boolean addFavorite(TimeItem item) {
        if (!_isTimeFavorites) {
            return false;
        }

        String itemId = item.getId();
        if (_timeFavorites.containsKey(itemId)) {
            return false;
        }

        JSONObject json = item.toJson();
        if (json == null) {
            return false;
        }

        _timeFavorites.put(itemId, item);
        _sharedPreferences.edit().putString(itemId, json.toString()).apply();
        _broadcastManager.sendBroadcast(_broadcastIntent);
        return true;
    }

    public boolean removeFavorite(FeedItem item) {
        if (_isTimeFavorites) {
            return false;
        }

        // remove returns the old value, so a non-null result means the id was saved; only then are
        // the preference removed and the broadcast sent.
        boolean result = _favorites.remove(item.getId()) != null;

        if (result) {
            _sharedPreferences.edit().remove(item.getId()).apply();
            _broadcastManager.sendBroadcast(_broadcastIntent);
            return true;
        }

        return false;
    }

    public boolean removeFavorite(TimeItem item) {
        if (!_isTimeFavorites) {
            return false;
        }

        boolean result = _timeFavorites.remove(item.getId()) != null;

        if (result) {
            _sharedPreferences.edit().remove(item.getId()).apply();
            _broadcastManager.sendBroadcast(_broadcastIntent);
            return true;
        }

        return false;
    }
}
