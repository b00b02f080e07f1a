/*
 * Builds an immutable model of one Facebook Graph post from its JSON object. Each field is read
 * with a fallback, so an absent field leaves null, an empty string, a zero count or the epoch date
 * instead of failing; only a missing id or a malformed story tag or comment throws. The raw JSON
 * string is kept, so parceling writes that one string and CREATOR rebuilds the post by parsing it
 * again. Likes and comments keep the items the response carried and, separately, the summary's
 * total count. Natural ordering puts later posts first.
 */
package com.quavaren.wallaby.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A post of a Facebook page, from the Graph API post object with the fields FacebookPostLoader asks
 * for (from, message, story, picture, full_picture, link, type, created_time, likes, comments,
 * shares). Sorted newest first.
 */
public class FacebookPost implements Parcelable, Comparable<FacebookPost> {

    /** The Graph API's time format, e.g. 2019-01-31T18:30:00+0000. */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

    /**
     * Serialized form for the Parcel; CREATOR parses it again.
     */
    private final String _json;
    private final String _id;
    private final String _userId;
    private final String _userName;
    private final String _message;
    private final String _story;
    private final List<StoryTag> _storyTags;
    private final String _picture;
    private final String _fullPicture;
    private final String _link;
    private final String _type;
    private final String _caption;
    private final String _name;
    private final String _objectId;
    private final String _source;
    private final Date _date;
    private final List<String> _likeUserIds;
    private final int _numLikes;
    private final List<Comment> _comments;
    private final int _numComments;
    private final int _numShares;

    public FacebookPost(JSONObject json) throws JSONException {
        _json = json.toString();
        // getString throws JSONException when id is missing, so a post without an id is rejected.
        _id = json.getString("id");
        JSONObject from = json.optJSONObject("from");
        // Without a from object both user fields are empty strings, whereas Comment leaves them
        // null.
        _userId = from != null ? from.optString("id") : "";
        _userName = from != null ? from.optString("name") : "";
        _message = optString(json, "message");
        // Unlike the optString helper, this gives an empty string rather than null when the story
        // is missing.
        _story = json.optString("story");
        _picture = optString(json, "picture");
        _fullPicture = optString(json, "full_picture");
        _link = optString(json, "link");
        _type = optString(json, "type");
        _caption = optString(json, "caption");
        _name = optString(json, "name");
        _objectId = optString(json, "object_id");
        _source = optString(json, "source");
        // A missing created_time gives an empty string, which fails to parse and falls back to the
        // epoch.
        _date = parseDate(json.optString("created_time"));

        _storyTags = new ArrayList<>();
        JSONArray storyTags = json.optJSONArray("story_tags");
        if (storyTags != null) {
            for (int i = 0; i < storyTags.length(); i++) {
                JSONObject tag = storyTags.getJSONObject(i);
                // Each tag must have an integer offset and length, otherwise the whole post fails
                // with JSONException.
                _storyTags.add(new StoryTag(tag.getInt("offset"), tag.getInt("length")));
            }
        }

        _likeUserIds = new ArrayList<>();
        JSONObject likes = json.optJSONObject("likes");
        JSONArray likesData = likes != null ? likes.optJSONArray("data") : null;
        if (likesData != null) {
            for (int i = 0; i < likesData.length(); i++) {
                // Only the ids present in likes.data are kept, and isLikedByUser checks against
                // them.
                _likeUserIds.add(likesData.getJSONObject(i).optString("id"));
            }
        }
        // With 25 ids in data and a summary total_count of 130, the count is 130; without a
        // summary it is 25.
        _numLikes = totalCount(likes, _likeUserIds.size());

        _comments = new ArrayList<>();
        JSONObject comments = json.optJSONObject("comments");
        JSONArray commentsData = comments != null ? comments.optJSONArray("data") : null;
        if (commentsData != null) {
            for (int i = 0; i < commentsData.length(); i++) {
                _comments.add(new Comment(commentsData.getJSONObject(i)));
            }
        }
        _numComments = totalCount(comments, _comments.size());

        JSONObject shares = json.optJSONObject("shares");
        // optInt gives 0 when count is missing.
        _numShares = shares != null ? shares.optInt("count") : 0;
    }

    public String getId() {
        return _id;
    }

    public String getUserId() {
        return _userId;
    }

    public String getUserName() {
        return _userName;
    }

    public String getMessage() {
        return _message;
    }

    /**
     * @return The story ("X shared a link."), or an empty string.
     */
    public String getStory() {
        return _story;
    }

    public List<StoryTag> getStoryTags() {
        return _storyTags;
    }

    public String getPicture() {
        return _picture;
    }

    public String getFullPicture() {
        return _fullPicture;
    }

    /**
     * @return The full size picture if there is one, otherwise the preview.
     */
    public String getBestPicture() {
        // An empty or null full_picture falls back to the preview picture.
        return TextUtils.isEmpty(_fullPicture) ? _picture : _fullPicture;
    }

    public String getLink() {
        return _link;
    }

    public String getCaption() {
        return _caption;
    }

    public String getName() {
        return _name;
    }

    public String getObjectId() {
        return _objectId;
    }

    public String getSource() {
        return _source;
    }

    /**
     * A null type makes all three type checks return false.
     */
    public boolean isPhoto() {
        return "photo".equals(_type);
    }

    public boolean isVideo() {
        return "video".equals(_type);
    }

    public boolean isEvent() {
        return "event".equals(_type);
    }

    public Date getDate() {
        return _date;
    }

    public int getNumLikes() {
        return _numLikes;
    }

    public boolean isLikedByUser(String userId) {
        // Checks only the ids loaded from likes.data, which may be fewer than getNumLikes.
        return _likeUserIds.contains(userId);
    }

    public List<Comment> getComments() {
        return _comments;
    }

    public int getNumComments() {
        return _numComments;
    }

    public int getNumShares() {
        return _numShares;
    }

    /**
     * The comparison is reversed, so a later date sorts before an earlier one, and a post whose
     * date failed to parse falls behind every later-dated post at the epoch.
     */
    @Override
    public int compareTo(FacebookPost other) {
        // Newest first
        return other._date.compareTo(_date);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes only the original JSON; every derived field is recomputed when the post is read
        // back.
        dest.writeString(_json);
    }

    public static final Parcelable.Creator<FacebookPost> CREATOR = new Parcelable.Creator<FacebookPost>() {
        @Override
        public FacebookPost createFromParcel(Parcel source) {
            try {
                return new FacebookPost(new JSONObject(source.readString()));
            } catch (JSONException e) {
                // The JSON was written by writeToParcel from a parsed post
                throw new IllegalStateException(e);
            }
        }

        @Override
        public FacebookPost[] newArray(int size) {
            return new FacebookPost[size];
        }
    };

    private static String optString(JSONObject json, String name) {
        // isNull is true for both an absent key and a JSON null, so either case gives null rather
        // than an empty string.
        return json.isNull(name) ? null : json.optString(name);
    }

    /**
     * The summary's total count of a likes or comments edge, or the number of items given.
     */
    private static int totalCount(JSONObject edge, int count) {
        JSONObject summary = edge != null ? edge.optJSONObject("summary") : null;
        // total_count defaults to the given count when the summary lacks it.
        return summary != null ? summary.optInt("total_count", count) : count;
    }

    private static Date parseDate(String value) {
        try {
            // A new SimpleDateFormat on every call keeps its mutable parser state from being
            // shared between threads. The Z pattern reads offsets written as +0000.
            return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(value);
        } catch (ParseException e) {
            // An unparseable date becomes the epoch instead of failing the post.
            return new Date(0L);
        }
    }

    /**
     * One comment from the post's comments.data array.
     */
    public static class Comment {
        public final String id;
        public final String userId;
        public final String userName;
        public final String message;
        public final Date date;
        public final boolean canRemove;

        public Comment(JSONObject json) throws JSONException {
            // As with the post, a comment without an id throws and fails the whole post.
            id = json.getString("id");
            JSONObject from = json.optJSONObject("from");
            userId = from != null ? from.optString("id") : null;
            userName = from != null ? from.optString("name") : null;
            message = json.optString("message");
            date = parseDate(json.optString("created_time"));
            // False when can_remove is absent.
            canRemove = json.optBoolean("can_remove");
        }
    }

    /**
     * A story tag's offset and length as given in story_tags.
     */
    public static class StoryTag {
        public final int offset;
        public final int length;

        StoryTag(int offset, int length) {
            this.offset = offset;
            this.length = length;
        }
    }
}
