/*
 * Fetches a YouTube-style JSON response with a GET and turns each element of "items" into a
 * FeedItem with the video id, title, watch URL, publish time, description and default thumbnail.
 * The list is then sorted and cut to the limit.
 */
package com.quavaren.wallaby;

import com.android.volley.Request;
import com.android.volley.Response;
import com.quavaren.volley.JsonObjectRequest;
import com.quavaren.wallaby.data.FeedItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YouTubeJsonRequest extends JsonObjectRequest<List<FeedItem>> {
    /**
     * Maximum number of items kept; zero or negative means no cap.
     */
    private final int _limit;

    public YouTubeJsonRequest(String url, int limit,
                  Response.Listener<List<FeedItem>> listener, Response.ErrorListener errorListener) {
        super(Request.Method.GET, url, null, listener, errorListener);
        _limit = limit;
    }

    @Override
    protected List<FeedItem> createFromJsonObject(JSONObject response) throws JSONException {
        // Any missing key throws JSONException, which fails the whole response rather than
        // skipping one item.
        JSONArray items = response.getJSONArray("items");
        final int itemCount = items.length();
        List<FeedItem> feedItems = new ArrayList<>(itemCount);
        JSONObject item;
        JSONObject snippet;
        String videoId;
        for (int i=0; i<itemCount; i++) {
            item = items.getJSONObject(i);
            snippet = item.getJSONObject("snippet");
            videoId = item.getJSONObject("id").getString("videoId");
            // A trailing "Z" in publishedAt is rewritten to "+0000" so the pattern's Z, which
            // expects a numeric offset, can parse it.
            feedItems.add(new FeedItem(videoId, snippet.getString("title"), "https://www.youtube.com/watch?v="+videoId,
                    "yyyy-MM-dd'T'HH:mm:ss.SSSZ", snippet.getString("publishedAt")
                    .replaceAll("Z$","+0000"), null, snippet.getString("description"),
                    null, snippet.getJSONObject("thumbnails").getJSONObject("default").getString("url")));
        }
        // The list is sorted by FeedItem's own ordering before truncation, so the limit keeps the
        // first items in that order. For example, with limit 5 and 8 items, items 5 to 7 are
        // removed.
        Collections.sort(feedItems);
        if (_limit > 0 && feedItems.size() > _limit) {
            feedItems.subList(_limit,feedItems.size()).clear();
        }
        return feedItems;
    }
}
