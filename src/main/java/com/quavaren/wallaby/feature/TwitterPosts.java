/*
 * Reads the Twitter-post settings once in the constructor and keeps them in fields that
 * TwitterPostListFragment reads back through the getters. The settings are a comma-separated
 * handle list, the content display type, a post limit, bird and link colors, and flags for posting
 * and replies. That fragment is built either when the feature is selected or when a container asks
 * for a fragment. Selection with the external detail display type is refused and only logged.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.TwitterPostListFragment;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ParcelCreator")
public class TwitterPosts extends Feature {

    /**
     * Used as the fallback passed to getSettingColor when reading "bird_color".
     */
    private static final int TWITTER_BLUE = Color.rgb(0x55, 0xAC, 0xEE);
    private ArrayList<String> _handles;
    private DetailDisplayType _contentDisplayType;
    private int _limit;
    private int _birdColor;
    private int _linkColor;
    private boolean _hasPosting;
    private boolean _showReplies;

    public TwitterPosts(int id, String name, DisplayType displayType, String logo, List<String> iconUrls,
                        String url, int requestCode, DetailDisplayType detailDisplayType, int sortOrder, JsonObject settings) {
        super(id, name, FeatureType.TWITTER_POSTS, displayType, logo, iconUrls, url, requestCode,
                detailDisplayType, sortOrder, settings);

        String handles = getSettingString("handles");
        // Each piece is trimmed, so "a, b ,c" gives [a, b, c]; an empty setting gives a
        // one-element list holding an empty handle, because String.split on "" returns [""].
        String[] handlesSplit = handles.split(",");
        _handles = new ArrayList<>(handlesSplit.length);
        for (String handle : handlesSplit) {
            _handles.add(handle.trim());
        }

        _contentDisplayType = DetailDisplayType.getForValue(getSettingInt("content_display_type"));
        _limit = getSettingInt("limit");
        _birdColor = getSettingColor("bird_color", TWITTER_BLUE);
        // The foreground color from getColors() is passed through FeatureColors.getColorOrDefault
        // with black as that call's default, and the result becomes the fallback for
        // "links_color".
        _linkColor = getSettingColor("links_color", FeatureColors.getColorOrDefault(getColors().getForeground(), Color.BLACK));
        _hasPosting = getSettingBoolean("allow_posting");
        _showReplies = getSettingBoolean("include_replies");
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface featureSupport) {
        // An external display type has nothing in-app to open, so no fragment is shown and only an
        // error is logged.
        if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
            Fragment f = TwitterPostListFragment.newIntance(this, false);
            featureSupport.showFeatureFragment(this, f);
        } else {
            String cls = TwitterPosts.class.getSimpleName();
            String msg = "Twitter Posts Feature cannot be used with external detail display type.";
            Log.e(cls, msg);
        }
    }

    @Override
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface featureSupport,
                                         boolean hasContentP1) {
        // Passes the container's hasContentP1 through, whereas onSelected always passes false.
        return TwitterPostListFragment.newIntance(this, hasContentP1);
    }

    public ArrayList<String> getHandles() {
        return _handles;
    }

    public DetailDisplayType getContentDisplayType() {
        return _contentDisplayType;
    }

    public int getLimit() {
        return _limit;
    }

    public int getBirdColor() {
        return _birdColor;
    }

    public int getLinkColor() {
        return _linkColor;
    }

    public boolean hasPosting() {
        return _hasPosting;
    }

    public boolean showReplies() {
        return _showReplies;
    }
}
