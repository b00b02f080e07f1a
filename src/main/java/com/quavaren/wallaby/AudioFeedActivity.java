/*
 * Shows an audio feed as a player fragment stacked over a horizontal scroller fragment, each given
 * a direct reference to the other at the end of onCreate. The item list reaches this screen
 * through the application object, and the feed and start index travel in a bundle nested in the
 * intent. The interface methods either delegate to the app config or the application object, or
 * open content in FragmentContainerActivity. Several menu, session and login callbacks do nothing
 * here. Analytics is started in onCreate and then told about resume and stop.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.quavaren.registration.RegistrationClient;
import com.quavaren.registration.RegistrationFeatureProvider;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.api.Api;
import com.quavaren.wallaby.api.ApiType;
import com.quavaren.wallaby.api.RegistrationApi;
import com.quavaren.wallaby.data.AppConfig;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.data.Shareable;
import com.quavaren.wallaby.feature.AudioRssFeed;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.MenuChangeListener;
import com.quavaren.wallaby.feature.Registration;
import com.quavaren.wallaby.util.ActionBarConfigurator;
import com.quavaren.wallaby.util.AnalyticsUtil;
import com.quavaren.wallaby.util.ShareUtil;

import java.util.ArrayList;

public class AudioFeedActivity extends AppCompatActivity implements VolleyProvider, ShareProvider, EventTrackerInterface,
        FeatureSupportInterface, RegistrationFeatureProvider {

    private static final String KEY_FEATURE = "com.quavaren.wallaby.Feature";
    private static final String KEY_ITEMS = "com.quavaren.wallaby.Items";
    private static final String KEY_SELECTED_INDEX = "com.quavaren.wallaby.SelectedIndex";


    /**
     * Items are parked on the application object rather than parcelled into the intent. onCreate
     * reads the slot and then clears it, so each intent built here feeds exactly one launch. Only
     * the feed and the selected index go into the nested bundle.
     */
    public static Intent createIntent(Context context, AudioRssFeed feed, ArrayList<FeedItem> items, int selectedIndex) {
        WallabyCommonApplication application = (WallabyCommonApplication)context.getApplicationContext();
        application.setAudioRssFeedItems(items);

        Intent intent = new Intent(context, AudioFeedActivity.class);
        Bundle bundle = new Bundle(2);
        bundle.putParcelable(KEY_FEATURE, feed);
        bundle.putInt(KEY_SELECTED_INDEX, selectedIndex);
        intent.putExtra(KEY_ITEMS, bundle);
        return intent;
    }

    private SharedPreferences _sharedPreferences;
    private AppConfig _appConfig;
    private RegistrationClient _registrationClient;
    private ShareUtil _shareUtil;
    private AnalyticsUtil _analyticsUtil;
    private Toolbar _toolbar;
    private RequestQueue _requestQueue;
    private ImageLoader _imageLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_audio_feed);

        _toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(_toolbar);

        // With no nested bundle the activity was not started through createIntent, so it closes
        // without a message.
        Bundle bundle = getIntent().getBundleExtra(KEY_ITEMS);
        if (bundle == null) {
            finish();
            return;
        }
        // The nested bundle needs the class loader that knows AudioRssFeed before getParcelable
        // can rebuild it.
        bundle.setClassLoader(AudioRssFeed.class.getClassLoader());
        AudioRssFeed feature = bundle.getParcelable(KEY_FEATURE);
        bundle.setClassLoader(FeedItem.class.getClassLoader());
        WallabyCommonApplication application = (WallabyCommonApplication)getApplication();
        // The slot is cleared right after it is read, so a later onCreate, such as after
        // recreation, gets null here.
        ArrayList<FeedItem> items = application.getAudioRssFeedItems();
        application.setAudioRssFeedItems(null);
        int selectedIndex = bundle.getInt(KEY_SELECTED_INDEX, 0);
        // A missing feed always fails. Missing items fail only on a fresh start; on recreation the
        // restored fragments found below are reused, so no list is needed.
        if (feature == null || (savedInstanceState == null && (items == null || items.size() == 0))) {
            finishWithError();
            return;
        }
        // The index is clamped to the last item, so with 5 items an index of 9 becomes 4.
        if (items != null && items.size() > 0) {
            selectedIndex = Math.min(selectedIndex, items.size() - 1);
        }

        // The same preferences go to analytics and serve as the toolbar fallback when no app
        // config is present.
        _sharedPreferences = getSharedPreferences("settings", MODE_PRIVATE);
        // Volley must be ready before configureActionBar, which passes _imageLoader to the
        // toolbar.
        initializeVolley();

        _appConfig = ((WallabyCommonApplication) getApplication()).getAppConfig();

        _analyticsUtil = new AnalyticsUtil(this, _appConfig);
        _analyticsUtil.initialize(_sharedPreferences, false);

        // A registration client exists only when both the API and the feature are configured;
        // otherwise it stays null and showWebsite uses URLs unchanged.
        RegistrationApi registrationApi = _appConfig.getRegistrationApi();
        if (registrationApi != null) {
            Registration registrationFeature = _appConfig.getRegistrationFeature();
            if (registrationFeature != null) {
                _registrationClient = registrationApi.getClient(this, this, registrationFeature);
            }
        }
        configureActionBar();

        final int colorInt = FeatureColors.getColorOrDefault(feature.getColors().getBackground(), Color.WHITE);
        findViewById(R.id.audioFeedMainView).setBackgroundColor(colorInt);

        // After recreation the fragment manager has already restored the fragments into their
        // containers. Looking them up first keeps them from being added twice, and only the
        // missing ones join the single transaction.
        FragmentManager fragmentManager = getSupportFragmentManager();
        AudioFeedPlayerFragment audioFeedPlayer = (AudioFeedPlayerFragment)
                fragmentManager.findFragmentById(R.id.audioFeedActivityPlayerContainer);
        AudioFeedScrollerFragment audioFeedScroller = (AudioFeedScrollerFragment)
                fragmentManager.findFragmentById(R.id.AudioFeedActivityScrollerContainer);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (audioFeedPlayer == null) {
            audioFeedPlayer = AudioFeedPlayerFragment
                        .newInstance(feature, items, selectedIndex, true, true);
            transaction.add(R.id.audioFeedActivityPlayerContainer, audioFeedPlayer);
        }
        if (audioFeedScroller == null) {
            audioFeedScroller = AudioFeedScrollerFragment.newInstance(feature.getColors());
            transaction.add(R.id.AudioFeedActivityScrollerContainer, audioFeedScroller);
        }
        transaction.commit();
        // These cross references are plain fields that are not saved with fragment state, so they
        // are set again on every onCreate, restored fragments included.
        audioFeedPlayer.setScrollerFragment(audioFeedScroller);
        audioFeedScroller.setPlayerFragment(audioFeedPlayer);
    }

    @Override
    protected void onResume() {
        super.onResume();
        _analyticsUtil.onResume(_sharedPreferences);
    }

    @Override
    protected void onStop() {
        super.onStop();
        _analyticsUtil.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Fragments restored during super.onCreate can attach and ask for Volley before onCreate
     * reaches initializeVolley, so both getters initialize on demand.
     */
    @Override
    public RequestQueue getRequestQueue() {
        initializeVolley();
        return _requestQueue;
    }

    @Override
    public ImageLoader getImageLoader() {
        initializeVolley();
        return _imageLoader;
    }

    @Override
    public void shareItem(Shareable shareable) {
        if (_shareUtil == null) {
            _shareUtil = new ShareUtil(this);
        }
        _shareUtil.shareItem(shareable);
    }

    @Override
    public String getStoreUrl() {
        // _appConfig is null when onCreate finished early, so the URL is then null.
        if (_appConfig == null) {
            return null;
        }
        return _appConfig.getSettings().storeUrl;
    }

    @Override
    public void logEvent(EventType eventType, String... data) {
        if (_analyticsUtil != null) {
            _analyticsUtil.logEvent(eventType, data);
        }
    }

    /**
     * Only the fragment's class name and arguments cross into FragmentContainerActivity, which
     * creates its own instance; the passed instance is not displayed, and the feature argument is
     * not used.
     */
    @Override
    public void showFeatureFragment(Feature feature, Fragment fragment) {
        Intent intent = FragmentContainerActivity.createIntent(this,
                fragment.getClass().getName(), fragment.getArguments());
        startActivity(intent);
    }

    @Override
    public void showFeatureDialogFragment(Feature feature, DialogFragment fragment) {
        // Unlike the other show methods, dialogs are shown in this activity under a fixed tag.
        fragment.show(getSupportFragmentManager(), "dialog feature");
    }

    @Override
    public void showFeatureContentFragment(Feature feature, Feature.DetailDisplayType detailDisplayType, Fragment fragment) {
        Intent intent = FragmentContainerActivity.createIntent(this,
                fragment.getClass().getName(), fragment.getArguments());
        startActivity(intent);
    }

    @Override
    public void showFeatureContentFragment(Fragment parentFragment, Feature feature, Feature.DetailDisplayType detailDisplayType, Fragment contentFragment) {
        Intent intent = FragmentContainerActivity.createIntent(this,
                contentFragment.getClass().getName(), contentFragment.getArguments());
        startActivity(intent);
    }

    @Override
    public void showHome() {
        // Goes to the parent activity declared for this one, finishing this activity within the
        // same task.
        NavUtils.navigateUpFromSameTask(this);
    }

    @Override
    public ArrayList<Feature> getFeaturesOfType(Feature.FeatureType type) {
        return _appConfig.getFeaturesOfType(type);
    }

    @Override
    public ArrayList<Feature> getFeaturesWithParent(int id) {
        return _appConfig.getFeaturesWithParent(id);
    }

    @Override
    public boolean isDefaultWeatherUnitCelcius() {
        return _appConfig != null && _appConfig.getSettings().celsius;
    }

    @Override
    public Api getApiOfType(ApiType apiType) {
        // The push manager is passed only when the application implements PushManagerInterface,
        // otherwise null.
        return ApiType.getApiOfType(
                apiType,
                _appConfig,
                getApplication() instanceof PushManagerInterface ? (PushManagerInterface)getApplication() : null);
    }

    @Override
    public RegistrationClient getRegistrationClient() {
        return _registrationClient;
    }

    @Override
    public boolean hasPushMessaging() {
        // True only when the application implements PushManagerInterface and its provider is
        // something other than NONE.
        return getApplication() instanceof PushManagerInterface && ((PushManagerInterface) getApplication()).getPushMessagingProvider() != PushProvider.NONE;
    }

    @Override
    public boolean isPushMessagingEnabled() {
        return getApplication() instanceof PushManagerInterface && ((PushManagerInterface) getApplication()).isPushMessagingEnabled();
    }

    @Override
    public void setPushMessagingEnabled(boolean enabled) {
        // When the application lacks push support the setting is silently dropped.
        if (getApplication() instanceof PushManagerInterface) {
            ((PushManagerInterface) getApplication()).setPushMessagingEnabled(enabled);
        }
    }

    @Override
    public String getAdvertisingId(boolean limitAdvertisingTracking) {
        if (getApplication() instanceof AdvertisingIdInterface) {
            return ((AdvertisingIdInterface) getApplication()).getAdvertisingId(limitAdvertisingTracking);
        }
        return null;
    }

    @Override
    public void quit() {
        finish();
    }

    @Override
    public void showWebsite(String url, int featureType, int featureId) {
        // When a registration client exists, the link is passed through it before opening;
        // otherwise the URL is used as given.
        String finalUrl = _registrationClient != null ? _registrationClient.processWebLink(url) : url;
        Intent intent = FragmentContainerActivity.createIntent(this,
                WebLinkFragment.class.getName(),
                WebLinkFragment.createArguments(finalUrl, featureId, featureType));
        startActivity(intent);
    }

    private void finishWithError() {
        Toast.makeText(this, R.string.audio_error_initializing, Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * The app config settings take priority; the preferences overload is used only when no config
     * was loaded.
     */
    private void configureActionBar() {
        if (_appConfig != null) {
            AppConfig.Settings settings = _appConfig.getSettings();
            ActionBarConfigurator.configureToolbar(this, _toolbar, _imageLoader, settings);
        } else {
            ActionBarConfigurator.configureToolbar(this, _toolbar, _imageLoader, _sharedPreferences);
        }
    }

    /**
     * The application must implement VolleyProvider, or the cast throws. Each field is fetched
     * once and then reused, so repeated calls are cheap.
     */
    private void initializeVolley() {
        if (_requestQueue == null) {
            _requestQueue = ((VolleyProvider) getApplication()).getRequestQueue();
        }
        if (_imageLoader == null) {
            _imageLoader = ((VolleyProvider) getApplication()).getImageLoader();
        }
    }

    @Override
    public int getContentAreaHeight() {
        // Not relevant here.
        return 0;
    }

    @Override
    public boolean isSplashAdComplete(Runnable toRunWhenComplete) {
        // Not relevant here.
        return false;
    }

    @Override
    public void showActionsDialog() {
        // Not relevant here.
    }

    @Override
    public void showMenu() {
        // Not relevant here.
    }

    @Override
    public void registerMenuChangeListener(@NonNull MenuChangeListener menuChangeListener) {
        // Not relevant here.
    }

    @Override
    public void unregisterMenuChangeListener(@NonNull MenuChangeListener menuChangeListener) {
        // Not relevant here.
    }

    @Override
    public void onSessionStarted(boolean isNewSession) {
        // Not used here.
    }

    @Override
    public void onSessionError(String errorCode) {
        // Not used here.
    }

    @Override
    public void loginStarted() {
        // Not used here.
    }

    @Override
    public void loginFinished(boolean success) {
        // Not used here.
    }

    @Override
    public void onUserLevelChanged() {
        // Not used here.
    }

}
