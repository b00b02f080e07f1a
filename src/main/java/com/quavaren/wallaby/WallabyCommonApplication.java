/*
 * Serves as the app-wide Android base class: it keeps the push setting, the advertising ID and
 * shared networking objects, and hands out process-wide state to the rest of the app. At startup
 * onCreate reads the stored push flag and passes it to the subclass's initializePush, whose result
 * getPushMessagingProvider then reports. The networking pieces are built lazily in a chain:
 * getImageLoader needs getRequestQueue, which needs getOkHttpClient. So the first image or request
 * call creates the client, which stamps a fixed User-Agent on every request.
 */
package com.quavaren.wallaby;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.multidex.MultiDexApplication;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.quavaren.media.companion.MediaFeatureProvider;
import com.quavaren.volley.CacheImageLoader;
import com.quavaren.volley.QuavaRenVolley;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.AppConfig;
import com.quavaren.wallaby.data.FeedItem;

import java.util.ArrayList;
import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public abstract class WallabyCommonApplication extends MultiDexApplication implements PushManagerInterface, AdvertisingIdInterface, VolleyProvider, MediaFeatureProvider {

    /**
     * Holds NONE until onCreate replaces it with whatever initializePush returns.
     */
    private PushProvider _pushProvider = PushProvider.NONE;
    private AdvertisingIdClient.Info _advertisingIdInfo;
    private RequestQueue _requestQueue;
    private ImageLoader _imageLoader;
    /**
     * Starts true for each new process and is cleared by the first isFreshLaunch call.
     */
    private boolean _freshLaunch = true;
    private ArrayList<FeedItem> _audioRssFeedItems;
    private AppConfig appConfig;
    private OkHttpClient okHttpClient;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("WallabyApplication", "onCreate");
        SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);
        // Uses the same file, key and default as isPushMessagingEnabled, so a fresh install starts
        // with push enabled.
        _pushProvider = initializePush(prefs.getBoolean("com.quavaren.wallaby.PUSH_MESSAGING_ENABLED", true));
    }

    /**
     * Subclasses set up push here; the boolean is the stored user choice.
     */
    protected abstract PushProvider initializePush(boolean enabled);
    
    @Override
    public PushProvider getPushMessagingProvider() {
        return _pushProvider;
    }

    @Override
    public boolean isPushMessagingEnabled() {
        SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);
        // Reads storage on each call, so a change made through setPushMessagingEnabled shows at
        // once, but _pushProvider is only re-initialized on the next onCreate.
        return prefs.getBoolean("com.quavaren.wallaby.PUSH_MESSAGING_ENABLED", true);
    }

    @Override
    public void setPushMessagingEnabled(boolean enabled) {
        SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);
        // apply() updates the in-memory preferences immediately and writes to disk in the
        // background.
        prefs.edit().putBoolean("com.quavaren.wallaby.PUSH_MESSAGING_ENABLED", enabled).apply();
    }
    
    @Override
    public void setAdvertisingIdInfo(AdvertisingIdClient.Info info) {
        _advertisingIdInfo = info;
    }

    @Override
    public String getAdvertisingId(boolean checkAdTracking) {
        // Null info gives null. With checkAdTracking true and limit-ad-tracking on, it also gives
        // null. With checkAdTracking false, the ID is returned regardless of that setting.
        return (_advertisingIdInfo != null && (!checkAdTracking || !_advertisingIdInfo.isLimitAdTrackingEnabled()))
                ? _advertisingIdInfo.getId() : null;
    }

    @Override
    public MediaLogger provideMediaLogger() {
        return null;
    }

    @Override
    public RequestQueue getRequestQueue() {
        if (_requestQueue == null) {
            // The queue is built on the shared client, so Volley traffic carries the same
            // User-Agent.
            _requestQueue = QuavaRenVolley.newOkHttpRequestQueue(this, getOkHttpClient());
        }
        return _requestQueue;
    }

    @Override
    public ImageLoader getImageLoader() {
        if (_imageLoader == null) {
            // Calling getRequestQueue here forces the queue and client to exist before the loader,
            // which caches bitmaps in the library's shared image cache.
            _imageLoader = new CacheImageLoader(getRequestQueue(), QuavaRenVolley.getSharedImageCache());
        }

        return _imageLoader;
    }

    /**
     * Returns the shared {@link OkHttpClient}, creating it on first use.
     *
     * <p>The client sets the User Agent to
     * "<em>app title</em>/<em>version number</em> <em>library title</em>/<em>library version</em>
     * (Android <em>version</em>; <em>device model</em> Build/<em>build id</em>)".
     *
     * @return the shared {@link OkHttpClient}
     */
    public OkHttpClient getOkHttpClient() {
        if (okHttpClient == null) {
            PackageInfo pInfo;
            try {
                // Looks up this app's own package; a NameNotFoundException is rethrown unchecked
                // rather than leaving the client unbuilt.
                pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                throw new RuntimeException(e);
            }
            // Locale.US keeps formatting independent of the device locale. The library version
            // string comes from formatting the version code into the version format resource.
            final String userAgent = String.format(Locale.US, "%s/%s %s/%s (Android %s; %s Build/%s)",
                    getString(R.string.app_name),
                    pInfo.versionName,
                    getString(R.string.wallaby_library_name),
                    getString(R.string.wallaby_library_version_format, getString(R.string.wallaby_version_code)),
                    Build.VERSION.RELEASE, Build.MODEL, Build.ID);

            okHttpClient = new OkHttpClient.Builder()
                    .addInterceptor(chain -> {
                        Request original = chain.request();
                        // header() replaces any User-Agent already set on the request instead of
                        // adding a second one.
                        Request request = original.newBuilder()
                                .header("User-Agent", userAgent)
                                .build();

                        return chain.proceed(request);
                    })
                    .build();
        }
        return okHttpClient;
    }

    /**
     * The default implementation returns <code>null</code>.
     *
     * @return an alternate {@link OkHttpClient}, or <code>null</code>
     */
    @Nullable
    @Override
    public OkHttpClient provideOkHttpClient() {
        return null;
    }

    public ArrayList<FeedItem> getAudioRssFeedItems() {
        return _audioRssFeedItems;
    }

    public void setAudioRssFeedItems(ArrayList<FeedItem> audioRssFeedItems) {
        // Stores the caller's list reference, so later changes to that list are seen by
        // getAudioRssFeedItems.
        this._audioRssFeedItems = audioRssFeedItems;
    }

    boolean isFreshLaunch() {
        // The first call returns true and clears the flag; every later call in the same process
        // returns false.
        if (_freshLaunch) {
            _freshLaunch = false;
            return true;
        }
        return false;
    }

    public AppConfig getAppConfig() {
        // Null until setAppConfig has been called.
        return appConfig;
    }

    public void setAppConfig(AppConfig appConfig) {
        this.appConfig = appConfig;
    }
}
