/*
 * Fetches recent posts for a list of Facebook Graph handles in one blocking batch, then returns
 * them merged, sorted and cut to the limit. The batch holds one profile request per handle,
 * followed by one posts request per handle, so each response's position decides how it is parsed.
 * Profile responses fill a name and can-post map that getHandleInfoMap exposes after loading.
 * Failed requests and unparseable items are logged and skipped instead of failing the load.
 */
package com.quavaren.loader;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.quavaren.wallaby.data.FacebookPost;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookPostLoader extends CompleteAsyncTaskLoader<ArrayList<FacebookPost>> {
    private static final String TAG = FacebookPostLoader.class.getSimpleName();

    private final AccessToken _accessToken;
    private final List<String> _handles;
    private final int _limit;
    /**
     * Filled during loadInBackground and keyed by handle; it stays empty until a load has parsed
     * at least one profile response.
     */
    private final HashMap<String, FacebookHandleInfo> _handleInfoMap;

    public FacebookPostLoader(Context context, List<String> handles, AccessToken accessToken, int limit) {
        super(context);
        _handles = handles;
        _accessToken = accessToken;
        // Zero means the default of 20 posts; the same value sizes each handle's posts request and
        // caps the merged result.
        _limit = (limit == 0) ? 20 : limit;
        _handleInfoMap = new HashMap<>(handles.size());
    }

    @Override
    public ArrayList<FacebookPost> loadInBackground() {
        /* Run Requests */
        ArrayList<GraphRequest> requests = new ArrayList<>(_handles.size() * 2);
        Bundle infoParameters = new Bundle(1);
        infoParameters.putString("fields", "name,can_post");
        for (String handle : _handles) {
            GraphRequest infoRequest = new GraphRequest(_accessToken, "/" + handle, infoParameters, HttpMethod.GET);
            infoRequest.setVersion("v3.2");
            requests.add(infoRequest);
        }

        Bundle postParameters = new Bundle(2);
        postParameters.putInt("limit", _limit);
        postParameters.putString("fields", "from,message,description,story,picture,full_picture,link,type,created_time,likes,comments{from,message,created_time,can_remove},shares");
        // Posts requests come after all profile requests, so for n handles, indexes 0 to n-1 are
        // profiles and n to 2n-1 are posts.
        for (String handle : _handles) {
            GraphRequest postRequest = new GraphRequest(_accessToken, "/" + handle + "/posts", postParameters, HttpMethod.GET);
            postRequest.setVersion("v3.2");
            requests.add(postRequest);
        }

        // Blocks until the whole batch completes; the responses are then read by index as if they
        // follow the request order.
        List<GraphResponse> responses = GraphRequest.executeBatchAndWait(requests);

        /* Parse Responses */
        ArrayList<FacebookPost> posts = new ArrayList<>(_limit * _handles.size());
        for (int i = 0; i < responses.size(); i++) {
            GraphResponse response = responses.get(i);
            FacebookRequestError error = response.getError();
            if (error != null) {
                Log.e(TAG, "Error With Facebook Request: " + error.getErrorMessage());
            }
            else if (i < _handles.size()) {
                /* Parse Handle Data */
                JSONObject responseObj = response.getJSONObject();
                try {
                    // A profile without a name is skipped through the JSONException; can_post
                    // defaults to true when it is absent.
                    FacebookHandleInfo handleInfo = new FacebookHandleInfo(responseObj.getString("name"), responseObj.optBoolean("can_post", true));
                    _handleInfoMap.put(_handles.get(i), handleInfo);
                } catch (JSONException e) {
                    Log.e(TAG, "Exception parsing handle object: " + e.getMessage(), e);
                }
            }
            else {
                /* Parse Post Data */
                try {
                    // A bad posts response drops only that handle's posts, while a bad single post
                    // inside it drops just that post through the inner catch.
                    JSONArray responseArr = response.getJSONObject().getJSONArray("data");
                    for (int j = 0; j < responseArr.length(); j++) {
                        try {
                            posts.add(new FacebookPost(responseArr.getJSONObject(j)));
                        } catch (JSONException e) {
                            Log.e(TAG, "Exception parsing object: " + e.getMessage(), e);
                        }
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Exception parsing response: " + e.getMessage(), e);
                }
            }
        }

        // Ordering comes from FacebookPost's Comparable, and only the first _limit posts survive.
        // For example, 3 handles with limit 20 can gather up to 60 posts, which are cut to 20.
        Collections.sort(posts);
        if (posts.size() > _limit) {
            posts.subList(_limit, posts.size()).clear();
        }
        return posts;
    }

    public HashMap<String, FacebookHandleInfo> getHandleInfoMap() {
        return _handleInfoMap;
    }

    public static class FacebookHandleInfo {
        public final String name;
        public final boolean canPost;

        public FacebookHandleInfo(String name, boolean canPost) {
            this.name = name;
            this.canPost = canPost;
        }
    }
}
