/*
 * RssFeed variant for video items that always shows its content in VideoRssFeedFragment. It picks
 * the feed request by a file type read lazily from the nested "video_options" settings. YouTube
 * JSON feeds get a YouTubeJsonRequest with QuavaRenRetryPolicy, and the listener is wrapped so the
 * parsed list is cached under the feature id before the caller sees it. Every other file type uses
 * RssFeed's own request. Static helpers read and write a shared auto-play preference.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.google.gson.JsonObject;
import com.quavaren.volley.QuavaRenRetryPolicy;
import com.quavaren.wallaby.VideoRssFeedFragment;
import com.quavaren.wallaby.YouTubeJsonRequest;
import com.quavaren.wallaby.data.FeedItem;

import java.util.List;

@SuppressLint("ParcelCreator")
public class VideoRssFeed extends RssFeed {

    /**
     * Both helpers use the same preference key; an absent key reads as false, meaning auto-play is
     * off.
     */
    public static boolean isVideoAutoPlayEnabled(SharedPreferences prefs) {
        return prefs.getBoolean("com.quavaren.wallaby.VideoActivity.AUTO_PLAY", false);
    }

    public static void setVideoAutoPlayEnabled(SharedPreferences prefs, boolean isEnabled) {
        // apply() updates the in-memory preferences at once and writes to disk asynchronously, so
        // a read right after sees the new value.
        prefs.edit().putBoolean("com.quavaren.wallaby.VideoActivity.AUTO_PLAY", isEnabled).apply();
    }

    public enum FileType {
        NORMAL, YOUTUBE, YOUTUBE_JSON,
    }

    /**
     * Null until getFileType first runs, then holds the cached result.
     */
    protected FileType _fileType;

    public VideoRssFeed(int id, String name, DisplayType displayType, String logo, List<String> iconUrls, String url,
                        int requestCode, DetailDisplayType detailDisplayType, int sortOrder, JsonObject settings) {
        super(id, name, displayType, logo, iconUrls, url, requestCode, detailDisplayType, sortOrder, settings);
    }

    // In VideoRssFeed we always display the video items, regardless of DetailDisplayType
    @Override
    protected Fragment createContentFragment(boolean hasContentP1) {
        return VideoRssFeedFragment.newInstance(this, hasContentP1);
    }

    @Override
    public Request<?> getFeedRequest(int method,
                                        Response.Listener<List<FeedItem>> responseListener,
                                        Response.ErrorListener errorListener) {


        // YOUTUBE and NORMAL both fall through to RssFeed's request; only YOUTUBE_JSON takes the
        // custom path.
        if (getFileType() == FileType.YOUTUBE_JSON) {
            return new YouTubeJsonRequest(_feed, method, new ListenerWrapper(responseListener), errorListener)
                    .setRetryPolicy(new QuavaRenRetryPolicy());

        } else {
            return super.getFeedRequest(method, responseListener, errorListener);
        }
    }

    // Caches the loaded list before passing it on
    private class ListenerWrapper implements Response.Listener<List<FeedItem>> {

        final private Response.Listener<List<FeedItem>> _listener;

        public ListenerWrapper(Response.Listener<List<FeedItem>> listener) {
            this._listener = listener;
        }

        @Override
        public void onResponse(List<FeedItem> response) {
            // The list is stored under _id before the wrapped listener runs, so it is already
            // cached when that listener is called.
            putCachedList(_id, response);
            _listener.onResponse(response);
        }
    }

    public FileType getFileType() {
        // Resolved once and cached; for example, video_options {"file_type": 2} gives
        // YOUTUBE_JSON, while a value of 3 or a missing video_options object gives NORMAL.
        if (_fileType == null) {
            // video_options.file_type: 1 = YouTube, 2 = YouTube JSON, anything else = normal
            JsonObject videoOptions = this.getSettingObject("video_options");
            if (videoOptions != null) {
                // file_type is read from the nested video_options object, not from the feature's
                // top-level settings.
                int fileType = getSettingInt("file_type", videoOptions);
                switch (fileType) {
                    case 1:
                        _fileType = FileType.YOUTUBE;
                        break;
                    case 2:
                        _fileType = FileType.YOUTUBE_JSON;
                        break;
                    default:
                        _fileType = FileType.NORMAL;
                }
            } else {
                _fileType = FileType.NORMAL;
            }
        }
        return _fileType;
    }
}
