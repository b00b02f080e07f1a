/*
 * Describes an Instagram feed feature and fetches its posts. The constructor splits the
 * comma-separated tags and users settings and reads the credentials and the item limit.
 * getInstagramRequest copies these into an InstagramRequest, whose add method queues one Volley
 * request per tag and one user search per user. A user search that finds a user triggers a second
 * request for that user's recent media. When every outstanding request has answered, the merged
 * items are sorted, trimmed to the limit and delivered once, or the last error is delivered
 * instead.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.JsonObject;
import com.quavaren.wallaby.InstagramListFragment;
import com.quavaren.wallaby.data.InstagramItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ParcelCreator")
public class Instagram extends Feature {
    private static final Uri ENDPOINT_USER_SEARCH_URI = Uri.parse("https://api.instagram.com/v1/users/search");

    /**
     * Maximum number of items delivered; zero or a negative value means no trimming, as checked in
     * checkIfDone.
     */
    private int _limit;

    private String _token;
    private String _clientId;

    private List<String> _tags;
    private List<String> _users;

    public Instagram(int id, String name, DisplayType style, String dataSource, List<String> categoryIds, String metaString, int timeToLive, DetailDisplayType detailDisplayType, int order, JsonObject settings) {
        super(id, name, FeatureType.INSTAGRAM, style, dataSource, categoryIds, metaString, timeToLive, detailDisplayType, order, settings);

        _clientId = getSettingString(JSONKey.CLIENT_ID);
        _token = getSettingString(JSONKey.TOKEN);

        String tags = getSettingString(JSONKey.TAGS);
        if (TextUtils.isEmpty(tags)) {
            _tags = Collections.emptyList();
        } else {
            // Each piece is trimmed, so "cats, dogs" gives cats and dogs; an empty piece between
            // two commas stays as an empty entry.
            String[] tagArray = tags.split(",");
            _tags = new ArrayList<>(tagArray.length);
            for (String tag : tagArray) {
                _tags.add(tag.trim());
            }
        }

        String users = getSettingString(JSONKey.USERS);
        if (TextUtils.isEmpty(users)) {
            _users = Collections.emptyList();
        } else {
            String[] userArray = users.split(",");
            _users = new ArrayList<>(userArray.length);
            for (String user : userArray) {
                _users.add(user.trim());
            }
        }

        _limit = getSettingInt(JSONKey.LIMIT);
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface fsi) {
        // With external display, selection does nothing; otherwise the list fragment opens with
        // false as its container-empty flag.
        if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
            fsi.showFeatureFragment(this, InstagramListFragment.newInstance(this, false));
        }
    }

    @Override
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface fsi, boolean isContainerEmpty) {
        return InstagramListFragment.newInstance(this, isContainerEmpty);
    }

    public InstagramRequest getInstagramRequest() {
        // Each call creates a new request object that shares references to the same tag and user
        // lists.
        return new InstagramRequest(_limit, _token, _clientId, _tags, _users);
    }

    /**
     * Collects Instagram items from several API calls and reports them as one list. The object is
     * its own Volley listener and its own request tag, so cancel can drop all of its pending
     * requests with one cancelAll call.
     */
    public static class InstagramRequest implements Response.Listener<JSONObject>, Response.ErrorListener {
        private static final String TAG = InstagramRequest.class.getSimpleName();

        private final int _limit;
        private final String _token;
        private final String _clientId;
        private final List<String> _tags;
        private final List<String> _users;

        /**
         * Number of requests still expected to answer; checkIfDone delivers only when this reaches
         * zero.
         */
        private int _openRequests = 0;

        private Response.Listener<List<InstagramItem>> _listener;
        private Response.ErrorListener _errorListener;
        private VolleyError _error;
        private List<InstagramItem> _result;

        private RequestQueue _requestQueue;

        private InstagramRequest(int limit, String token, String clientId, List<String> tags, List<String> users) {
            _limit = limit;
            _token = token;
            _clientId = clientId;
            _tags = tags;
            _users = users;
        }

        public void add(RequestQueue requestQueue,
                        Response.Listener<List<InstagramItem>> listener,
                        Response.ErrorListener errorListener) {

            // Calling add while an earlier round is still tracked cancels that round first, so its
            // responses are not counted into the new one.
            if (_requestQueue != null) {
                cancel();
            }

            _requestQueue = requestQueue;
            _listener = listener;
            _errorListener = errorListener;
            if (_result == null) {
                // The capacity assumes about 30 items per tag or user, so two tags and one user
                // reserve 90 slots. The same list is reused and cleared on later calls, so a
                // listener still holding a previous result sees it emptied.
                _result = new ArrayList<>(_tags.size() * 30 + _users.size() * 30);
            } else {
                _result.clear();
            }

            for (String tag : _tags) {
                Uri.Builder builder = Uri.parse(String.format(Locale.US, "https://api.instagram.com/v1/tags/%s/media/recent", tag)).buildUpon();

                // An access token is preferred when present; the client id is sent only when the
                // token is null or empty.
                if (TextUtils.isEmpty(_token)) {
                    builder.appendQueryParameter("client_id", _clientId);
                } else {
                    builder.appendQueryParameter("access_token", _token);
                }

                JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, builder.build().toString(), null, this, this);
                request.setTag(this);
                // The counter is raised before queuing so that every queued request holds a slot,
                // which its response or error later releases.
                _openRequests++;
                requestQueue.add(request);
            }

            // Users are not fetched directly: each one starts with a search request, and
            // onResponse handles the result.
            for (String user : _users) {
                Uri.Builder builder = ENDPOINT_USER_SEARCH_URI.buildUpon();
                builder.appendQueryParameter("q", user);
                if (TextUtils.isEmpty(_token)) {
                    builder.appendQueryParameter("client_id", _clientId);
                } else {
                    builder.appendQueryParameter("access_token", _token);
                }

                JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, builder.build().toString(), null, this, this);
                request.setTag(this);
                _openRequests++;
                requestQueue.add(request);
            }
        }

        public void cancel() {
            if (_requestQueue != null) {
                _requestQueue.cancelAll(this);
            }
            // Resetting the counter and the error lets the next add start a clean round.
            _openRequests = 0;
            _error = null;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // Only the most recent error is kept, and any error makes the whole round report
            // failure even if other requests returned items.
            _error = error;
            _openRequests--;
            checkIfDone();
        }

        @Override
        public void onResponse(JSONObject response) {
            String userId = getUserId(response);
            // A user search hit does not release its slot: the follow-up media request takes it
            // over and releases it when it answers, so the count stays balanced.
            if (userId != null) {
                addUserRecentRequest(userId);
            } else {
                addResults(response);
                _openRequests--;
                checkIfDone();
            }
        }

        private void checkIfDone() {
            if (_openRequests > 0) return; // we are still waiting for a request to complete
            // Clearing the queue reference marks the round as finished, so a later cancel skips
            // cancelAll.
            _requestQueue = null;
            if (_error != null) {
                _errorListener.onErrorResponse(_error);
            } else {
                // Items are sorted by InstagramItem's own ordering and then cut to the limit; for
                // example, 45 items with a limit of 20 keep the first 20.
                Collections.sort(_result);
                if (_limit > 0 && _result.size() > _limit) {
                    _result.subList(_limit, _result.size()).clear();
                }
                _listener.onResponse(_result);
            }
        }

        private void addUserRecentRequest(String userId) {
            Uri.Builder builder = Uri.parse(String.format(Locale.US, "https://api.instagram.com/v1/users/%s/media/recent", userId)).buildUpon();
            if (TextUtils.isEmpty(_token)) {
                builder.appendQueryParameter("client_id", _clientId);
            } else {
                builder.appendQueryParameter("access_token", _token);
            }

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, builder.build().toString(), null, this, this);
            request.setTag(this);
            // The counter is not raised here because this request reuses the slot of the user
            // search that led to it.
            _requestQueue.add(request);
        }

        /**
         * A response without a data array is logged and adds nothing; a malformed entry is skipped
         * while the remaining entries are still added.
         */
        private void addResults(JSONObject response) {
            JSONArray array;
            try {
                array = response.getJSONArray("data");
            } catch (JSONException e) {
                Log.w(TAG, "JSONException parsing Instagram response: "+e.getMessage(), e);
                return;
            }
            int length = array.length();
            for (int i = 0; i < length; i++) {
                try {
                    _result.add(new InstagramItem(array.getJSONObject(i)));
                } catch (JSONException e) {
                    Log.w(TAG, "JSONException parsing Instagram item: "+e.getMessage(), e);
                }
            }
        }

        /**
         * Treats a response as a user search result when its first data entry has a username
         * field, and returns that entry's id. Any other response, or a parse failure, gives null,
         * so the response is handled as media.
         */
        private static String getUserId(JSONObject response) {
            try {
                JSONArray array = response.getJSONArray("data");
                if (array.length() > 0) {
                    JSONObject object = array.getJSONObject(0);
                    if (object.has("username")) {
                        return object.getString("id");
                    }
                }
            } catch (JSONException ignored) {
            }
            return null;
        }
    }

    /**
     * Setting names read by the Instagram constructor.
     */
    private static class JSONKey {
        private static final String TAGS = "tags";
        private static final String USERS = "users";
        private static final String CLIENT_ID = "client_id";
        private static final String TOKEN = "token";
        private static final String LIMIT = "limit";
    }
}
