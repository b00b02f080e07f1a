/*
 * Holds the display options of a SoundCloud feature, parsed from the settings JSON in the
 * constructor and exposed through getters for SoundCloudFragment. A fragment is built on two
 * paths: on selection, where it is shown through the feature support, and when the feature is
 * placed in a container. Selection with the EXTERNAL detail display type logs an error and shows
 * nothing. The nested PlayerType enum turns the stored "player_type" integer into a player
 * position.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.SoundCloudFragment;
import com.talvetix.util.EnumConverter;
import com.talvetix.util.ReverseEnumMap;

import java.util.List;

@SuppressLint("ParcelCreator")
public class SoundCloud extends Feature {

    /**
     * Default passed to getSettingColor for "logo_color"; Color.rgb sets full alpha, giving the
     * packed value 0xFFFF3A00.
     */
    private static final int SOUNDCLOUD_ORANGE = Color.rgb(255, 58, 0);

    private String _permalink;
    private String _clientId;
    private String _clientSecret;
    private DetailDisplayType _contentDisplayType;
    private int _limit;
    private int _logoColor;
    private PlayerType _playerType;
    private boolean _hasSetInfo;
    private boolean _hasDate;
    private boolean _hasShare;

    public SoundCloud(int id, String name, DisplayType displayType, String title, List<String> tags, String subtitle, int sortOrder, DetailDisplayType detailDisplayType, int parentId, JsonObject settings) {
        super(id, name, Feature.FeatureType.SOUNDCLOUD, displayType, title, tags, subtitle, sortOrder, detailDisplayType, parentId, settings);

        _permalink = getSettingString("permalink");
        _clientId = getSettingString("client_id");
        _clientSecret = getSettingString("client_secret");
        // This is a second display type, separate from the inherited _detailDisplayType that
        // onSelected checks; it is converted from its stored integer by
        // DetailDisplayType.getForValue.
        _contentDisplayType = DetailDisplayType.getForValue(getSettingInt("content_display_type"));
        _limit = getSettingInt("limit");
        _logoColor = getSettingColor("logo_color", SOUNDCLOUD_ORANGE);
        // The stored code picks the enum constant by value, for example 2 gives TOP and 1 gives
        // BOTTOM.
        _playerType = PlayerType.getForValue(getSettingInt("player_type"));
        _hasSetInfo = getSettingBoolean("show_setinfo");
        _hasDate = getSettingBoolean("display_date");
        _hasShare = getSettingBoolean("share");
    }

    @Override
    public void onSelected(@NonNull Context context, @NonNull FeatureSupportInterface featureSupport) {
        // Only in-app display is supported; the EXTERNAL branch logs instead of opening anything,
        // so selection then has no visible effect.
        if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
            // Selection always passes false for the empty-container flag, while
            // fragmentForContainer forwards the caller's flag unchanged.
            SoundCloudFragment fragment = SoundCloudFragment.newInstance(this, false);
            featureSupport.showFeatureFragment(this, fragment);
        } else {
            Log.e(SoundCloud.class.getSimpleName(), "SoundCloud Feature cannot be used with external detail display type.");
        }
    }

    @Override
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface featureSupport, boolean emptyContainer) {
        return SoundCloudFragment.newInstance(this, emptyContainer);
    }

    public String getPermalink() {
        return _permalink;
    }

    public String getClientId() {
        return _clientId;
    }

    public String getClientSecret() {
        return _clientSecret;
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

    public PlayerType getPlayerType() {
        return _playerType;
    }

    public boolean hasSetInfo() {
        return _hasSetInfo;
    }

    public boolean hasDate() {
        return _hasDate;
    }

    public boolean hasShare() {
        return _hasShare;
    }

    /**
     * Each constant carries the integer code used in the settings; convert exposes it and
     * getForValue maps a code back to a constant.
     */
    public enum PlayerType implements EnumConverter<PlayerType, Integer> {

        ERROR(0),
        BOTTOM(1),
        TOP(2);

        /**
         * Built from the enum class, so lookups follow the codes given to the constants, such as 0
         * for ERROR.
         */
        private static ReverseEnumMap<PlayerType, Integer> REVERSEMAP =
                new ReverseEnumMap<>(PlayerType.class);

        public static PlayerType getForValue(int value) {
            return REVERSEMAP.get(value);
        }

        private final int _value;

        PlayerType(int value) {
            _value = value;
        }

        /**
         * Returns the boxed stored code, the inverse of getForValue for the three defined
         * constants.
         */
        @Override
        public Integer convert() {
            return _value;
        }
    }
}
