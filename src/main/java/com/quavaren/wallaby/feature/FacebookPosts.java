/*
 * Defines a feature that shows posts from a configured list of Facebook handles. The constructor
 * reads each setting once into fields. Selecting the feature opens a post list fragment through
 * the host's support interface, and the getters expose the parsed values.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.FacebookPostListFragment;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ParcelCreator")
public class FacebookPosts extends Feature {

    /**
     * Passed to getSettingColor as the fallback when reading the logo color.
     */
    private static final int FACEBOOK_BLUE = Color.rgb(59, 89, 152);

    private ArrayList<String> _handles;
    private DetailDisplayType _contentDisplayType;
    private int _limit;
    private int _logoColor;
    private int _linkColor;
    private boolean _hasPosting;

    public FacebookPosts(int id, String name, DisplayType displayType, String subtitle, List<String> searchTags, String titleText, int iconId, DetailDisplayType detailDisplayType, int detailOrder, JsonObject settings) {
        super(id, name, FeatureType.FACEBOOK_POSTS, displayType, subtitle, searchTags, titleText, iconId, detailDisplayType, detailOrder, settings);

        // The handles setting is a comma-separated list and each piece is trimmed, so "x, y"
        // yields "x" and "y"; an inner blank piece such as in "x,,y" stays as an empty string.
        String[] handleStrings = getSettingString("handles").split(",");
        _handles = new ArrayList<>(handleStrings.length);
        for (String handle : handleStrings)
            _handles.add(handle.trim());
        _contentDisplayType = DetailDisplayType.getForValue(getSettingInt("content_display_type"));
        _limit = getSettingInt("limit");
        _logoColor = getSettingColor("logo_color", FACEBOOK_BLUE);
        // The fallback is the feature's foreground color, resolved through FeatureColors with
        // black as its default.
        _linkColor = getSettingColor("links_color", FeatureColors.getColorOrDefault(getColors().getForeground(), Color.BLACK));
        _hasPosting = getSettingBoolean("allow_posting");
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface featureSupportInterface) {
        // The EXTERNAL detail display type is refused with a logged error and nothing is shown;
        // every other type opens the post list with inline set to false.
        if (_detailDisplayType == DetailDisplayType.EXTERNAL)
            Log.e(FacebookPosts.class.getSimpleName(), "Facebook Posts Feature cannot be used with external detail display type.");
        else
            featureSupportInterface.showFeatureFragment(this, FacebookPostListFragment.newInstance(this, false));
    }

    @Override
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface featureSupportInterface, boolean inline) {
        // Unlike onSelected, this builds the list for any detail display type and passes the
        // caller's inline flag through.
        return FacebookPostListFragment.newInstance(this, inline);
    }

    /**
     * Returns the internal list itself, so changes a caller makes to it are seen by this feature.
     */
    public ArrayList<String> getHandles() {
        return _handles;
    }

    public DetailDisplayType getContentDisplayType() {
        return _contentDisplayType;
    }

    public int getLimit() {
        return _limit;
    }

    public int getLogoColor() {
        return _logoColor;
    }

    public boolean hasPosting() {
        return _hasPosting;
    }
}
