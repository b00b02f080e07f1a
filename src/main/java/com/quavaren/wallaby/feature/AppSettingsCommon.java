/*
 * Builds the ordered list of user-facing settings an app settings feature shows, and carries the
 * local broadcast protocol that announces a setting change. The constructor adds entries based on
 * boolean JSON settings. getSettingsList adds the push and analytics entries once, using the
 * feature support passed to it, so the list is only complete after that first call. A change
 * travels as a local broadcast with the SETTING_CHANGE action, a MIME type of
 * vnd.quavaren.wbsetting/ followed by the lower-case setting name, and a wbsetting: data URI
 * holding the value. The register methods build filters that match these broadcasts, and the get
 * methods read a received intent back.
 */
package com.quavaren.wallaby.feature;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.AppSettingsFragment;
import com.quavaren.wallaby.R;
import com.quavaren.wallaby.api.ApiType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class AppSettingsCommon extends Feature {
    private static final String TAG = AppSettings.class.getSimpleName();

    // Our intent action
    private static final String ACTION_SETTING_CHANGE = "com.quavaren.wallaby.SETTING_CHANGE";
    /**
     * Set once getSettingsList has inserted the push and analytics entries, so later calls do not
     * add them again.
     */
    private boolean _addedStaticSettings = false;

    private final boolean _hasCredits, _hasVersion;

    /**
     * Each constant carries the string resources for its label and description, whether it is a
     * simple on/off toggle, and whether it shows a status. The two subscription constants share
     * both strings and differ only in hasStatus.
     */
    public enum SettingType {
        PUSH_NOTIFICATIONS(R.string.feature_app_settings_name_push_notifications, R.string.feature_app_settings_description_push_notifications, true, false),
        PUSH_SUBSCRIPTIONS(R.string.feature_app_settings_name_push_subscriptions, R.string.feature_app_settings_description_push_subscriptions, false, false),
        PUSH_SUBSCRIPTIONS_WITH_STATUS(R.string.feature_app_settings_name_push_subscriptions, R.string.feature_app_settings_description_push_subscriptions, false, true),
        WEATHER(R.string.feature_app_settings_name_weather, R.string.feature_app_settings_description_weather, true, false),
        WEATHER_UNIT(R.string.feature_app_settings_name_weather_unit, R.string.feature_app_settings_description_weather_unit, false, false),
        AUTOSTART(R.string.feature_app_settings_name_autostart, R.string.feature_app_settings_description_autostart, true, false),
        REMEMBER_LAST_STREAM(R.string.feature_app_settings_name_remember_last_stream, R.string.feature_app_settings_description_remember_last_stream, true, false),
        AUTOPLAY_AUDIO(R.string.feature_app_settings_name_autoplay_audio, R.string.feature_app_settings_description_autoplay_audio, true, false),
        AUTOPLAY_VIDEO(R.string.feature_app_settings_name_autoplay_video, R.string.feature_app_settings_description_autoplay_video, true, false),
        PLAYBACK_QUALITY(R.string.feature_app_settings_name_playback_quality, R.string.feature_app_settings_description_playback_quality, false, false),
        GOOGLE_PRIVACY(R.string.feature_app_settings_name_google_privacy, R.string.feature_app_settings_description_google_privacy, true, false);

        private final int _nameId, _descriptionId;
        private final boolean _isOnOff, _hasStatus;

        SettingType(int nameId, int descriptionId, boolean isOnOff, boolean hasStatus) {
            _nameId = nameId;
            _descriptionId = descriptionId;
            _isOnOff = isOnOff;
            _hasStatus = hasStatus;
        }

        public int getNameId() {
            return _nameId;
        }

        public int getDescriptionId() {
            return _descriptionId;
        }

        public boolean isOnOff() {
            return _isOnOff;
        }

        public boolean hasStatus() {
            return _hasStatus;
        }
    }

    /**
     * Mutable, and returned directly by getSettingsList, so callers see the same list that the
     * constructor and that method fill.
     */
    private final List<SettingType> _allSettings;

    public AppSettingsCommon(int id, String defaultName, DisplayType displayType, String title, List<String> categories, String sub,
                       int loadOrder, DetailDisplayType detailDisplayType, int detailLoadOrder, JsonObject settings) {
        super(id, defaultName, FeatureType.APP_SETTINGS, displayType, title, categories, sub, loadOrder, detailDisplayType, detailLoadOrder, settings);
        _hasCredits = getSettingBoolean("quavaren_credits");
        _hasVersion = getSettingBoolean("versioning");
        // The number of setting entries is used only as a capacity hint; the list grows as needed.
        _allSettings = new ArrayList<>(_settings.entrySet().size());

        // The order of the checks below fixes the display order: weather, weather unit, autostart,
        // remember last stream, audio autoplay, video autoplay, playback quality.
        if (getSettingBoolean("weather")) {
            _allSettings.add(SettingType.WEATHER);
            // Only add this one if the other is on
            if (getSettingBoolean("weather_unit")) {
                _allSettings.add(SettingType.WEATHER_UNIT);
            }
        }
        if (getSettingBoolean("autostart"))
            _allSettings.add(SettingType.AUTOSTART);
        if (getSettingBoolean("remember_last"))
            _allSettings.add(SettingType.REMEMBER_LAST_STREAM);
        if (getSettingBoolean("autoplay_audio"))
            _allSettings.add(SettingType.AUTOPLAY_AUDIO);
        if (getSettingBoolean("autoplay_video"))
            _allSettings.add(SettingType.AUTOPLAY_VIDEO);
        if (getSettingBoolean("playback_quality"))
            _allSettings.add(SettingType.PLAYBACK_QUALITY);
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface featureSupport) {
        // With an external detail display nothing is shown and an error is only logged.
        // fragmentForContainer does not make this check.
        if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
            featureSupport.showFeatureFragment(this, AppSettingsFragment.newInstance(getAppSettings()));
        } else {
            Log.e(AppSettings.class.getSimpleName(), "App Settings Feature cannot be used with external detail display type.");
        }
    }

    @Override
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface featureSupport,
                                         boolean isTabChange) {
        return AppSettingsFragment.newInstance(getAppSettings());
    }

    public boolean hasCredits() {
        return _hasCredits;
    }

    public boolean hasVersion() {
        return _hasVersion;
    }

    /**
     * On the first call, push notifications go to index 0 and, when subscriptions exist, a
     * subscription entry goes to index 1, ahead of the constructor's entries. Google privacy goes
     * at the end. For example, with weather and autostart on, push messaging with subscriptions,
     * and analytics present, the result is push notifications, subscriptions, weather, autostart,
     * Google privacy. Later calls return the list unchanged, even when given a different feature
     * support.
     */
    public List<SettingType> getSettingsList(FeatureSupportInterface featureSupport) {
        if (!_addedStaticSettings) {
            if (featureSupport.hasPushMessaging()) {
                // Add these in first
                _allSettings.add(0, SettingType.PUSH_NOTIFICATIONS);
                if (hasSubscriptions(featureSupport)) {
                    // Which variant is added depends on hasSubscriptionStatus, which defaults to
                    // false.
                    _allSettings.add(1, hasSubscriptionStatus() ? SettingType.PUSH_SUBSCRIPTIONS_WITH_STATUS : SettingType.PUSH_SUBSCRIPTIONS);
                }
            }
            if (featureSupport.getApiOfType(ApiType.GOOGLE_ANALYTICS) != null) {
                _allSettings.add(SettingType.GOOGLE_PRIVACY);
            }
            _addedStaticSettings = true;
        }
        return _allSettings;
    }

    public static void broadcastSettingChange(Context context, SettingType type, boolean setting) {
        // Booleans are sent as the strings on and off. The boolean readers turn them back by
        // comparing the value with on.
        broadcastSettingChange(context, type, setting ? "on" : "off");
    }

    public static void broadcastSettingChange(Context context, SettingType type, String setting) {
        // For example, WEATHER set to on gives the type vnd.quavaren.wbsetting/weather and the
        // data wbsetting:on. Lower-casing with Locale.US keeps the type identical on every device
        // locale, which matches the readers, who upper-case with Locale.US.
        Intent intent = new Intent(ACTION_SETTING_CHANGE);
        intent.setDataAndType(Uri.parse("wbsetting:" + setting), "vnd.quavaren.wbsetting/" + type
                .name().toLowerCase(Locale.US));
        Log.d(TAG, "broadcastSettingChange: " + intent.getAction() + " " + intent.getType()
                + " " + intent.getDataString());
        // The broadcast reaches only receivers registered through LocalBroadcastManager in this
        // process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Returns the value only when the intent has the setting action and exactly this setting's
     * type; otherwise it returns null. The value is the part of the data URI after the scheme, for
     * example on from wbsetting:on.
     */
    public static String getBroadcastValueForSetting(SettingType type, Intent intent) {
        if (ACTION_SETTING_CHANGE.equals(intent.getAction()) && ("vnd.quavaren.wbsetting/" +
                type.name().toLowerCase(Locale.US)).equals(intent.getType())) {
            Uri data = intent.getData();
            if (data != null) {
                return data.getSchemeSpecificPart();
            }
        }
        return null;
    }

    public static Boolean getBooleanBroadcastValueForSetting(SettingType type, Intent intent) {
        String setting = getBroadcastValueForSetting(type, intent);
        if (setting != null) {
            // Null means the intent was not about this setting. Any value other than on reads as
            // false.
            return "on".equals(setting);
        }
        return null;
    }

    public static SettingType getSettingTypeFromBroadcast(Intent intent) {
        if (ACTION_SETTING_CHANGE.equals(intent.getAction())) {
            String typeName = intent.getType();
            if (typeName != null) {
                try {
                    // substring(23) drops the 23-character prefix vnd.quavaren.wbsetting/, and the
                    // remainder is upper-cased to match a constant name, so autoplay_audio becomes
                    // AUTOPLAY_AUDIO. A name that matches no constant is logged, and the method
                    // returns null.
                    return SettingType.valueOf(typeName.substring(23).toUpperCase(Locale.US));
                } catch (IllegalArgumentException e) {
                    Log.e(AppSettings.class.getSimpleName(), "Got bad MIME type: " + typeName, e);
                }
            }
        }
        return null;
    }

    /**
     * Unlike getBroadcastValueForSetting, this does not check the type, so it returns the value of
     * any setting change.
     */
    public static String getStringValueFromBroadcast(Intent intent) {
        if (ACTION_SETTING_CHANGE.equals(intent.getAction())) {
            Uri data = intent.getData();
            if (data != null) {
                return data.getSchemeSpecificPart();
            }
        }
        return null;
    }

    public static Boolean getBooleanValueFromBroadcast(Intent intent) {
        String setting = getStringValueFromBroadcast(intent);
        if (setting != null) {
            return "on".equals(setting);
        }
        return null;
    }

    public static void registerSettingChangeReceiverForSetting(Context context, SettingType type,
                                                               BroadcastReceiver receiver) {
        // Nullable for type means any type
        try {
            IntentFilter filter = new IntentFilter(ACTION_SETTING_CHANGE, "vnd.quavaren.wbsetting/" +
                    (type == null ? "*" : type.name().toLowerCase(Locale.US)));
            // The broadcast intents carry a wbsetting: data URI, and Android matches an intent
            // with such data only against a filter that lists that scheme. Without this line, no
            // setting broadcast would reach the receiver.
            filter.addDataScheme("wbsetting");
            Log.d(TAG, "registerSettingChangeReceiver: " + filter.getAction(0) + " " + filter.getDataType(0)
                    + " " + filter.getDataScheme(0));
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            Log.e(TAG, "Bad MIME Type: vnd.quavaren.wbsetting/" + (type != null ? type.name()
                    .toLowerCase(Locale.US) : "*"), e);
        }
    }

    /**
     * Registers one receiver for several settings by adding one data type per setting to a single
     * filter. A null array means every setting.
     */
    public static void registerSettingChangeReceiverForSettings(Context context,
                                                                BroadcastReceiver receiver, SettingType... types) {
        try {
            IntentFilter filter = new IntentFilter(ACTION_SETTING_CHANGE);
            Log.d(TAG, "registerSettingChangeReceiver action: " + ACTION_SETTING_CHANGE);
            if (types == null) {
                // Any type
                filter.addDataType("vnd.quavaren.wbsetting/*");
                Log.d(TAG, "registerSettingChangeReceiver dataType: vnd.quavaren.wbsetting/*");
            } else {
                for (SettingType type : types) {
                    filter.addDataType("vnd.quavaren.wbsetting/" + type.name()
                            .toLowerCase(Locale.US));
                    Log.d(TAG, "registerSettingChangeReceiver dataType: vnd.quavaren.wbsetting/" + type.name()
                            .toLowerCase(Locale.US));
                }
            }
            // Needed for the same reason as in the single-setting method: the intents carry
            // wbsetting: data URIs, and the filter must list the scheme for them to match.
            filter.addDataScheme("wbsetting");
            Log.d(TAG, "registerSettingChangeReceiver dataScheme: wbsetting");
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            Log.e(TAG, "Bad MIME Type while registering change receiver: " + e.getMessage(), e);
        }
    }

    /**
     * Supplies the concrete object that is passed to AppSettingsFragment.
     */
    protected abstract AppSettings getAppSettings();

    /**
     * Decides whether getSettingsList adds a subscription entry right after push notifications.
     */
    protected abstract boolean hasSubscriptions(FeatureSupportInterface featureSupport);

    /**
     * Subclasses override this to get PUSH_SUBSCRIPTIONS_WITH_STATUS instead of
     * PUSH_SUBSCRIPTIONS.
     */
    protected boolean hasSubscriptionStatus() {
        return false;
    }
}
