/*
 * Hosts one fragment, whose class name and arguments arrive as intent extras set by createIntent,
 * under a toolbar, and serves as the host that such fragments call back into. onCreate sets up the
 * toolbar, the application's shared Volley objects, analytics and the app configuration, then
 * builds the fragment on a fresh start. Later feature screens are stacked in the same container
 * with back stack entries. A registration login can lock navigation by hiding the menu and turning
 * back into sending the task to the background. Many host callbacks fall back to empty or default
 * results when the app configuration is null.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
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
import com.quavaren.wallaby.data.Shareable;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureContainerFragment;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.FeatureWithNav;
import com.quavaren.wallaby.feature.MenuChangeListener;
import com.quavaren.wallaby.feature.Registration;
import com.quavaren.wallaby.util.ActionBarConfigurator;
import com.quavaren.wallaby.util.AnalyticsUtil;
import com.quavaren.wallaby.util.ShareUtil;

import java.util.ArrayList;
import java.util.Objects;

public class FragmentContainerActivity extends AppCompatActivity implements VolleyProvider, ShareProvider,
        EventTrackerInterface, FeatureSupportInterface, RegistrationFeatureProvider {

    private RequestQueue _requestQueue;
    private ImageLoader _imageLoader;
    private Toolbar _toolbar;
    private SharedPreferences _sharedPreferences;
    private AppConfig _appConfig;
    private ShareUtil _shareUtil;
    private AnalyticsUtil _analyticsUtil;
    /**
     * Created on demand by getRegistrationClient and cleared on a session error, so the next call
     * rebuilds it.
     */
    private RegistrationClient registrationClient;
    /**
     * True between loginStarted and loginFinished; the menu and the back handling read it.
     */
    private boolean isRegistrationLoginActive;

    /**
     * onCreate reads the same two extra keys back. The class must be a Fragment with a public
     * no-argument constructor, or onCreate throws.
     */
    public static Intent createIntent(Context context, String className, Bundle args) {
        Intent intent = new Intent(context, FragmentContainerActivity.class);
        intent.putExtra("com.quavaren.wallaby.fragmentClass", className);
        intent.putExtra("com.quavaren.wallaby.fragmentArgs", args);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragment_container);

        _toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(_toolbar);

        _sharedPreferences = getSharedPreferences("settings", MODE_PRIVATE);

        initializeVolley();

        _appConfig = ((WallabyCommonApplication) getApplication()).getAppConfig();

        // On recreation the fragment manager restores the hosted fragments itself, so only
        // analytics and the toolbar are set up again; adding a fragment here would stack a
        // duplicate.
        if (savedInstanceState != null) {
            _analyticsUtil = new AnalyticsUtil(this, _appConfig);
            _analyticsUtil.initialize(_sharedPreferences, false);

            configureActionBar();
        } else {
            final Intent intent = getIntent();

            if (_appConfig != null) {
                _analyticsUtil = new AnalyticsUtil(this, _appConfig);
                _analyticsUtil.initialize(_sharedPreferences, false);
            }

            configureActionBar();

            // The activity has nothing to show without a fragment class, so a missing name fails
            // at once.
            if (!intent.hasExtra("com.quavaren.wallaby.fragmentClass")) {
                throw new RuntimeException("Missing fragment class name.");
            }

            try {
                Class<?> fragmentClass = Class.forName(Objects.requireNonNull(intent
                        .getStringExtra("com.quavaren.wallaby.fragmentClass")));
                // asSubclass throws ClassCastException, which is not caught here, if the named
                // class is not a Fragment.
                Fragment fragment = fragmentClass.asSubclass(Fragment.class).newInstance();

                if (intent.hasExtra("com.quavaren.wallaby.fragmentArgs")) {
                    Bundle args = intent.getParcelableExtra("com.quavaren.wallaby.fragmentArgs");
                    if (args != null) {
                        // Marks the arguments so the fragment can tell it runs inside a container
                        // activity. When no argument bundle is passed, the fragment gets no
                        // arguments and the marker is absent.
                        args.putBoolean("com.quavaren.wallaby.fragmentInContainer", true);
                        fragment.setArguments(args);
                    }
                }

                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

                fragmentTransaction.add(R.id.fragmentContainerContainer, fragment);

                // As primary navigation fragment, its child fragment manager handles back presses
                // before the activity's own back stack.
                if (fragment instanceof FeatureWithNav) {
                    fragmentTransaction.setPrimaryNavigationFragment(fragment);
                }

                fragmentTransaction.commit();
            } catch (InstantiationException e) {
                throw new RuntimeException("Failed to instantiate fragment", e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException("Default constructor not public", e);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException("Could not find fragment class: " +
                        intent.getStringExtra("com.quavaren.wallaby.fragmentClass"), e);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (_analyticsUtil != null) {
            _analyticsUtil.onResume(_sharedPreferences);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (_requestQueue != null) {
            // Cancels Volley requests tagged with this activity, so their responses are not
            // delivered once the screen is stopped.
            _requestQueue.cancelAll(this);
        }

        if (_analyticsUtil != null) {
            _analyticsUtil.onStop();
        }
    }

    private void configureActionBar() {
        // Toolbar settings come from the app configuration when it exists, otherwise from the
        // saved settings preferences.
        if (_appConfig != null) {
            ActionBarConfigurator.configureToolbar(this, _toolbar, _imageLoader,
                    _appConfig.getSettings());
        } else {
            ActionBarConfigurator.configureToolbar(this, _toolbar, _imageLoader, _sharedPreferences);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Hide the menu when logging in
        int menuSize = menu.size();

        // This runs again after each supportInvalidateOptionsMenu from loginStarted and
        // loginFinished, so items stay hidden for the whole login and reappear after it.
        for (int i = 0; i < menuSize; i++) {
            menu.getItem(i).setVisible(!isRegistrationLoginActive);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The 'up' button acts like back
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The registration client gets the first chance, and a true result means it consumed the
        // press. The up button also lands here through onOptionsItemSelected.
        if (registrationClient == null || !registrationClient.onBackPressed()) {
            if (isRegistrationLoginActive) {
                // Don't allow back out of login, instead push to background
                moveTaskToBack(true);
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public RequestQueue getRequestQueue() {
        // initializeVolley fills only the fields that are still null, so repeated calls return the
        // same application-wide objects.
        initializeVolley();
        return _requestQueue;
    }

    @Override
    public ImageLoader getImageLoader() {
        initializeVolley();
        return _imageLoader;
    }

    @Override
    public void shareItem(Shareable item) {
        // Created on the first share and reused after that.
        if (_shareUtil == null) {
            _shareUtil = new ShareUtil(this);
        }

        _shareUtil.shareItem(item);
    }

    @Override
    public String getStoreUrl() {
        return _appConfig == null ? null : _appConfig.getSettings().storeUrl;
    }

    @Override
    public void logEvent(EventType eventType, String... params) {
        if (_analyticsUtil != null) {
            _analyticsUtil.logEvent(eventType, params);
        }
    }

    @Override
    public void showFeatureFragment(Feature feature, Fragment fragment) {
        final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // Each shown fragment is added on top of the current one with a back stack entry. Back
        // removes it and reveals the previous screen, which stays in the container underneath.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.add(R.id.fragmentContainerContainer, fragment);

        if (fragment instanceof FeatureWithNav) {
            fragmentTransaction.setPrimaryNavigationFragment(fragment);
        }

        fragmentTransaction.commit();
    }

    @Override
    public void showFeatureDialogFragment(Feature feature, DialogFragment fragment) {
        // Shown as a dialog over the current screen instead of in the container.
        fragment.show(getSupportFragmentManager(), "dialog feature");
    }

    @Override
    public void showFeatureContentFragment(Feature feature, Feature.DetailDisplayType displayType, Fragment fragment) {
        final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.add(R.id.fragmentContainerContainer, fragment);

        if (fragment instanceof FeatureWithNav) {
            fragmentTransaction.setPrimaryNavigationFragment(fragment);
        }

        fragmentTransaction.commit();
    }

    @Override
    public void onSessionStarted(boolean isNewSession) {
        // no op
    }

    @Override
    public void onSessionError(String errorMsg) {
        // Dropping the client makes the next getRegistrationClient call build a fresh one.
        registrationClient = null;
    }

    @Override
    public void onUserLevelChanged() {
        // no op
    }

    @Override
    public void loginStarted() {
        isRegistrationLoginActive = true;

        // Removing the up arrow matches the blocked back navigation while login runs;
        // loginFinished restores it.
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
        }

        supportInvalidateOptionsMenu();
    }

    @Override
    public void loginFinished(boolean wasLoggedIn) {
        isRegistrationLoginActive = false;

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        supportInvalidateOptionsMenu();
    }

    @Override
    public void showWebsite(String url, int color, int textColor) {
        // The registration client may rewrite the link before it is opened. WebLinkFragment then
        // shows the page in a new instance of this activity.
        url = registrationClient != null ? registrationClient.processWebLink(url) : url;
        Bundle args = WebLinkFragment.createArguments(url, textColor, color);
        startActivity(createIntent(this, WebLinkFragment.class.getName(), args));
    }

    @Override
    public void showMenu() {
        // no op
    }

    @Override
    public void registerMenuChangeListener(MenuChangeListener menuChangeListener) {
        // no op
    }

    @Override
    public void unregisterMenuChangeListener(MenuChangeListener menuChangeListener) {
        // no op
    }

    @Override
    public boolean isSplashAdComplete(Runnable listener) {
        // This host never shows a splash ad, so callers are told it is done and the listener is
        // not kept.
        return true;
    }

    @Override
    public void showActionsDialog() {
        // no op
    }

    /**
     * Walks up the parent chain recursively and returns the nearest FeatureContainerFragment
     * ancestor, never the passed fragment itself. For example, a fragment inside B inside
     * container C yields C, while a top-level fragment or null yields null.
     */
    private static FeatureContainerFragment findContainerFragment(Fragment fragment) {
        Fragment parent = fragment != null ? fragment.getParentFragment() : null;

        if (parent != null) {
            Log.d(FragmentContainerActivity.class.getSimpleName(), "findContainerFragment checking " +
                    parent.getClass().getSimpleName());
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
        // A containing feature fragment, when one exists, decides how to show the content;
        // otherwise the fragment is stacked in this activity's container, as in the other
        // overload.
        final FeatureContainerFragment containerFragment = findContainerFragment(currentFragment);

        if (containerFragment != null) {
            Log.d(FragmentContainerActivity.class.getSimpleName(), "showFeatureContentFragment " +
                    "using found container " + containerFragment.getClass().getSimpleName());
            containerFragment.showFeatureContentFragment(fragment, displayType);
        } else {
            Log.d(FragmentContainerActivity.class.getSimpleName(), "showFeatureContentFragment " +
                    "with no container fragment");
            final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.add(R.id.fragmentContainerContainer, fragment);

            if (fragment instanceof FeatureWithNav) {
                fragmentTransaction.setPrimaryNavigationFragment(fragment);
            }

            fragmentTransaction.commit();
        }
    }

    @Override
    public void showHome() {
        // Goes up to the parent activity declared for this activity in the manifest.
        NavUtils.navigateUpFromSameTask(this);
    }

    @Override
    public int getContentAreaHeight() {
        View containerView = findViewById(R.id.fragmentContainerContainer);
        // Returns zero until the container has been laid out, or when the view is absent.
        return containerView == null ? 0 : containerView.getHeight();
    }

    @Override
    public ArrayList<Feature> getFeaturesOfType(Feature.FeatureType type) {
        // With no app configuration, feature lookups return an empty list instead of null.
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
        // The application is passed only when it implements PushManagerInterface; otherwise the
        // API is built with null.
        return ApiType.getApiOfType(apiType, _appConfig, getApplication() instanceof PushManagerInterface ?
                (PushManagerInterface) getApplication() : null);
    }

    @Override
    public RegistrationClient getRegistrationClient() {
        // Built once and then cached. If the configuration, the registration API or the
        // registration feature is missing, it stays null and is tried again on the next call.
        if (registrationClient == null) {
            RegistrationApi api = _appConfig != null ? _appConfig.getRegistrationApi() : null;

            if (api != null) {
                Registration feature = _appConfig.getRegistrationFeature();

                if (feature != null) {
                    registrationClient = api.getClient(this, this, feature);
                }
            }
        }

        return registrationClient;
    }

    @Override
    public boolean hasPushMessaging() {
        // Returns false both when the application lacks push support and when its provider is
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
        return getApplication() instanceof AdvertisingIdInterface ?
                ((AdvertisingIdInterface) getApplication()).getAdvertisingId(refresh) : null;
    }

    @Override
    public void quit() {
        finish();
    }

    private void initializeVolley() {
        if (_requestQueue == null) {
            // Assumes the application implements VolleyProvider, and keeps references to the
            // application's shared queue and loader instead of creating its own.
            _requestQueue = ((VolleyProvider) getApplication()).getRequestQueue();
        }

        if (_imageLoader == null) {
            _imageLoader = ((VolleyProvider) getApplication()).getImageLoader();
        }
    }
}
