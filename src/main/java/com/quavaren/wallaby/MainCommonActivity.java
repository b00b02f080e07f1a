/*
 * The app's main screen. On creation it takes the shared Volley queue and image loader from the
 * application, then either reuses the config held by the application (only when state is being
 * restored) or loads the app config from the Volley cache or the network. onResponse turns away
 * disabled or update-required configs before applyAppConfig stores the config, builds one of two
 * drawer layouts, colours it, starts analytics and registration, and adds the weather, bottom-nav
 * and home fragments when their containers are empty. Feature screens stack in the full-screen
 * container on the back stack. A now-playing broadcast and the audio manager keep the drawer's
 * player panel current.
 */
package com.quavaren.wallaby;

import android.content.IntentSender;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.net.ConnectivityManagerCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.quavaren.registration.RegistrationClient;
import com.quavaren.registration.RegistrationFeatureProvider;
import com.quavaren.volley.AuthRequest.AuthInfo;
import com.quavaren.volley.VolleyErrorWithCachedResponse;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.api.Api;
import com.quavaren.wallaby.api.ApiType;
import com.quavaren.wallaby.api.RegistrationApi;
import com.quavaren.wallaby.data.AppConfig;
import com.quavaren.wallaby.data.AppConfig.AppConfigRequest;
import com.quavaren.wallaby.data.Shareable;
import com.quavaren.wallaby.data.SplashAdSettings;
import com.quavaren.wallaby.databinding.ActivityMainBinding;
import com.quavaren.wallaby.databinding.ActivityMainFullMenuBinding;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureContainerFragment;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.FeatureWithNav;
import com.quavaren.wallaby.feature.MenuChangeListener;
import com.quavaren.wallaby.feature.Registration;
import com.quavaren.wallaby.feature.SleepTimer;
import com.quavaren.wallaby.feature.VoiceMenuItem;
import com.quavaren.wallaby.util.ActionBarConfigurator;
import com.quavaren.wallaby.util.ActionsExtractor;
import com.quavaren.wallaby.util.AnalyticsUtil;
import com.quavaren.wallaby.util.AudioManager;
import com.quavaren.wallaby.util.Installation;
import com.quavaren.wallaby.util.NowPlayingBroadcast;
import com.quavaren.wallaby.util.ShareUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: loads the app config, then shows the home feature, the menu drawer (with the weather and
 * the now-playing panel) and the bottom navigation. Apps extend it and react to each new config in
 * {@link #onNewAppConfig()}.
 */
public abstract class MainCommonActivity extends AppCompatActivity implements VolleyProvider, ShareProvider,
        EventTrackerInterface, FeatureSupportInterface, RegistrationFeatureProvider, BackButtonInterceptorInterface,
        PlayServicesSupportProvider, Response.Listener<AppConfig>, Response.ErrorListener {

    private static final String TAG = MainCommonActivity.class.getSimpleName();
    /**
     * Preferences key for the wall-clock time in milliseconds when a splash ad was last shown;
     * isSplashAdDue reads it and applyAppConfig writes it only after an ad is really shown.
     */
    private static final String SPLASH_AD_TIME = "com.quavaren.wallaby.SPLASH_AD_TIME";

    /**
     * Null until applyAppConfig runs; the getters below answer with empty lists, null or false
     * while it is still null.
     */
    protected AppConfig _appConfig;
    /**
     * The private "settings" preferences, opened first in onCreate because the layout flag,
     * analytics, colours and sleep timer all read from them.
     */
    protected SharedPreferences _sharedPreferences;

    /**
     * Shared with the application rather than created here; filled lazily by initializeVolley.
     */
    private RequestQueue _requestQueue;
    private ImageLoader _imageLoader;
    private ShareUtil _shareUtil;
    private AnalyticsUtil _analyticsUtil;
    private SplashAdManager _splashAdManager;
    private AudioManager _audioManager;
    /**
     * Null when the config lacks a registration API or feature, and reset to null on a session
     * error, so every use checks it first.
     */
    private RegistrationClient _registrationClient;
    /**
     * True between loginStarted and loginFinished; while set, back sends the task to the
     * background instead of navigating.
     */
    private boolean _isRegistrationLoginActive;
    /**
     * Notified in onMenuItemSelected over a copy, so a listener may unregister itself while it is
     * being called.
     */
    private final List<MenuChangeListener> _menuChangeListeners = new ArrayList<>();
    /**
     * Used as a stack: a back press goes only to the most recently added interceptor.
     */
    private final List<OnBackButtonInterceptedInterface> _backButtonInterceptors = new ArrayList<>();
    /**
     * Last now-playing broadcast received; while null the player panel stays hidden.
     */
    private NowPlayingBroadcast _nowPlaying;

    /**
     * Which of the two layouts setUpLayout inflated; the menu adapter and weather fragment get it
     * so their styling matches.
     */
    private boolean _fullMenu;
    /**
     * These views stay null until setUpLayout runs, which needs either a saved state or an applied
     * config.
     */
    private Toolbar _toolbar;
    private DrawerLayout _drawerLayout;
    private View _leftDrawerContainer;
    private ListView _leftDrawer;
    private MenuItemAdapter _menuAdapter;
    private View _content;
    private View _bottomNav;
    private View _nowPlayingContainer;
    private NetworkImageView _nowPlayingImage;
    private TextView _nowPlayingTitle;
    private TextView _nowPlayingDescription;
    private TextView _nowPlayingSleepTimer;
    private View _nowPlayingPlayButton;

    /**
     * Called each time a new app config is set in {@link #_appConfig}.
     */
    protected abstract void onNewAppConfig();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Volley is set up before anything else because loadAppConfig reads the request queue's
        // cache.
        super.onCreate(savedInstanceState);

        _sharedPreferences = getSharedPreferences("settings", MODE_PRIVATE);
        initializeVolley();
        _splashAdManager = new SplashAdManager(this);
        // The anonymous subclass refreshes the player panel on every playback state change;
        // updateNowPlaying returns early if the layout is not there yet.
        _audioManager = new AudioManager(this, this) {
            @Override
            protected void onPlaybackStateChanged(int state) {
                updateNowPlaying();
            }
        };
        NowPlayingBroadcast.registerNowPlayingBroadcastReceiver(this, _nowPlayingReceiver);

        // The application keeps the last applied config, so a recreated activity reuses it without
        // a request; a start without saved state always loads a config.
        AppConfig appConfig = ((WallabyCommonApplication) getApplication()).getAppConfig();
        // With a saved state but no config in the application, the layout is still built here and
        // loadAppConfig follows; applyAppConfig then skips setUpLayout because _drawerLayout is
        // already set.
        if (savedInstanceState != null) {
            // The restored fragments go back into the layout they were shown in
            setUpLayout(_sharedPreferences.getBoolean("full_menu", false));
        }
        if (savedInstanceState != null && appConfig != null) {
            applyAppConfig(appConfig);
        } else {
            loadAppConfig();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Intents delivered to the running activity reach the registration client, as the
        // launching intent does in applyAppConfig.
        super.onNewIntent(intent);
        if (_registrationClient != null) {
            _registrationClient.handleIntent(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Analytics exist only once a config is applied, hence the null checks here and in onStop.
        if (_analyticsUtil != null) {
            _analyticsUtil.onResume(_sharedPreferences);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (_analyticsUtil != null) {
            _analyticsUtil.onStop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the config request, which loadAppConfig tags with this activity, so no response
        // arrives after destruction; the receiver registered in onCreate is released too.
        _requestQueue.cancelAll(this);
        NowPlayingBroadcast.unregisterNowPlayingBroadcastReceiver(this, _nowPlayingReceiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The splash ad manager sees every result; the registration client only when one exists.
        _splashAdManager.onActivityResult(requestCode, resultCode);
        if (_registrationClient != null) {
            _registrationClient.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Precedence: top interceptor, then the registration client, then the login lock, an open
        // drawer, the current feature container's own back step, and only then the default
        // handling. With interceptors A then B added, only B gets the press.
        if (!_backButtonInterceptors.isEmpty()) {
            _backButtonInterceptors.get(_backButtonInterceptors.size() - 1).onBackButtonIntercepted();
        } else if (_registrationClient == null || !_registrationClient.onBackPressed()) {
            // Looked up before the branches, though only the last branch uses it.
            Fragment current = getSupportFragmentManager().findFragmentById(R.id.mainFullscreenContent);
            if (_isRegistrationLoginActive) {
                // Don't allow back out of login, instead push to background
                moveTaskToBack(true);
            } else if (_drawerLayout != null && _drawerLayout.isDrawerOpen(GravityCompat.START)) {
                _drawerLayout.closeDrawers();
            } else if (!(current instanceof FeatureContainerFragment) || !((FeatureContainerFragment) current).goBack()) {
                super.onBackPressed();
            }
        }
    }

    //region App config

    private void loadAppConfig() {
        // Package info gives the version name for the auth info and the package name and version
        // code for the endpoint URL.
        PackageInfo info;
        try {
            info = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // Should not happen. We fetched this package.
            throw new RuntimeException(e);
        }

        // Identity sent with the config request: the key and secret from resources, the
        // installation identifier, app name, version name and library name and version.
        AuthInfo authInfo = new AuthInfo(
                getString(R.string.wallaby_key),
                getString(R.string.wallaby_secret),
                Installation.getIdentifier(this),
                getString(R.string.app_name),
                info.versionName,
                getString(R.string.wallaby_library_name),
                getString(R.string.wallaby_library_version)
        );

        String url = getString(R.string.wallaby_appconfig_endpoint_format,
                getString(R.string.wallaby_server),
                getString(R.string.wallaby_api_version),
                info.packageName, info.versionCode);

        AppConfigRequest request = new AppConfigRequest(url, authInfo, this, this);
        // A cached config is applied straight away with no server call; only a cache miss sends
        // the request, tagged so onDestroy can cancel it.
        AppConfig cached = request.loadFromCache(_requestQueue.getCache());

        if (cached == null) {
            request.setTag(this);
            _requestQueue.add(request);
        } else {
            onResponse(cached);
        }
    }

    @Override
    public void onResponse(AppConfig response) {
        // Reached from the network, from the cache in loadAppConfig, or from onErrorResponse with
        // a cached config. Disabled and update-required configs are never applied, and their
        // dialogs end the activity; an optional update is offered only after applying, so the app
        // works behind the dialog.
        AppConfig.Settings settings = response.getSettings();
        if (settings.disabled) {
            showConfigError(R.string.app_disabled_message);
        } else if (settings.updateRequired) {
            showUpdateDialog(settings.storeUrl, true);
        } else {
            applyAppConfig(response);
            if (settings.updateAvailable) {
                showUpdateDialog(settings.storeUrl, false);
            }
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // An error carrying a cached config is handled as a normal response, so the screen still
        // comes up when the request fails.
        if (error instanceof VolleyErrorWithCachedResponse) {
            // Use cached response.
            onResponse((AppConfig) ((VolleyErrorWithCachedResponse) error).response);
        } else {
            Log.e(TAG, "onErrorResponse with no cached data: " + error.getMessage(), error);
            showConfigError(R.string.app_no_config);
        }
    }

    private void showConfigError(@StringRes int message) {
        // Not cancelable, so OK is the only way out and it finishes the activity.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> finish())
                .show();
    }

    private void showUpdateDialog(String storeUrl, boolean required) {
        // A required update cannot be dismissed and has no continue button; either way the update
        // button opens the store URL and finishes.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(required ? R.string.app_update_required_message : R.string.app_update_available_message)
                .setCancelable(!required)
                .setPositiveButton(R.string.app_update_get_update, (dialog, which) -> {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl)));
                    finish();
                });
        if (!required) {
            builder.setNegativeButton(R.string.app_update_continue, null);
        }
        builder.show();
    }

    private void applyAppConfig(AppConfig appConfig) {
        // Also stored in the application so a recreated activity can reuse it in onCreate.
        _appConfig = appConfig;
        ((WallabyCommonApplication) getApplication()).setAppConfig(appConfig);
        final AppConfig.Settings settings = appConfig.getSettings();

        // The layout is built only once; a later config keeps the first layout even if its
        // fullMenu flag differs.
        if (_drawerLayout == null) {
            setUpLayout(settings.fullMenu);
        }

        // A fresh AnalyticsUtil per config, so tracking follows the latest settings.
        _analyticsUtil = new AnalyticsUtil(this, appConfig);
        _analyticsUtil.initialize(_sharedPreferences, false);

        // Colors, kept in the preferences for the screens shown without an app config
        final int mainColor = parseColor(settings.mainColor, Color.BLACK);
        // Each colour falls back on its own, e.g. an unparsable mainText becomes white while a
        // valid header keeps its value.
        final int mainText = parseColor(settings.mainText, Color.WHITE);
        final int header = parseColor(settings.header, Color.BLACK);
        // An empty secondary header colour repeats the header colour, giving a single-colour
        // header.
        final int headerSecond = TextUtils.isEmpty(settings.headerSecond) ? header : parseColor(settings.headerSecond, header);
        // The full_menu flag written here is what onCreate reads to rebuild the same layout on
        // restore.
        _sharedPreferences.edit()
                .putInt("main_text", mainText)
                .putInt("header", header)
                .putInt("header_secont", headerSecond)
                .putString("logo", settings.logo)
                .putBoolean("tall_header", settings.tallHeader)
                .putBoolean("full_menu", settings.fullMenu)
                .apply();
        // The toolbar is styled from the parsed colours and logo; a tap on it returns to the home
        // screen.
        ActionBarConfigurator.configureToolbar(this, _toolbar, settings.tallHeader, true, _imageLoader,
                mainText, header, headerSecond, settings.logo, v -> showHome());

        _leftDrawerContainer.setBackgroundColor(mainColor);
        _nowPlayingTitle.setTextColor(mainText);
        _nowPlayingDescription.setTextColor(mainText);
        _nowPlayingSleepTimer.setTextColor(mainText);
        // The adapter is rebuilt with each config so it takes the new text colour; updateMenu
        // below fills it.
        _menuAdapter = new MenuItemAdapter(this, mainText, _fullMenu);
        _leftDrawer.setAdapter(_menuAdapter);

        RegistrationApi registrationApi = appConfig.getRegistrationApi();
        Registration registrationFeature = appConfig.getRegistrationFeature();
        // Registration runs only when both the API and the feature are configured.
        if (registrationApi != null && registrationFeature != null) {
            _registrationClient = registrationApi.getClient(this, this, registrationFeature);
            _registrationClient.handleIntent(getIntent());
        }
        // Must follow creation of the registration client, since the menu is filtered by what the
        // client allows.
        updateMenu();

        Feature home = null;
        Feature bottomNav = null;
        // Among top-level features (parent 0), the first HOME_SCREEN becomes home and the first
        // BOTTOM_NAV the bottom bar; later features of either type are ignored.
        for (Feature feature : appConfig.getFeaturesWithParent(0)) {
            if (home == null && feature.getDisplayType() == Feature.DisplayType.HOME_SCREEN) {
                home = feature;
            } else if (bottomNav == null && feature.getDisplayType() == Feature.DisplayType.BOTTOM_NAV) {
                bottomNav = feature;
            }
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Each fragment is added only into an empty container, so restored fragments are kept and
        // a repeated config adds no duplicates; commitAllowingStateLoss lets this run after state
        // was saved.
        if (fragmentManager.findFragmentById(R.id.menuWeatherContainer) == null) {
            fragmentManager.beginTransaction()
                    .add(R.id.menuWeatherContainer, WeatherFragment.newInstance(mainText, settings.celsius, _fullMenu))
                    .commitAllowingStateLoss();
        }
        // The bottom bar is hidden when the config has no bottom-nav feature.
        _bottomNav.setVisibility(bottomNav != null ? View.VISIBLE : View.GONE);
        if (bottomNav != null && fragmentManager.findFragmentById(R.id.mainBottomNav) == null) {
            fragmentManager.beginTransaction()
                    .add(R.id.mainBottomNav, bottomNav.fragmentForContainer(this, this, false))
                    .commitAllowingStateLoss();
        }
        // The home is selected like any feature, but only when the full-screen container is empty,
        // so a restored screen stack is kept.
        if (home != null && fragmentManager.findFragmentById(R.id.mainFullscreenContent) == null) {
            home.onSelected(this, this);
        }

        // Subclasses run after the layout, menu and fragments are in place.
        onNewAppConfig();

        // The splash ad shows once per launch, at most every limitHours, on WiFi only if asked
        if (((WallabyCommonApplication) getApplication()).isFreshLaunch() && isSplashAdDue(settings.splashAd)
                && _splashAdManager.showSplashAd(settings, !fragmentManager.isStateSaved())) {
            // The time is recorded only when showSplashAd reports an ad shown; otherwise
            // onSplashAdComplete runs at once so the registration session is not held back. The
            // manager is also told whether the fragment manager has not yet saved its state.
            _sharedPreferences.edit().putLong(SPLASH_AD_TIME, System.currentTimeMillis()).apply();
        } else {
            onSplashAdComplete();
        }
    }

    private boolean isSplashAdDue(@Nullable SplashAdSettings splashAd) {
        // Example: with limitHours 24, an ad shown 20 hours ago gives 72,000,000 ms against
        // 86,400,000 ms, so none is due; with no stored time the whole clock value counts and the
        // ad is due. The L suffix makes the product long. WiFi-only ads need an unmetered active
        // network.
        return splashAd != null
                && System.currentTimeMillis() - _sharedPreferences.getLong(SPLASH_AD_TIME, 0) >= splashAd.getLimitHours() * 3600000L
                && (!splashAd.isWifiOnly() || !ConnectivityManagerCompat.isActiveNetworkMetered(
                        (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)));
    }

    /**
     * Called when the splash ad is over (or when none is shown): the registration session starts now, so that
     * its welcome screen does not come up under the ad.
     */
    void onSplashAdComplete() {
        // Without a registration client there is no session to start.
        if (_registrationClient != null) {
            _registrationClient.startSession(R.id.mainFullscreenContent);
        }
    }

    /**
     * Config colours come without the leading hash, so one is added: "FF0000" parses as red. A
     * null, empty or malformed value makes parseColor throw IllegalArgumentException, and the
     * default is returned.
     */
    private static int parseColor(String color, int defaultColor) {
        try {
            return Color.parseColor("#" + color);
        } catch (IllegalArgumentException e) {
            return defaultColor;
        }
    }

    //endregion

    //region Layout, menu and now playing

    private void setUpLayout(boolean fullMenu) {
        // Either the full-screen menu layout, with its own close button and divider, or the plain
        // drawer layout.
        if (fullMenu) {
            ActivityMainFullMenuBinding binding = ActivityMainFullMenuBinding.inflate(getLayoutInflater());
            binding.buttonFullMenuClose.setOnClickListener(v -> binding.drawerLayout.closeDrawers());
            binding.leftDrawer.setDivider(FeatureColors.createFullMenuDividerDrawable(this));
            setContentView(binding.getRoot());
        } else {
            setContentView(ActivityMainBinding.inflate(getLayoutInflater()).getRoot());
        }
        // Both layouts have the same ids
        _fullMenu = fullMenu;
        // Looking views up by id rather than through a binding lets the rest of the class serve
        // both layouts.
        _toolbar = findViewById(R.id.toolbar);
        _drawerLayout = findViewById(R.id.drawerLayout);
        _leftDrawerContainer = findViewById(R.id.leftDrawerContainer);
        _leftDrawer = findViewById(R.id.leftDrawer);
        _content = findViewById(R.id.mainFullscreenContent);
        _bottomNav = findViewById(R.id.mainBottomNav);
        _nowPlayingContainer = findViewById(R.id.menuPlayerContainer);
        _nowPlayingImage = findViewById(R.id.nowPlayingImage);
        _nowPlayingTitle = findViewById(R.id.nowPlayingTitle);
        _nowPlayingDescription = findViewById(R.id.nowPlayingDescription);
        _nowPlayingSleepTimer = findViewById(R.id.nowPlayingSleepTimer);
        _nowPlayingPlayButton = findViewById(R.id.nowPlayingPlayButton);

        setSupportActionBar(_toolbar);
        // The toggle ties the toolbar's drawer button to the drawer; syncState below makes the
        // button match the drawer's current state.
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, _drawerLayout, _toolbar,
                R.string.drawer_open, R.string.drawer_close);
        _drawerLayout.addDrawerListener(drawerToggle);
        // Opening refreshes the sleep timer label and notifies the weather fragment, which also
        // hears of closing; the fragment may be absent until applyAppConfig adds it.
        _drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                updateSleepTimer();
                Fragment weather = getSupportFragmentManager().findFragmentById(R.id.menuWeatherContainer);
                if (weather instanceof WeatherFragment) {
                    ((WeatherFragment) weather).onOpened();
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                Fragment weather = getSupportFragmentManager().findFragmentById(R.id.menuWeatherContainer);
                if (weather instanceof WeatherFragment) {
                    ((WeatherFragment) weather).onClosed();
                }
            }
        });
        drawerToggle.syncState();

        // Menu rows hold Feature objects, so the clicked row is selected directly.
        _leftDrawer.setOnItemClickListener((parent, view, position, id) ->
                onMenuItemSelected((Feature) parent.getItemAtPosition(position)));
        // Opens the now-playing feature's screen when the broadcast can create one; a null
        // fragment leaves the drawer open. The panel is only visible, and so clickable, once a
        // broadcast has arrived.
        _nowPlayingContainer.setOnClickListener(v -> {
            Fragment fragment = _nowPlaying.createFragment();
            if (fragment != null) {
                _drawerLayout.closeDrawers();
                showFeatureFragment(_nowPlaying.getFeature(), fragment);
            }
        });
        // Toggles playback; the button's selected state is updated through onPlaybackStateChanged.
        _nowPlayingPlayButton.setOnClickListener(v -> {
            if (_audioManager.isPlaying()) {
                _audioManager.stop();
            } else {
                _audioManager.play();
            }
        });
        _nowPlayingSleepTimer.setOnClickListener(v -> {
            SleepTimerDialogFragment fragment = new SleepTimerDialogFragment();
            // The close listener refreshes the label with the new timer state.
            fragment.setCloseListener(f -> updateSleepTimer());
            showFeatureDialogFragment(null, fragment);
        });
        // Shows or hides the panel at once from any broadcast already received.
        updateNowPlaying();
    }

    /**
     * Rebuilt from top-level MENU_ITEM features whenever the config, the registration client or
     * the user level changes; the client can hide features the user may not reach.
     */
    private void updateMenu() {
        ArrayList<Feature> menu = new ArrayList<>();
        for (Feature feature : _appConfig.getFeaturesWithParent(0)) {
            if (feature.getDisplayType() == Feature.DisplayType.MENU_ITEM &&
                    (_registrationClient == null || _registrationClient.isFeatureAvailable(feature))) {
                // The only menu item type is the voice actions item
                menu.add(feature.getType() == Feature.FeatureType.MENU_ITEM ? new VoiceMenuItem(feature.getName()) : feature);
            }
        }
        _menuAdapter.setData(menu);
    }

    private void onMenuItemSelected(Feature feature) {
        _drawerLayout.closeDrawers();
        logEvent(EventType.MENU_CLICK, feature.getName());
        // A copy is iterated so listeners can unregister during the call.
        for (MenuChangeListener listener : new ArrayList<>(_menuChangeListeners)) {
            listener.onMenuChange(feature);
        }
        feature.onSelected(this, this);
    }

    private void updateNowPlaying() {
        // Broadcasts can arrive before setUpLayout, so nothing is touched until the views exist.
        if (_nowPlayingContainer == null) {
            return;
        }
        _nowPlayingContainer.setVisibility(_nowPlaying != null ? View.VISIBLE : View.GONE);
        if (_nowPlaying != null) {
            final boolean playing = _audioManager.isPlaying();
            _nowPlayingTitle.setText(_nowPlaying.getFeature().getName());
            // The description switches between the broadcast's playing and stopped texts.
            _nowPlayingDescription.setText(playing ? _nowPlaying.getPlayingText() : _nowPlaying.getStoppedText());
            _nowPlayingImage.setImageUrl(_nowPlaying.getImageUrl(), _imageLoader);
            _nowPlayingPlayButton.setSelected(playing);
        }
    }

    private void updateSleepTimer() {
        // Any positive remaining time shows the on label.
        _nowPlayingSleepTimer.setText(SleepTimer.getTimeRemaining(_sharedPreferences) > 0
                ? R.string.feature_sleep_timer_on : R.string.feature_sleep_timer_off);
    }

    private final NowPlayingBroadcast.NowPlayingBroadcastReceiver _nowPlayingReceiver =
            new NowPlayingBroadcast.NowPlayingBroadcastReceiver() {
                @Override
                public void onReceive(NowPlayingBroadcast broadcast) {
                    // Keeps the latest broadcast so later playback changes and the panel click can
                    // use it.
                    _nowPlaying = broadcast;
                    updateNowPlaying();
                }
            };

    //endregion

    //region VolleyProvider, ShareProvider, EventTrackerInterface

    @Override
    public RequestQueue getRequestQueue() {
        // Both getters call initializeVolley, so they return the shared objects even if called
        // before onCreate reaches its own call.
        initializeVolley();
        return _requestQueue;
    }

    @Override
    public ImageLoader getImageLoader() {
        initializeVolley();
        return _imageLoader;
    }

    private void initializeVolley() {
        // Each object is fetched from the application once and then reused; the application must
        // implement VolleyProvider.
        if (_requestQueue == null) {
            _requestQueue = ((VolleyProvider) getApplication()).getRequestQueue();
        }

        if (_imageLoader == null) {
            _imageLoader = ((VolleyProvider) getApplication()).getImageLoader();
        }
    }

    @Override
    public void shareItem(Shareable item) {
        // Created on the first share and reused afterwards.
        if (_shareUtil == null) {
            _shareUtil = new ShareUtil(this);
        }

        _shareUtil.shareItem(item);
    }

    @Override
    public String getStoreUrl() {
        // Null until a config has been applied.
        return _appConfig == null ? null : _appConfig.getSettings().storeUrl;
    }

    @Override
    public void logEvent(EventType eventType, String... params) {
        // Events logged before a config is applied are dropped.
        if (_analyticsUtil != null) {
            _analyticsUtil.logEvent(eventType, params);
        }
    }

    //endregion

    //region FeatureSupportInterface

    @Override
    public void showFeatureFragment(Feature feature, Fragment fragment) {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The first feature shown is the home, which stays at the bottom, hidden with every screen above it
        final Fragment shown = fragmentManager.findFragmentById(R.id.mainFullscreenContent);
        // With an empty container the fragment is added without a back stack entry and cannot be
        // popped; each later screen hides the one below and adds an entry. Home, then A, then B
        // gives two entries: back shows A, showHome returns to home.
        if (shown != null) {
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.hide(shown);
        }
        fragmentTransaction.add(R.id.mainFullscreenContent, fragment);

        // A feature with its own navigation becomes the primary navigation fragment, so the
        // fragment manager routes back presses to its child fragments first.
        if (fragment instanceof FeatureWithNav) {
            fragmentTransaction.setPrimaryNavigationFragment(fragment);
        }

        // Allows showing features even after the activity saved its state.
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public void showFeatureDialogFragment(Feature feature, DialogFragment fragment) {
        // All feature dialogs share one tag, and the feature argument is not used.
        fragment.show(getSupportFragmentManager(), "dialog feature");
    }

    @Override
    public void showFeatureContentFragment(Feature feature, Feature.DetailDisplayType displayType, Fragment fragment) {
        // The display type is ignored here: content without a current fragment always opens full
        // screen.
        showFeatureFragment(feature, fragment);
    }

    private static FeatureContainerFragment findContainerFragment(Fragment fragment) {
        // Starts from the parent, never the fragment itself, and walks upwards; null when the
        // fragment is null or no ancestor is a container.
        Fragment parent = fragment != null ? fragment.getParentFragment() : null;

        if (parent != null) {
            if (parent instanceof FeatureContainerFragment) {
                return (FeatureContainerFragment) parent;
            } else {
                return findContainerFragment(parent);
            }
        } else {
            return null;
        }
    }

    @Override
    public void showFeatureContentFragment(Fragment currentFragment, Feature feature, Feature.DetailDisplayType displayType, Fragment fragment) {
        // Content opens inside the nearest enclosing container with the requested display type;
        // outside any container it becomes a full-screen screen.
        final FeatureContainerFragment containerFragment = findContainerFragment(currentFragment);

        if (containerFragment != null) {
            containerFragment.showFeatureContentFragment(fragment, displayType);
        } else {
            showFeatureFragment(feature, fragment);
        }
    }

    @Override
    public void showHome() {
        _drawerLayout.closeDrawers();
        // Popping inclusively from null clears the whole back stack, leaving the home, which was
        // added without an entry.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    @Override
    public void showMenu() {
        _drawerLayout.openDrawer(GravityCompat.START);
    }

    @Override
    public void quit() {
        finish();
    }

    @Override
    public void registerMenuChangeListener(MenuChangeListener menuChangeListener) {
        _menuChangeListeners.add(menuChangeListener);
    }

    @Override
    public void unregisterMenuChangeListener(MenuChangeListener menuChangeListener) {
        _menuChangeListeners.remove(menuChangeListener);
    }

    @Override
    public boolean isSplashAdComplete(Runnable listener) {
        // True once the splash ad manager is no longer active; the listener is handed to the
        // manager.
        return !_splashAdManager.isActive(listener);
    }

    @Override
    public void showActionsDialog() {
        View dialog = getLayoutInflater().inflate(R.layout.dialog_actions_available, null);

        String appName = getString(R.string.app_name);
        // One generic phrase with the app name, then up to three examples pairing format i with
        // action i; with two actions only the first two formats are used.
        List<String> actions = new ActionsExtractor(this).getActions();
        int[] formats = {R.string.action_example_1_format, R.string.action_example_2_format, R.string.action_example_3_format};
        StringBuilder phrases = new StringBuilder(getString(R.string.action_example_app_format, appName));
        for (int i = 0; i < formats.length && i < actions.size(); i++) {
            phrases.append('\n').append(getString(formats[i], appName, actions.get(i)));
        }

        TextView phrasesView = dialog.findViewById(R.id.text_actions_dialog_phrases);
        phrasesView.setText(phrases);

        new MaterialAlertDialogBuilder(this)
                .setView(dialog)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    @Override
    public int getContentAreaHeight() {
        // Zero before the layout exists or is measured.
        return _content == null ? 0 : _content.getHeight();
    }

    @Override
    public ArrayList<Feature> getFeaturesOfType(Feature.FeatureType type) {
        // Returns a new empty list without a config, so callers may modify it.
        return _appConfig == null ? new ArrayList<>(0) : _appConfig.getFeaturesOfType(type);
    }

    @Override
    public ArrayList<Feature> getFeaturesWithParent(int parentId) {
        return _appConfig == null ? new ArrayList<>(0) : _appConfig.getFeaturesWithParent(parentId);
    }

    @Override
    public boolean isDefaultWeatherUnitCelcius() {
        return _appConfig != null && _appConfig.getSettings().celsius;
    }

    @Override
    public Api getApiOfType(ApiType apiType) {
        // The application is passed only when it manages push messaging.
        return ApiType.getApiOfType(apiType, _appConfig, getApplication() instanceof PushManagerInterface ?
                (PushManagerInterface) getApplication() : null);
    }

    @Override
    public RegistrationClient getRegistrationClient() {
        return _registrationClient;
    }

    @Override
    public boolean hasPushMessaging() {
        // Push counts as present only when the application manages it and its provider is not
        // NONE.
        return getApplication() instanceof PushManagerInterface &&
                ((PushManagerInterface) getApplication()).getPushMessagingProvider() != PushProvider.NONE;
    }

    @Override
    public boolean isPushMessagingEnabled() {
        return getApplication() instanceof PushManagerInterface &&
                ((PushManagerInterface) getApplication()).isPushMessagingEnabled();
    }

    @Override
    public void setPushMessagingEnabled(boolean enabled) {
        if (getApplication() instanceof PushManagerInterface) {
            ((PushManagerInterface) getApplication()).setPushMessagingEnabled(enabled);
        }
    }

    @Override
    public String getAdvertisingId(boolean refresh) {
        // Null when the application cannot provide an advertising id.
        return getApplication() instanceof AdvertisingIdInterface ?
                ((AdvertisingIdInterface) getApplication()).getAdvertisingId(refresh) : null;
    }

    //endregion

    //region RegistrationFeatureProvider

    @Override
    public void showWebsite(String url, int backgroundColor, int textColor) {
        // The registration client may rewrite the link first; the page opens in a separate
        // activity hosting a WebLinkFragment.
        url = _registrationClient != null ? _registrationClient.processWebLink(url) : url;
        Bundle args = WebLinkFragment.createArguments(url, backgroundColor, textColor);
        startActivity(FragmentContainerActivity.createIntent(this, WebLinkFragment.class.getName(), args));
    }

    @Override
    public void loginStarted() {
        _isRegistrationLoginActive = true;
        // Locking the drawer closed keeps the menu out of reach during login; onBackPressed also
        // sends the task to the background meanwhile.
        _drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    @Override
    public void loginFinished(boolean success) {
        _isRegistrationLoginActive = false;
        _drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    @Override
    public void onSessionStarted(boolean firstRun) {
        if (firstRun && _registrationClient != null) {
            // The welcome screen appears only on a first run, in the full-screen container.
            _registrationClient.showWelcome(R.id.mainFullscreenContent);
        }
    }

    @Override
    public void onSessionError(String error) {
        Log.w(TAG, "Registration session error: " + error);
        // After a session error registration is dropped for this activity: the client is cleared
        // and the menu rebuilt without filtering.
        _registrationClient = null;
        updateMenu();
    }

    @Override
    public void onUserLevelChanged() {
        // The user level can change which features the client allows, so the menu is rebuilt.
        updateMenu();
    }

    //endregion

    //region BackButtonInterceptorInterface, PlayServicesSupportProvider

    @Override
    public void addBackButtonInterceptor(OnBackButtonInterceptedInterface interceptor) {
        // Added last means served first in onBackPressed.
        _backButtonInterceptors.add(interceptor);
    }

    @Override
    public void removeBackButtonInterceptor(OnBackButtonInterceptedInterface interceptor) {
        _backButtonInterceptors.remove(interceptor);
    }

    @Override
    public void startResolutionForResult(Fragment fragment, ResolvableApiException exception, int requestCode)
            throws IntentSender.SendIntentException {
        // Started from the fragment, so that the result goes to its onActivityResult
        fragment.startIntentSenderForResult(exception.getResolution().getIntentSender(), requestCode,
                null, 0, 0, 0, null);
    }

    //endregion
}
