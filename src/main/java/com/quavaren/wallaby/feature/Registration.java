/*
 * Configures a registration feature from its settings: a reason text, one legal button with its
 * link, and flags for limiting streams and podcasts. Each limited kind also gets a LimitSettings
 * with a maximum count and three stages of prompt strings. Selecting the feature shows the loyalty
 * fragment from the presenter's RegistrationClient, and fragmentForContainer returns a placeholder
 * fragment; both need a client to be configured. The stream LimitSettings is built before the
 * podcast one, because the podcast settings may reuse the stream prompts.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.registration.RegistrationClient;
import com.quavaren.wallaby.EmptyFeatureFragment;
import com.quavaren.wallaby.api.ApiType;

import java.util.List;

@SuppressLint("ParcelCreator")
public class Registration extends Feature {

    // feature settings:
    private final ApiType _apiType;
    private final String _reasonText;
    private final String _legalButtonText;
    private final String _legalButtonLink;
    private final boolean streamLimited;
    private final boolean podcastLimited;
    private final LimitSettings streamLimitSettings;
    private final LimitSettings podcastLimitSettings;

    public Registration(int id,@NonNull String name,@NonNull DisplayType displayType,@Nullable String url,@Nullable List<String> tags,
                        @Nullable String cta,int showInPlayer,@NonNull DetailDisplayType detailDisplayType,int sortOrder,@Nullable JsonObject settings) {
        super(id, name, FeatureType.REGISTRATION, displayType, url, tags, cta, showInPlayer, detailDisplayType, sortOrder,settings);

        // The numeric api_type setting is mapped to an ApiType through ApiType.getForValue.
        _apiType = ApiType.getForValue(getSettingInt("api_type"));
        _reasonText = getSettingString("reason_text");
        _legalButtonText = getSettingString("legal_name_1");
        _legalButtonLink = getSettingString("legal_url_1");
        streamLimited = getSettingBoolean("limit_stream");
        podcastLimited = getSettingBoolean("limit_podcast");

        // Each limit block is a nested settings object. When the lookup yields null, the matching
        // LimitSettings stays null and its getter returns null.
        JsonObject streamSettings = getSettingsObject("stream_settings", settings);
        // Stream settings get no source to copy from, so they always read their own prompt keys.
        streamLimitSettings = streamSettings == null ? null : new LimitSettings(streamSettings, null);

        JsonObject podcastSettings = getSettingsObject("podcast_settings", settings);
        // This must follow the stream block, because the podcast settings receive the finished
        // stream settings for same_prompts to reuse.
        podcastLimitSettings = podcastSettings == null ? null : new LimitSettings(podcastSettings, streamLimitSettings);
    }

    @Override
    public void onSelected(@NonNull final Context context, @NonNull final FeatureSupportInterface presenter) {
        RegistrationClient registrationClient = presenter.getRegistrationClient();
        // Either condition alone makes it refuse: with no client there is no fragment to show, and
        // EXTERNAL display is not supported, so only an error is logged.
        if (registrationClient == null || _detailDisplayType == DetailDisplayType.EXTERNAL) {
            Log.e(Registration.class.getSimpleName(), "Registration Feature cannot be used with external detail display type or without a configured RegistrationClient.");
        } else {
            presenter.showFeatureFragment(this, registrationClient.getLoyaltyFragment());
        }
    }

    @Override
    public Fragment fragmentForContainer(@NonNull Context context, @NonNull FeatureSupportInterface featureSupport, boolean isNestedView) {
        if (featureSupport.getRegistrationClient() != null) {
            // Only the client is checked here, not the display type. The result is an
            // EmptyFeatureFragment, not the loyalty fragment.
            return EmptyFeatureFragment.newInstance(this);
        }
        Log.e(Registration.class.getSimpleName(), "Registration Feature cannot be used without a configured RegistrationClient.");
        // Callers must handle a null fragment when no RegistrationClient is configured.
        return null;
    }

    public String getReasonText() {
        return _reasonText;
    }

    public String getLegalButtonText() {
        return _legalButtonText;
    }

    public String getLegalButtonLink() {
        return _legalButtonLink;
    }

    public boolean isStreamLimited() {
        return streamLimited;
    }

    public boolean isPodcastLimited() {
        return podcastLimited;
    }

    @Nullable
    public LimitSettings getStreamLimitSettings() {
        return streamLimitSettings;
    }

    @Nullable
    public LimitSettings getPodcastLimitSettings() {
        return podcastLimitSettings;
    }

    /**
     * Prompt configuration for one limited content kind. The first, middle and last groups each
     * hold a message and two button labels, and every value is fixed at construction.
     */
    public static class LimitSettings {
        private final int maxCount;
        private final String firstText;
        private final String firstSignUp;
        private final String firstSkip;
        private final String middleText;
        private final String middleSignUp;
        private final String middleSkip;
        private final String lastText;
        private final String lastSignUp;
        private final String lastNo;

        /**
         * The static lookups read from the passed object, not from the feature's own settings.
         * maxCount always comes from this object, even when the prompts are copied.
         */
        LimitSettings(JsonObject settings, LimitSettings streamSettings) {
            maxCount = getSettingInt("max_count", settings);

            // Prompts are copied only when same_prompts is true and stream settings exist. For
            // example, a podcast block with same_prompts true but no stream block falls through
            // and reads its own keys.
            if (getSettingBoolean("same_prompts", settings) && streamSettings != null) {
                firstText = streamSettings.firstText;
                firstSignUp = streamSettings.firstSignUp;
                firstSkip = streamSettings.firstSkip;
                middleText = streamSettings.middleText;
                middleSignUp = streamSettings.middleSignUp;
                middleSkip = streamSettings.middleSkip;
                lastText = streamSettings.lastText;
                lastSignUp = streamSettings.lastSignUp;
                lastNo = streamSettings.lastNo;
            } else {
                firstText = getSettingString("first_text", settings);
                firstSignUp = getSettingString("first_sign_up", settings);
                firstSkip = getSettingString("first_skip", settings);
                middleText = getSettingString("middle_text", settings);
                middleSignUp = getSettingString("middle_sign_up", settings);
                middleSkip = getSettingString("middle_skip", settings);
                lastText = getSettingString("last_text", settings);
                lastSignUp = getSettingString("last_sign_up", settings);
                lastNo = getSettingString("last_no", settings);
            }
        }

        public int getMaxCount() {
            return maxCount;
        }

        public String getFirstText() {
            return firstText;
        }

        public String getFirstSignUp() {
            return firstSignUp;
        }

        public String getFirstSkip() {
            return firstSkip;
        }

        public String getMiddleText() {
            return middleText;
        }

        public String getMiddleSignUp() {
            return middleSignUp;
        }

        public String getMiddleSkip() {
            return middleSkip;
        }

        public String getLastText() {
            return lastText;
        }

        public String getLastSignUp() {
            return lastSignUp;
        }

        public String getLastNo() {
            return lastNo;
        }
    }
}
