/*
 * Builds a read-only photo or video post from one JSON object, taking its id, creation time, link,
 * standard-resolution image URL, caption, media type and posting user. Any missing required key
 * makes the constructor throw JSONException. Posts order newest first.
 */
package com.quavaren.wallaby.data;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class InstagramItem implements Comparable<InstagramItem> {

    private String _id;
    private Date _date;
    private String _link;
    private String _imageLink;
    private String _caption;
    private boolean _isVideo;
    private String _userName;
    private String _userImageLink;

    /**
     * All keys except "caption" are required; a missing caption object gives an empty caption.
     */
    public InstagramItem(JSONObject json) throws JSONException {
        _id = json.getString("id");

        try {
            // Get epoch seconds and convert to milliseconds for date object
            long epochSeconds = Long.parseLong(json.getString("created_time"));
            // The value is in seconds and Date expects milliseconds, e.g. 1500 becomes 1500000.
            _date = new Date(epochSeconds * 1000L);
        } catch (NumberFormatException e) {
            // A non-numeric time is rethrown as JSONException, so callers handle a single
            // exception type for bad input.
            throw new JSONException("Invalid creation time value: " + e.getMessage());
        }

        _link = json.getString("link");
        _imageLink = json.getJSONObject("images").getJSONObject("standard_resolution")
                .getString("url");
        JSONObject caption = json.optJSONObject("caption");
        _caption = caption != null ? caption.getString("text") : "";
        String type = json.getString("type");
        // True only when the type is exactly "video"; any other or differently cased value means
        // false.
        _isVideo = "video".equals(type);

        JSONObject user = json.getJSONObject("user");
        _userName = user.getString("username");
        _userImageLink = user.getString("profile_picture");
    }

    public Date getDate() {
        return _date;
    }

    public String getLink() {
        return _link;
    }

    public String getImageLink() {
        return _imageLink;
    }

    public String getCaption() {
        return _caption;
    }

    public String getUserName() {
        return _userName;
    }

    public String getUserImageLink() {
        return _userImageLink;
    }

    @Override
    public int compareTo(InstagramItem another) {
        // Reversed arguments put the later creation time first.
        return another._date.compareTo(this._date);
    }
}
