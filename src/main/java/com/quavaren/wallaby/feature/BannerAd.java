/*
 * Describes a banner-ad feature whose provider and provider-specific options come from its
 * settings. Field initializers read the provider, the nested "provider_settings" object, the
 * refresh rate and the height. The getters then branch on the provider: an ad unit for GOOGLE and
 * OPEN_X, targeting pairs for GOOGLE only, and a templated link for LIVE_247. Selection and
 * container placement both show the same banner fragment.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.BannerAdFragment;
import com.talvetix.util.EnumConverter;
import com.talvetix.util.ReverseEnumMap;

import java.util.List;
import java.util.Map;

@SuppressLint("ParcelCreator")
public class BannerAd extends Feature {

    @SuppressWarnings("unused")
    public enum AdProvider implements EnumConverter<AdProvider, Integer> {
        GOOGLE(1),
        OPEN_X(2),
        LIVE_247(3);

        private static final ReverseEnumMap<AdProvider, Integer> REVERSEMAP = new ReverseEnumMap<>(AdProvider.class);
        public static AdProvider getForValue(int value) { return REVERSEMAP.get(value); }

        private final int _value;
        AdProvider(int value) { _value = value; }
        public Integer convert() { return _value; }
    }

    /**
     * Public, non-final size strings in "width, height" form.
     */
    public static String AD_SIZE_300_250 = "300, 250";
    public static String AD_SIZE_320_320 = "320, 320";

    /**
     * A detail display type for the ad's content, read from settings and kept apart from the
     * feature's own detail display type passed to the constructor.
     */
    private final DetailDisplayType _contentDisplayType = DetailDisplayType.getForValue(getSettingInt("content_display_type"));
    private final AdProvider _adProvider = AdProvider.getForValue(getSettingInt("provider"));
    private final JsonObject _providerSettings = getSettingObject("provider_settings");
    private final int _refreshRate = getSettingInt("refresh_rate");
    private final int _height = getSettingInt("height");

    public BannerAd(int id, String name, DisplayType displayType, String imageUrl, List<String> parentIds, String contentUrl, int sortIndex, DetailDisplayType detailDisplayType, int flags, JsonObject settings) {
        super(id, name, FeatureType.BANNER_AD, displayType, imageUrl, parentIds, contentUrl, sortIndex, detailDisplayType, flags, settings);
    }

    @Override
    public void onSelected(@NonNull Context context, @NonNull FeatureSupportInterface fsi) {
        // External display is not supported; the selection is only logged.
        if (_detailDisplayType != DetailDisplayType.EXTERNAL)
            fsi.showFeatureFragment(this, BannerAdFragment.newInstance(this));
        else
            Log.e(BannerAd.class.getSimpleName(), "Banner Ad Feature cannot be used with external detail display type.");
    }

    @Override
    public Fragment fragmentForContainer(@NonNull Context context, @NonNull FeatureSupportInterface fsi, boolean isTwoPane) {
        return BannerAdFragment.newInstance(this);
    }

    public DetailDisplayType getContentDisplayType() {
        return _contentDisplayType;
    }

    public AdProvider getAdProvider() {
        return _adProvider;
    }

    public int getRefreshRate() {
        return _refreshRate;
    }

    /**
     * The setting is scaled by screen density and truncated toward zero: 50 at density 1.5 gives
     * 75, and 45 at 1.33 gives 59. With null metrics the raw setting is returned unscaled.
     */
    public int getHeight(DisplayMetrics metrics) {
        if (metrics == null) {
            return _height;
        } else {
            return (int) (_height * metrics.density);
        }
    }

    /**
     * OPEN_X and GOOGLE both read "ad_unit" from the provider settings; LIVE_247 has none and gets
     * null.
     */
    public String getAdUnit() {
        switch (_adProvider) {
            case OPEN_X:
                return getSettingString("ad_unit", _providerSettings);
            case GOOGLE:
                return getSettingString("ad_unit", _providerSettings);
            default:
                return null;
        }
    }

    /**
     * Only GOOGLE gets the key-value pairs from "targets"; other providers get null.
     */
    public Map<String, String> getTargeting() {
        if (_adProvider == AdProvider.GOOGLE) {
            return getSettingsMap("targets", _providerSettings);
        }
        return null;
    }

    /**
     * Only LIVE_247 builds a link, replacing every occurrence of the three placeholders. For
     * example, "?r=[randomNo]&p=[simpleplatform]" with randomNumber "42" becomes
     * "?r=42&p=Android". The result is null for other providers or when "full_link" is absent.
     */
    public String getLink(String randomNumber, String ipAddress) {
        if (_adProvider != AdProvider.LIVE_247) {
            return null;
        }

        String fullLink = getSettingString("full_link", _providerSettings);
        if (fullLink != null) {
            return fullLink.replace("[randomNo]", randomNumber).replace("[ipaddress]", ipAddress).replace("[simpleplatform]", "Android");
        }
        return null;
    }
}
