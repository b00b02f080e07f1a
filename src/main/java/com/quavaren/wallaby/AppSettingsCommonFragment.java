/*
 * Shows an app-settings screen as a list whose rows are on/off switches, value rows that open a
 * chooser, or a Celsius/Fahrenheit toggle, and keeps each row in step with stored preferences. The
 * settings feature arrives through the fragment arguments; onAttach loads the labels, and
 * onViewCreated fills a SettingsAdapter with the feature's setting types, then reads the current
 * values into a shared map that getView renders. A user change writes the preference, updates that
 * map and sends a local broadcast. A receiver registered between onStart and onStop applies
 * changes broadcast elsewhere and skips the echo of the fragment's own last change. Subclasses
 * supply push-subscription behaviour through the abstract hooks.
 */
package com.quavaren.wallaby;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.quavaren.wallaby.api.GoogleAnalytics;
import com.quavaren.wallaby.databinding.FragmentAppSettingsBinding;
import com.quavaren.wallaby.feature.AppSettings;
import com.quavaren.wallaby.feature.AppSettingsCommon;
import com.quavaren.wallaby.feature.AudioPlayer;
import com.quavaren.wallaby.feature.AudioRssFeed;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.VideoRssFeed;
import com.talvetix.view.ListDialogFragment;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import static com.quavaren.wallaby.feature.AppSettingsCommon.SettingType.PUSH_SUBSCRIPTIONS;
import static com.quavaren.wallaby.feature.AppSettingsCommon.SettingType.PUSH_SUBSCRIPTIONS_WITH_STATUS;
import static com.quavaren.wallaby.feature.FeatureColors.applyToSwitch;
import static com.quavaren.wallaby.feature.FeatureColors.createDividerColor;
import static com.quavaren.wallaby.feature.FeatureColors.createToggleBackground;
import static com.quavaren.wallaby.feature.FeatureColors.createToggleStroke;

/**
 * Base settings fragment that listens to its own switches, list rows, the playback-quality dialog
 * and the weather-unit toggle group. The host context must implement FeatureSupportInterface, and
 * the fragment must be built through newInstance so that its arguments hold the feature.
 */
abstract class AppSettingsCommonFragment extends Fragment implements CompoundButton.OnCheckedChangeListener,
        AdapterView.OnItemClickListener, ListDialogFragment.ListDialogFragmentListener,
        ListDialogFragment.ListDialogFragmentMultiChoiceListener, MaterialButtonToggleGroup.OnButtonCheckedListener {

    /**
     * Puts the feature into the arguments of an already-built subclass instance, under the key
     * that onAttach reads back. onAttach throws if no arguments were set, so instances should come
     * from here.
     */
    static AppSettingsFragment newInstance(AppSettingsFragment f, AppSettings feature) {
        Bundle args = new Bundle(1);
        args.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        f.setArguments(args);
        return f;
    }

    /**
     * Row list. It is created in onViewCreated, so it is null until the view exists, which is why
     * the receiver checks it.
     */
    protected SettingsAdapter _adapter;
    protected SharedPreferences _sharedPreferences;
    /**
     * Long playback-quality labels shown in the dialog. Position 0 is default, 1 is high and 2 is
     * low, matching the index mapping in onListItemSelected.
     */
    private String[] _playbackQualityOptions;
    /**
     * Short playback-quality labels shown as the row value. They are keyed by quality so that a
     * stored or broadcast quality turns straight into display text.
     */
    private HashMap<AudioPlayer.StreamQuality, String> _playbackQualityValues;
    protected FeatureSupportInterface _featureSupport;
    private AppSettings _feature;
    /**
     * Display state per row. On/off settings hold "on" when enabled and are absent when off, value
     * rows hold the text shown on the right, and the weather unit holds one of the two
     * _weatherUnits strings.
     */
    private HashMap<AppSettingsCommon.SettingType, String> _settingValues;
    /**
     * Type of the last change this fragment broadcast, used by the receiver to drop the copy of
     * that broadcast that comes back; it is null when no echo is pending.
     */
    private AppSettingsCommon.SettingType _lastBroadcastType;
    /**
     * Index 0 is the Celsius label and index 1 the Fahrenheit label; the weather-unit code in
     * onButtonChecked, initializeValues and getView relies on this order.
     */
    private String[] _weatherUnits;

    /**
     * Subclass hooks: whether the subscriptions row may be shown, push set-up, and what a tap on
     * that row opens. The result of initializePush decides in initializeValues whether the
     * subscriptions row starts hidden.
     */
    protected abstract boolean canShowPushSubscriptions();
    protected abstract boolean initializePush();
    protected abstract void showPushSubscriptions();
    /**
     * Called for every generic row bound in getView, with null for rows that have no status, so an
     * override can attach or release the status view. The default does nothing.
     */
    protected void connectStatusViewForSettingType(TextView view, AppSettingsCommon.SettingType settingType) { }
    /**
     * When true, the adapter uses the status variant of the subscriptions row; the adapter reads
     * this once, when it is built.
     */
    protected boolean pushHasStatus() { return false; }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast is wrapped so that a host lacking the interface fails with a message naming the
        // required interface, rather than a bare cast error.
        try {
            _featureSupport = (FeatureSupportInterface) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement "
                    + FeatureSupportInterface.class.getSimpleName());
        }
        Bundle args = getArguments();
        if (args == null) {
            throw new IllegalArgumentException("missing arguments");
        }
        // The feature must have been stored by newInstance, because later code dereferences it
        // without null checks.
        _feature = args.getParcelable("com.quavaren.wallaby.FEATURE");
        // Preference file handed to every setting getter and setter in this fragment.
        _sharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        _playbackQualityValues = new HashMap<>(3);
        _playbackQualityValues.put(AudioPlayer.StreamQuality.DEFAULT,
                getString(R.string.playback_quality_default_short));
        _playbackQualityValues.put(AudioPlayer.StreamQuality.HIGH, getString(R.string.playback_quality_high_short));
        _playbackQualityValues.put(AudioPlayer.StreamQuality.LOW, getString(R.string.playback_quality_low_short));
        // Option order must stay default, high, low, because onListItemSelected turns the picked
        // index back into a quality by position.
        _playbackQualityOptions = new String[3];
        _playbackQualityOptions[0] = getString(R.string.playback_quality_default_long);
        _playbackQualityOptions[1] = getString(R.string.playback_quality_high_long);
        _playbackQualityOptions[2] = getString(R.string.playback_quality_low_long);
        _weatherUnits = new String[2];
        _weatherUnits[0] = getString(R.string.feature_app_settings_weather_unit_c);
        _weatherUnits[1] = getString(R.string.feature_app_settings_weather_unit_f);
    }

    private FragmentAppSettingsBinding binding;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentAppSettingsBinding.inflate(inflater, container, false);
        View view = binding.getRoot();
        // The root consumes every touch by returning true, so taps do not fall through to whatever
        // lies beneath the fragment. Calling performClick on release keeps accessibility click
        // handling working.
        view.setOnTouchListener((v, event) -> {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_UP) {
                v.performClick();
            }
            return true;
        });
        FeatureColors colors = _feature.getColors();
        int bg = colors.getTitleBackground();
        view.setBackgroundColor(bg);
        if (_feature.showTitle()) {
            binding.appSettingsTitle.setTextColor(colors.getTitleText());
            binding.appSettingsTitle.setText(_feature.getName());
            // Title text sits at the bottom of its view, aligned to the start edge or centred
            // according to the feature; for example, it is BOTTOM | START when titleAlignStart is
            // true.
            int alignment = Gravity.BOTTOM
                    | (_feature.titleAlignStart() ? Gravity.START : Gravity.CENTER_HORIZONTAL);
            binding.appSettingsTitle.setGravity(alignment);
        } else {
            binding.appSettingsTitle.setVisibility(View.GONE);
        }
        String version = getVersionString();
        // The version line and its divider are dropped when the feature hides versions or no
        // version text could be built, as when getVersionString returns null.
        if (!_feature.hasVersion() || TextUtils.isEmpty(version)) {
            binding.appSettingsVersion.setVisibility(View.GONE);
            binding.appSettingsDivider.setVisibility(View.GONE);
        } else {
            binding.appSettingsVersion.setTextColor(colors.getTitleText());
            binding.appSettingsVersion.setText(version);
        }
        // Without credits, the credit text, logo and divider are all hidden. The divider therefore
        // disappears if either the version or the credits block is hidden.
        if (_feature.hasCredits()) {
            binding.appSettingsCreatedBy.setTextColor(colors.getTitleText());
        } else {
            binding.appSettingsCreatedBy.setVisibility(View.GONE);
            binding.appSettingsLogo.setVisibility(View.GONE);
            binding.appSettingsDivider.setVisibility(View.GONE);
        }
        binding.appSettingsList.setOnItemClickListener(this);

        binding.appSettingsList.setBackgroundColor(colors.getBackground());
        binding.appSettingsDivider.setBackgroundColor(createDividerColor(colors.getTitleText()));
        Resources res = getResources();
        int divColor;
        // List dividers need contrast with the list. When the list and the title share one
        // background colour, a divider colour is derived from the foreground; otherwise the title
        // background itself serves as the divider colour.
        if (Objects.equals(colors.getBackground(), colors.getTitleBackground())) {
            divColor = createDividerColor(colors.getForeground());
        } else {
            divColor = colors.getTitleBackground();
        }
        ColorDrawable divDrawable = new ColorDrawable(divColor);
        binding.appSettingsList.setDivider(divDrawable);
        binding.appSettingsList.setDividerHeight(
                res.getDimensionPixelSize(R.dimen.feature_app_settings_divider_height));

        binding.appSettingsCreatedBy.setOnClickListener(v -> onCreditsClick());
        binding.appSettingsLogo.setOnClickListener(v -> onCreditsClick());

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters here. Push set-up runs first because its result feeds initializeValues.
        // The adapter is filled before initializeValues because that method walks the adapter's
        // items. The adapter is attached last, so getView never runs before _settingValues exists.
        boolean pushInitialized = initializePush();
        _adapter = new SettingsAdapter();
        _adapter.setData(_feature.getSettingsList(_featureSupport));
        initializeValues(pushInitialized);
        binding.appSettingsList.setAdapter(_adapter);
        // Asks for the notification permission on open only when push is both available and
        // switched on.
        if (_featureSupport.hasPushMessaging() && _featureSupport.isPushMessagingEnabled()) {
            checkNotificationPermission();
        }
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // Registered only while the fragment is started and unregistered in onStop, so broadcasts
        // arriving while it is stopped are not applied to the list.
        AppSettingsCommon.registerSettingChangeReceiverForSetting(getContext(), null, _settingChangedReceiver);
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(requireContext());
        localBroadcastManager.unregisterReceiver(_settingChangedReceiver);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the view binding so the destroyed view hierarchy is not held; binding is valid
        // only between onCreateView and onDestroyView.
        binding = null;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only switches bound by getView carry a SettingType tag; any other button is ignored.
        Object tag = buttonView.getTag();
        if (!(tag instanceof AppSettingsCommon.SettingType)) {
            return;
        }
        final AppSettingsCommon.SettingType settingType = (AppSettingsCommon.SettingType) tag;
        // The display map is updated first, so redraws show the new state without waiting for any
        // broadcast.
        if (isChecked) {
            _settingValues.put(settingType, "on");
        } else {
            _settingValues.remove(settingType);
        }
        switch (settingType) {
            case WEATHER:
                WeatherFragment.setWeatherEnabled(_sharedPreferences, isChecked);
                break;
            case AUTOPLAY_AUDIO:
                AudioRssFeed.setAudioAutoPlayEnabled(_sharedPreferences, isChecked);
                break;
            case AUTOPLAY_VIDEO:
                VideoRssFeed.setVideoAutoPlayEnabled(_sharedPreferences, isChecked);
                break;
            case AUTOSTART:
                AudioPlayer.setAutostartAllowed(_sharedPreferences, isChecked);
                break;
            case REMEMBER_LAST_STREAM:
                AudioPlayer.setRememberLastStreamEnabled(_sharedPreferences, isChecked);
                break;
            case GOOGLE_PRIVACY:
                GoogleAnalytics.setGoogleAnalyticsEnabled(getContext(), _sharedPreferences, isChecked);
                break;
            case PUSH_NOTIFICATIONS:
                // Turning push on asks for the notification permission and, if the subclass allows
                // it, reinserts the subscriptions row; turning push off removes that row.
                _featureSupport.setPushMessagingEnabled(isChecked);
                if (isChecked) {
                    checkNotificationPermission();
                    if (canShowPushSubscriptions()) {
                        _adapter.showPushSubscriptions();
                    }
                } else {
                    _adapter.hidePushSubscriptions();
                }
                break;
        }
        // Recorded before broadcasting so that the receiver recognises and skips the copy of this
        // change.
        _lastBroadcastType = settingType;
        AppSettingsCommon.broadcastSettingChange(getContext(), settingType, isChecked);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only the subscriptions and playback-quality rows react to a tap. On/off rows change
        // through their switch and the weather row through its toggle group.
        AppSettingsCommon.SettingType settingType = _adapter.getItem(position);
        assert settingType != null;
        switch (settingType) {
            case PUSH_SUBSCRIPTIONS:
            case PUSH_SUBSCRIPTIONS_WITH_STATUS:
                showPushSubscriptions();
                break;
            case PLAYBACK_QUALITY:
                showPlaybackQualityOptions();
                break;
        }
    }

    @Override
    public void onListItemSelected(ListDialogFragment dialogFragment, int index) {
        // Maps the dialog position back to a quality: 1 is HIGH, 2 is LOW, and 0 or any other
        // index falls back to DEFAULT. For example, picking the third option (index 2) stores LOW
        // and shows the short LOW label.
        final AudioPlayer.StreamQuality quality;
        switch (index) {
            case 1:
                quality = AudioPlayer.StreamQuality.HIGH;
                break;
            case 2:
                quality = AudioPlayer.StreamQuality.LOW;
                break;
            default:
                quality = AudioPlayer.StreamQuality.DEFAULT;
                break;
        }
        AudioPlayer.setStreamQuality(_sharedPreferences, quality);
        _settingValues.put(AppSettingsCommon.SettingType.PLAYBACK_QUALITY,
                _playbackQualityValues.get(quality));
        _adapter.notifyDataSetChanged();
        _lastBroadcastType = AppSettingsCommon.SettingType.PLAYBACK_QUALITY;
        // The quality travels as its enum name so that the receiver can rebuild it with valueOf.
        AppSettingsCommon.broadcastSettingChange(getContext(),
                AppSettingsCommon.SettingType.PLAYBACK_QUALITY, quality.name());
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
        Log.d("AppSettings", "on button checked listener: " +
                (checkedId == R.id.settingsItemToggleCelsius ? "celsius" : "farenheit") + " checked = " + isChecked);
        // The group also reports the button that became unchecked. Only the newly checked button
        // carries the choice, so unchecked events are ignored.
        if (!isChecked) {
            return;
        }
        // The index is 1 when Celsius was checked and 0 for Fahrenheit, and the stored flag is
        // that index as a boolean. The label is picked with index ^ 1: Celsius gives 1 ^ 1 = 0,
        // which is _weatherUnits[0], the Celsius label, and Fahrenheit gives 0 ^ 1 = 1, the
        // Fahrenheit label.
        int weatherUnitIndex = checkedId == R.id.settingsItemToggleCelsius ? 1 : 0;
        WeatherFragment.setWeatherUnitCelcius(_sharedPreferences, weatherUnitIndex != 0);
        _settingValues.put(AppSettingsCommon.SettingType.WEATHER_UNIT, _weatherUnits[weatherUnitIndex ^ 1]);
        _adapter.notifyDataSetChanged();
        _lastBroadcastType = AppSettingsCommon.SettingType.WEATHER_UNIT;
        AppSettingsCommon.broadcastSettingChange(getContext(),
                AppSettingsCommon.SettingType.WEATHER_UNIT, weatherUnitIndex != 0);
    }

    public void onCreditsClick() {
        // Builds a mailto intent with a subject naming the app and a body holding the app version,
        // Android release, device model and build ID. The version falls back to x.x when
        // getVersionString returns null.
        Intent email = new Intent(Intent.ACTION_SENDTO,
                Uri.parse("mailto:" + getString(R.string.feature_app_settings_email)));
        email.putExtra(Intent.EXTRA_SUBJECT,
                getString(R.string.feature_app_settings_email_subject_format, getString(R.string.app_name)));
        String version = getVersionString();
        email.putExtra(Intent.EXTRA_TEXT,
                getString(R.string.feature_app_settings_email_message_format,
                        version == null ? "x.x" : version,
                        Build.VERSION.RELEASE, Build.MODEL, Build.ID));
        // Wrapping the intent in a chooser lets the user pick the mail app each time.
        startActivityForResult(Intent.createChooser(email,
                getString(R.string.feature_send_email_choose)), 7374);
    }

    /**
     * Receives setting-change broadcasts, including the ones this fragment sent itself.
     */
    private final BroadcastReceiver _settingChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Broadcasts whose setting type cannot be read are ignored.
            AppSettingsCommon.SettingType settingType = AppSettingsCommon.getSettingTypeFromBroadcast(intent);
            if (settingType == null) {
                return;
            }
            // Skip the echo of a change this fragment broadcast itself
            if (settingType == _lastBroadcastType) {
                // Clearing the marker means only one echo is skipped; a later broadcast of the
                // same type from elsewhere is applied.
                _lastBroadcastType = null;
                return;
            }
            // Any other type also clears the pending echo marker, so the marker is dropped as soon
            // as a different broadcast arrives first.
            _lastBroadcastType = null;
            Boolean boolValue;
            // Only the types listed below change the display; any other type only clears the
            // marker.
            switch (settingType) {
                case WEATHER:
                case AUTOPLAY_AUDIO:
                case AUTOPLAY_VIDEO:
                case AUTOSTART:
                case REMEMBER_LAST_STREAM:
                case GOOGLE_PRIVACY:
                    boolValue = AppSettingsCommon.getBooleanValueFromBroadcast(intent);
                    // The null checks let a broadcast with no usable value, or one received before
                    // the map and adapter exist, pass without effect.
                    if (_settingValues != null && boolValue != null) {
                        if (boolValue) {
                            _settingValues.put(settingType, "on");
                        } else {
                            _settingValues.remove(settingType);
                        }
                        if (_adapter != null) {
                            _adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case PUSH_NOTIFICATIONS:
                    // Mirrors the local PUSH_NOTIFICATIONS switch. Enabled adds the "on" marker
                    // and may reinsert the subscriptions row; disabled removes both.
                    boolValue = AppSettingsCommon.getBooleanValueFromBroadcast(intent);
                    if (_settingValues != null && boolValue != null) {
                        if (boolValue) {
                            _settingValues.put(settingType, "on");
                            if (_adapter != null && canShowPushSubscriptions()) {
                                _adapter.showPushSubscriptions();
                            }
                        } else {
                            _settingValues.remove(settingType);
                            if (_adapter != null) {
                                _adapter.hidePushSubscriptions();
                            }
                        }
                        if (_adapter != null) {
                            _adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case PLAYBACK_QUALITY:
                    final String quality = AppSettingsCommon.getStringValueFromBroadcast(intent);
                    if (_settingValues != null && _playbackQualityValues != null && quality != null) {
                        try {
                            // An unknown quality name makes valueOf throw; the error is logged and
                            // the row keeps its old value.
                            AudioPlayer.StreamQuality streamQuality = AudioPlayer.StreamQuality.valueOf(quality);
                            _settingValues.put(settingType, _playbackQualityValues.get(streamQuality));
                            if (_adapter != null) {
                                _adapter.notifyDataSetChanged();
                            }
                        } catch (IllegalArgumentException e) {
                            Log.e(AppSettingsFragment.class.getSimpleName(),
                                    "Bad Playback Quality Type: " + quality, e);
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Builds the display map from stored preferences only for the rows the adapter holds, so types
     * not in the list get no entry.
     */
    private void initializeValues(boolean pushInitialized) {
        // Push rows are hidden after the loop rather than inside it. Removing an item while
        // walking by index would shift the later positions and skip one.
        boolean hidePush = false;
        _settingValues = new HashMap<>(_adapter.getCount());
        for (int i = 0; i < _adapter.getCount(); i++) {
            AppSettingsCommon.SettingType settingType = _adapter.getItem(i);
            assert settingType != null;
            switch (settingType) {
                case WEATHER:
                    if (WeatherFragment.isWeatherEnabled(_sharedPreferences)) {
                        _settingValues.put(AppSettingsCommon.SettingType.WEATHER, "on");
                    }
                    break;
                case AUTOPLAY_AUDIO:
                    if (AudioRssFeed.isAudioAutoPlayEnabled(_sharedPreferences)) {
                        _settingValues.put(AppSettingsCommon.SettingType.AUTOPLAY_AUDIO, "on");
                    }
                    break;
                case AUTOPLAY_VIDEO:
                    if (VideoRssFeed.isVideoAutoPlayEnabled(_sharedPreferences)) {
                        _settingValues.put(AppSettingsCommon.SettingType.AUTOPLAY_VIDEO, "on");
                    }
                    break;
                case AUTOSTART:
                    if (AudioPlayer.isAutostartAllowed(_sharedPreferences)) {
                        _settingValues.put(AppSettingsCommon.SettingType.AUTOSTART, "on");
                    }
                    break;
                case REMEMBER_LAST_STREAM:
                    if (AudioPlayer.isRememberLastStreamEnabled(_sharedPreferences)) {
                        _settingValues.put(AppSettingsCommon.SettingType.REMEMBER_LAST_STREAM, "on");
                    }
                    break;
                case GOOGLE_PRIVACY:
                    if (GoogleAnalytics.isGoogleAnalyticsEnabled(_sharedPreferences)) {
                        _settingValues.put(AppSettingsCommon.SettingType.GOOGLE_PRIVACY, "on");
                    }
                    break;
                case PUSH_NOTIFICATIONS:
                    if (_featureSupport.isPushMessagingEnabled()) {
                        _settingValues.put(AppSettingsCommon.SettingType.PUSH_NOTIFICATIONS, "on");
                    } else {
                        hidePush = true;
                    }
                    break;
                case PLAYBACK_QUALITY:
                    _settingValues.put(AppSettingsCommon.SettingType.PLAYBACK_QUALITY,
                            _playbackQualityValues.get(AudioPlayer.getStreamQuality(_sharedPreferences)));
                    break;
                case PUSH_SUBSCRIPTIONS:
                    // The value goes under the status or the plain subscriptions key, according to
                    // pushHasStatus, matching the type the adapter uses.
                    _settingValues.put(
                            pushHasStatus() ? AppSettingsCommon.SettingType.PUSH_SUBSCRIPTIONS_WITH_STATUS :
                                    AppSettingsCommon.SettingType.PUSH_SUBSCRIPTIONS,
                            getString(R.string.feature_app_settings_push_subscriptions_value));
                    break;
                case WEATHER_UNIT:
                    // The expression 1 ^ 1 is 0, so a Celsius preference yields _weatherUnits[0]
                    // and Fahrenheit yields _weatherUnits[1]. The host supplies the default unit
                    // used when none is stored.
                    _settingValues.put(AppSettingsCommon.SettingType.WEATHER_UNIT,
                            _weatherUnits[WeatherFragment.isWeatherUnitCelcius(_sharedPreferences,
                                    _featureSupport.isDefaultWeatherUnitCelcius()) ? 1 ^ 1 : 1]);
                    break;
            }
        }
        // The subscriptions row starts hidden when push is off or when initializePush returned
        // true.
        if (hidePush || pushInitialized) {
            _adapter.hidePushSubscriptions();
        }
    }

    /**
     * Returns null when the fragment has no context or the package cannot be found. Otherwise it
     * formats the app name, versionName, versionCode and the library version string into one line.
     */
    private String getVersionString() {
        String version;
        if (getContext() != null) {
            PackageInfo packageInfo;
            try {
                packageInfo = getContext().getPackageManager()
                        .getPackageInfo(getContext().getPackageName(),
                                PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                packageInfo = null;
            }
            if (packageInfo != null) {
                version = getString(R.string.feature_app_settings_version_format,
                        getString(R.string.app_name), packageInfo.versionName, packageInfo.versionCode,
                        getString(R.string.wallaby_library_version_format,
                                getString(R.string.wallaby_version_code)));
            } else {
                version = null;
            }
        } else {
            version = null;
        }
        return version;
    }

    /**
     * Opens the list dialog of long labels as a child fragment and makes this fragment its
     * listener, so the choice returns through onListItemSelected.
     */
    private void showPlaybackQualityOptions() {
        ListDialogFragment dlg = ListDialogFragment.newInstance(R.string.playback_quality_prompt,
                _playbackQualityOptions, true);
        dlg.setListDialogFragmentListener(this);
        dlg.show(getChildFragmentManager(), "list");
    }

    /**
     * Adapter over setting types that builds its own rows. It can pull the push-subscriptions row
     * out and later put it back at the same position.
     */
    protected class SettingsAdapter extends ArrayAdapter<AppSettingsCommon.SettingType> {

        /**
         * Saved position of the removed subscriptions row. A value of -1 means no row is held
         * back, either because it is in the list or because it was never found.
         */
        private int _pushSubscriptionIndex = -1;
        private final LayoutInflater _inflater;
        /**
         * Fixed at construction, so hide and show always look for the same row variant.
         */
        private final boolean pushSubscriptionsWithStatus;

        public SettingsAdapter() {
            // Resource 0 is passed because getView inflates its own layouts and never uses the
            // ArrayAdapter default layout.
            super(requireContext(), 0);
            _inflater = LayoutInflater.from(getContext());
            pushSubscriptionsWithStatus = pushHasStatus();
        }

        /**
         * Replaces all items; null leaves the list empty.
         */
        public void setData(List<AppSettingsCommon.SettingType> data) {
            clear();
            if (data != null) {
                addAll(data);
            }
        }

        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            AppSettingsCommon.SettingType item = getItem(position);
            final View view;
            // The weather-unit row has its own view type in getItemViewType, so a recycled view
            // reaching this branch is always a weather-unit view.
            if (item == AppSettingsCommon.SettingType.WEATHER_UNIT) {
                final MaterialButtonToggleGroup toggleGroup;
                if (convertView == null) {
                    view = _inflater.inflate(R.layout.settings_weather_unit_item, parent, false);
                    styleWeatherUnitView(view, _feature.getColors());
                    toggleGroup = view.findViewById(R.id.settingsItemToggleGroup);
                    // The toggle listener is added only when the view is inflated; adding it on
                    // every bind would stack duplicate listeners on recycled views.
                    toggleGroup.addOnButtonCheckedListener(AppSettingsCommonFragment.this);
                } else {
                    view = convertView;
                    toggleGroup = view.findViewById(R.id.settingsItemToggleGroup);
                }
                String weatherUnit = _settingValues.get(item);
                // Any stored value other than the Celsius label, including no value, shows
                // Fahrenheit checked.
                toggleGroup.check(_weatherUnits[0].equals(weatherUnit) ? R.id.settingsItemToggleCelsius : R.id.settingsItemToggleFarenheit);
            } else {
                if (convertView != null) {
                    view = convertView;
                } else {
                    view = _inflater.inflate(R.layout.settings_list_item, parent, false);
                }
                // Holder caches the child views and applies the colours once per inflated view.
                final Holder holder = Holder.get(view, _feature, AppSettingsCommonFragment.this);
                if (item == null) {
                    return view;
                }
                holder.name.setText(item.getNameId());
                holder.description.setText(item.getDescriptionId());

                if (item.isOnOff()) {
                    holder.arrow.setVisibility(View.GONE);
                    holder.value.setVisibility(View.GONE);
                    holder.toggle.setVisibility(View.VISIBLE);
                    // The tag is set before setChecked, so a listener call triggered by setChecked
                    // sees this row's type rather than the type of the row the view last showed.
                    holder.toggle.setTag(item);
                    // Switch state comes from key presence alone: any value in the map means on.
                    holder.toggle.setChecked(_settingValues.get(item) != null);
                } else {
                    holder.arrow.setVisibility(View.VISIBLE);
                    holder.value.setVisibility(View.VISIBLE);
                    holder.toggle.setVisibility(View.GONE);
                    holder.value.setText(_settingValues.get(item));
                }

                // Status rows hand their status view to the subclass hook. Other rows pass null,
                // so a recycled view that last showed a status row is released.
                if (item.hasStatus()) {
                    holder.status.setVisibility(View.VISIBLE);
                    connectStatusViewForSettingType(holder.status, item);
                } else {
                    holder.status.setVisibility(View.GONE);
                    connectStatusViewForSettingType(holder.status, null);
                }
            }
            return view;
        }

        /**
         * Removes the subscriptions row once and remembers its index, and a second call while it
         * is hidden does nothing. If the row is absent, the index stays -1 and
         * showPushSubscriptions has nothing to restore. For example, items [WEATHER,
         * PUSH_NOTIFICATIONS, PUSH_SUBSCRIPTIONS, PLAYBACK_QUALITY] store 2 and lose their third
         * item.
         */
        public void hidePushSubscriptions() {
            if (_pushSubscriptionIndex != -1) {
                return;
            }
            _pushSubscriptionIndex = getPosition(pushSubscriptionsWithStatus ?
                    PUSH_SUBSCRIPTIONS_WITH_STATUS : PUSH_SUBSCRIPTIONS);
            if (_pushSubscriptionIndex >= 0) {
                remove(pushSubscriptionsWithStatus ? PUSH_SUBSCRIPTIONS_WITH_STATUS : PUSH_SUBSCRIPTIONS);
            }
        }

        /**
         * Puts the row back at its saved index and clears the index, so repeat calls do nothing.
         * With the example above, it reinserts the row at position 2.
         */
        public void showPushSubscriptions() {
            if (_pushSubscriptionIndex < 0) {
                return;
            }
            insert(pushSubscriptionsWithStatus ?
                    PUSH_SUBSCRIPTIONS_WITH_STATUS : PUSH_SUBSCRIPTIONS, _pushSubscriptionIndex);
            _pushSubscriptionIndex = -1;
        }

        @Override
        public int getItemViewType(int position) {
            // Returns type 1 for the weather-unit row and 0 for all others. This, together with
            // the count of 2, keeps ListView from handing a view of one layout to a row of the
            // other.
            return getItem(position) == AppSettingsCommon.SettingType.WEATHER_UNIT ? 1 : 0;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }
    }

    /**
     * Per-row view cache stored in the row view's tag.
     */
    static class Holder {

        /**
         * Reuses the holder stored in the view's tag, or builds one, which then tags the view
         * itself.
         */
        public static Holder get(View view, AppSettings feature, CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
            return view.getTag() instanceof Holder ? (Holder) view.getTag() :
                    new Holder(view, feature, onCheckedChangeListener);
        }

        TextView name;
        TextView description;
        TextView status;
        SwitchMaterial toggle;
        TextView value;
        ImageView arrow;

        private Holder(View view, AppSettings feature, CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
            name = view.findViewById(R.id.settingsItemName);
            description = view.findViewById(R.id.settingsItemDescription);
            status = view.findViewById(R.id.settingsItemStatus);
            toggle = view.findViewById(R.id.settingsItemToggleLayout);
            value = view.findViewById(R.id.settingsItemValue);
            arrow = view.findViewById(R.id.settingsItemNextArrow);

            FeatureColors colors = feature.getColors();
            int onBackground = colors.getForeground();

            name.setTextColor(onBackground);
            description.setTextColor(onBackground);
            status.setTextColor(onBackground);
            value.setTextColor(colors.getHighlight());
            arrow.setImageTintList(ColorStateList.valueOf(onBackground));
            applyToSwitch(view.getContext(), toggle, colors);
            // The listener is attached only once, here. getView tags the switch with its setting
            // type, so the shared listener knows which setting changed.
            toggle.setOnCheckedChangeListener(onCheckedChangeListener);
            // A focusable switch inside a ListView row would keep the row from receiving item
            // clicks, so focus is turned off.
            toggle.setFocusable(false);
            toggle.setFocusableInTouchMode(false);
            view.setTag(this);
        }
    }

    /**
     * Registered in a field initializer because activity-result launchers must be registered
     * before the fragment is created. A grant turns the push row on; a denial switches push
     * messaging off in the host and clears the row.
     */
    private final ActivityResultLauncher<String> requestNotificationPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (isGranted) {
                    _settingValues.put(AppSettingsCommon.SettingType.PUSH_NOTIFICATIONS, "on");
                } else {
                    _featureSupport.setPushMessagingEnabled(false);
                    _settingValues.remove(AppSettingsCommon.SettingType.PUSH_NOTIFICATIONS);
                }
                _adapter.notifyDataSetChanged();
            });

    private void checkNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so older
        // versions ask for nothing. On newer versions the request is made only when the permission
        // is not yet granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.POST_NOTIFICATIONS) !=
                    PackageManager.PERMISSION_GRANTED) {
                requestNotificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            }
        }
    }

    /**
     * Colours the weather-unit row. The texts use the foreground colour, and both buttons use the
     * highlight colour, with stroke and background lists built from the feature colours.
     */
    private static void styleWeatherUnitView(View view, FeatureColors colors) {
        int fg = colors.getForeground();
        int hl = colors.getHighlight();
        ((TextView) view.findViewById(R.id.settingsItemName)).setTextColor(fg);
        ((TextView) view.findViewById(R.id.settingsItemDescription)).setTextColor(fg);
        ColorStateList strokeColor = createToggleStroke(fg, hl);
        ColorStateList backgroundColor = createToggleBackground(hl);
        MaterialButton celsius = view.findViewById(R.id.settingsItemToggleCelsius);
        MaterialButton farenheit = view.findViewById(R.id.settingsItemToggleFarenheit);
        celsius.setStrokeColor(strokeColor);
        celsius.setBackgroundTintList(backgroundColor);
        celsius.setTextColor(hl);
        farenheit.setStrokeColor(strokeColor);
        farenheit.setBackgroundTintList(backgroundColor);
        farenheit.setTextColor(hl);
    }

}
