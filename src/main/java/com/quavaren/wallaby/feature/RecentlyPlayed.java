/*
 * A recently-played feature. Its constructor reads display and behaviour options from the settings
 * JSON once, and getters later return those cached values. Selecting it pushes a
 * RecentlyPlayedFragment through the support object unless the detail display type is EXTERNAL, in
 * which case it only logs an error. Two factory methods build other fragment variants, one for a
 * container and one for the player.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.RecentlyPlayedFragment;

import java.util.List;

@SuppressLint("ParcelCreator")
public class RecentlyPlayed extends Feature {

    private boolean _hasImage;
    private boolean _hasShare;
    private boolean _hasFavorite;
    private boolean _hasBuy;
    private boolean _hasInfo;
    private boolean _hasName;
    private int _streamId;
    private int _limit;

    private String _tritonMount;
    private boolean _useTriton;

    private String _alternateShareLink;
    private String _show;
    private boolean _keepAds;
    private int _adsExpire;

    private boolean _roundedStyle;

    public RecentlyPlayed(
            int id,
            String name,
            DisplayType displayType,
            String imageLink,
            List<String> categories,
            String instructions,
            int minimumRequiredLevel,
            DetailDisplayType detailDisplayType,
            int sortOrder,
            JsonObject settings
    ) {
        super(id, name, FeatureType.RECENTLY_PLAYED, displayType, imageLink, categories,
                instructions, minimumRequiredLevel, detailDisplayType, sortOrder, settings);

        // Each option is read once here and never re-read, so the getters reflect the settings as
        // they were at construction.
        _hasImage = getSettingBoolean("image");
        _hasShare = getSettingBoolean("share");
        _hasFavorite = getSettingBoolean("favorite");
        // Buy is hard-coded off whatever the settings say, so hasBuy() always returns false.
        _hasBuy = false;
        _hasInfo = getSettingBoolean("tune_genie");
        // This is the only boolean read here that passes an explicit true argument to
        // getSettingBoolean.
        _hasName = getSettingBoolean("include_name", true);
        _streamId = getSettingInt("stream_id");
        _limit = getSettingInt("limit");

        _alternateShareLink = getSettingString("share_link");
        // show_type picks among "songs", "ads" and "both". A missing value becomes "songs", while
        // any other string makes showSongs, showAds and showBoth all return false.
        _show = getSettingString("show_type");
        if (_show == null) {
            _show = "songs";
        }

        _keepAds = getSettingBoolean("keep_ad_around");
        _adsExpire = getSettingInt("ads_expire");

        _roundedStyle = getSettingBoolean("rounded_style");

        _tritonMount = getSettingString("triton_mount");
        // Triton is used only when the mount is non-null and non-empty and the triton flag is set.
        // For example, triton true with an empty mount gives false.
        _useTriton = _tritonMount != null
                && !_tritonMount.isEmpty()
                && getSettingBoolean("triton");
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface support) {
        // Every type other than EXTERNAL opens the fragment with reload disabled. EXTERNAL has no
        // handling, so it only logs.
        if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
            support.showFeatureFragment(this, RecentlyPlayedFragment.newInstance(this, false));
        } else {
            Log.e(RecentlyPlayed.class.getSimpleName(), "Recently Played Feature cannot be used "
                    + "with external detail display type.");
        }
    }

    @Override
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface support, boolean enableReload) {
        // Unlike onSelected, the caller chooses whether reload is enabled, and no EXTERNAL check
        // is made.
        return RecentlyPlayedFragment.newInstance(this, enableReload);
    }

    public Fragment fragmentForPlayer() {
        return RecentlyPlayedFragment.newPlayerInstance(this);
    }

    public boolean hasImage() {
        return _hasImage;
    }

    public boolean hasShare() {
        return _hasShare;
    }

    public boolean hasFavorite() {
        return _hasFavorite;
    }

    public boolean hasInfo() {
        return _hasInfo;
    }

    public boolean hasBuy() {
        return _hasBuy;
    }

    public boolean hasName() {
        return _hasName;
    }

    public int getStreamId() {
        return _streamId;
    }

    public int getLimit() {
        return _limit;
    }

    public String getAlternateShareLink() {
        return _alternateShareLink;
    }

    /**
     * The constant goes on the left so the comparison cannot throw, although the constructor never
     * leaves _show null.
     */
    public boolean showSongs() {
        return "songs".equals(_show);
    }

    public boolean showAds() {
        return "ads".equals(_show);
    }

    public boolean showBoth() {
        return "both".equals(_show);
    }

    public boolean isAdKept() {
        return _keepAds;
    }

    public int getAdExpiration() {
        return _adsExpire;
    }

    public boolean isRoundedStyle() {
        return _roundedStyle;
    }

    public boolean useTriton() {
        return _useTriton;
    }

    public String getTritonMount() {
        return _tritonMount;
    }
}
