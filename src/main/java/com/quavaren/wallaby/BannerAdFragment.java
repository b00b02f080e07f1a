/*
 * Shows one banner ad from the feature passed to newInstance, either a Google Ad Manager view or a
 * WebView filled with HTML fetched through the host's Volley queue. The host context must supply
 * feature support, the request queue and event tracking, and onAttach reads the feature and
 * converts its refresh rate to milliseconds. A positive rate drives a timed loop through
 * _refreshRunnable on the main-thread handler, a negative rate refreshes whenever the menu
 * changes, and zero loads the ad once. For web ads the loop is continued by onResponse and
 * onErrorResponse, so each wait starts only after the previous fetch ends. Clicks are logged, and
 * links from the web ad open in the app or in an external activity.
 */
package com.quavaren.wallaby;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.quavaren.registration.RegistrationClient;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.feature.BannerAd;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.MenuChangeListener;
import com.talvetix.view.AlertDialogFragment;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A {@link Fragment} that displays an ad.
 */
public class BannerAdFragment extends Fragment implements Response.Listener<String>, Response.ErrorListener, MenuChangeListener {
    private static final String TAG = BannerAdFragment.class.getSimpleName();

    /**
     * Shared by the random custom-targeting values and the random number passed into each web ad
     * link.
     */
    @SuppressLint("TrulyRandom") private final SecureRandom _randomGenerator = new SecureRandom();
    /**
     * Filled in onAttach from the default display and passed to getHeight in addAdToView; it stays
     * zero-filled if no activity is available then.
     */
    private final DisplayMetrics _displayMetrics = new DisplayMetrics();

    private EventTrackerInterface _eventTracker;
    private VolleyProvider _volleyProvider;
    private FeatureSupportInterface _featureSupport;
    private BannerAd _feature;

    /**
     * Refresh period derived from the feature's rate in seconds; above zero means timed refresh,
     * below zero means refresh on menu change, zero means a single load.
     */
    private long _refreshMilliseconds = 0;
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private final Runnable _refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // Dropping any queued copy first keeps at most one pending run, even when onMenuChange
            // or onResume posts while another is already scheduled.
            _handler.removeCallbacks(this);
            refresh();
            if (BannerAdFragment.this._refreshMilliseconds > 0) {
                // Web ads are re-posted after each response; other providers are re-posted here.
                if (BannerAdFragment.this._feature.getAdProvider() != BannerAd.AdProvider.LIVE_247) {
                    _handler.postDelayed(this, BannerAdFragment.this._refreshMilliseconds);
                }
            }
        }
    };

    /**
     * Looked up lazily on the first web request and then reused for every later link.
     */
    private String _ipAddress;
    private FrameLayout _adContainer;

    private AdManagerAdView _googleAdView;
    private WebView _webView;

    public BannerAdFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance with the provided banner ad feature.
     */
    public static BannerAdFragment newInstance(BannerAd feature) {
        BannerAdFragment fragment = new BannerAdFragment();
        Bundle args = new Bundle(1);
        // This key must match the one onAttach reads back, or onAttach throws.
        args.putParcelable("com.quavaren.wallaby.feature", feature);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Each cast fails if the context lacks that interface, and the catch rethrows one
            // message naming all three requirements.
            _featureSupport = (FeatureSupportInterface) context;
            _volleyProvider = (VolleyProvider) context;
            _eventTracker = (EventTrackerInterface) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement "
                    + FeatureSupportInterface.class.getSimpleName() + ", "
                    + VolleyProvider.class.getSimpleName() + ", and "
                    + EventTrackerInterface.class.getSimpleName());
        }

        // A fragment created without newInstance has no arguments and fails here with "Missing
        // data".
        _feature = getArguments() != null ? (BannerAd) getArguments().getParcelable("com.quavaren.wallaby.feature") : null;
        if (_feature == null) {
            throw new RuntimeException("Missing data");
        }

        // For example a rate of 30 gives 30000 ms, and a negative rate stays negative, which
        // selects menu-change refresh.
        _refreshMilliseconds = _feature.getRefreshRate() * 1000L;

        Activity activity = getActivity();
        if (activity != null) {
            activity.getWindowManager().getDefaultDisplay().getMetrics(_displayMetrics);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (getContext() == null) {
            return null;
        }

        _adContainer = new FrameLayout(getContext());
        _adContainer.setBackgroundColor(FeatureColors.getColorOrDefault(_feature.getColors().getBackground(), Color.WHITE));

        ViewGroup.LayoutParams containerParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );

        // Only GOOGLE and LIVE_247 get a view; any other provider leaves the container empty.
        switch (_feature.getAdProvider()) {
            case GOOGLE:
                createGoogleView();
                // createGoogleView returns without building a view when there is no context, so
                // the add is skipped.
                if (_googleAdView != null) {
                    addAdToView(_googleAdView);
                }
                break;
            case LIVE_247:
                createWebView();
                addAdToView(_webView);
                break;
        }

        // Fill parent with the frame container
        _adContainer.setLayoutParams(containerParams);

        // Return frame container
        return _adContainer;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        switch (_feature.getAdProvider()) {
            case GOOGLE:
                // Load the first ad request now.
                if (_googleAdView != null) {
                    _googleAdView.loadAd(buildGoogleRequest());
                }
                break;
            case LIVE_247:
                // With a positive rate the first web fetch comes from onResume posting
                // _refreshRunnable, so loading here too would fetch twice.
                if (_refreshMilliseconds <= 0) {
                    // WebView only loads once when refresh is not set.
                    // When refresh is set, it is loaded first in the refresh runnable on resume.
                    startWebRequest();
                }
                break;
        }
    }

    private AdManagerAdRequest buildGoogleRequest() {
        AdManagerAdRequest.Builder builder = new AdManagerAdRequest.Builder();

        // Manually handled randomization targeting
        Map<String, String> targetingData = _feature.getTargeting();
        if (targetingData != null && !targetingData.isEmpty()) {
            // Values shaped like "[randomNo_1_10]" are replaced by a fresh random number between
            // the two bounds on every request.
            final Pattern rangePattern = Pattern.compile("^\\[randomNo_(\\d+)_(\\d+)]$");
            for (Map.Entry<String, String> entry : targetingData.entrySet()) {
                Matcher matcher = rangePattern.matcher(entry.getValue());
                if (matcher.matches()) {
                    final String minString = matcher.group(1);
                    final String maxString = matcher.group(2);
                    if (minString != null && maxString != null) {
                        try {
                            final int minimum = Integer.parseInt(minString);
                            final int maximum = Integer.parseInt(maxString);
                            // If the minimum is not below the maximum, for example
                            // "[randomNo_5_5]", the key is left out of the request entirely.
                            if (minimum < maximum) {
                                // nextInt(max - min + 1) yields 0..(max - min), so
                                // "[randomNo_1_10]" gives nextInt(10), that is 0..9, plus 1, which
                                // is 1..10 inclusive.
                                int value = minimum + _randomGenerator.nextInt(maximum - minimum + 1);
                                Log.d(TAG, "Targeting: " + entry.getKey() + " = " + entry.getValue() + " -> " + value);
                                builder.addCustomTargeting(entry.getKey(), String.valueOf(value));
                            }
                        } catch (NumberFormatException e) {
                            // Reached when a bound has more digits than an int can hold; the key
                            // is then omitted.
                            Log.d(TAG, "Failed parsing min/max random " + minString + " / " + maxString, e);
                        }
                    }
                } else {
                    Log.d(TAG, "Targeting: " + entry.getKey() + " = " + entry.getValue());
                    // Values that do not match the range pattern are sent unchanged.
                    builder.addCustomTargeting(entry.getKey(), entry.getValue());
                }
            }
        }

        return builder.build();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (_googleAdView != null) {
            _googleAdView.resume();
        }
        // Posting without delay makes the first refresh happen immediately on resume; for web ads
        // this is their first load.
        if (_refreshMilliseconds > 0) {
            _handler.post(_refreshRunnable);
        } else if (_refreshMilliseconds < 0) {
            // Refresh on menu change
            _featureSupport.registerMenuChangeListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (_googleAdView != null) {
            _googleAdView.pause();
        }
        // Stops the timed loop while paused; onResume starts it again with an immediate refresh.
        _handler.removeCallbacks(_refreshRunnable);
        if (_refreshMilliseconds < 0) {
            // Refresh on menu change
            _featureSupport.unregisterMenuChangeListener(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (_googleAdView != null) {
            _googleAdView.destroy();
        }
        // Cancels every pending web request tagged with this fragment in startWebRequest.
        _volleyProvider.getRequestQueue().cancelAll(this);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Stays -1 when the failure had no HTTP response, for example a timeout.
        int status = -1;
        if (error.networkResponse != null) {
            status = error.networkResponse.statusCode;
        }
        Log.e(TAG, error.getClass().getSimpleName() + " (" + status + "): " + error.getMessage(), error);
        // Re-posting after a failure keeps the web refresh loop alive; without it one failed fetch
        // would end refreshing.
        if (_refreshMilliseconds > 0) {
            _handler.postDelayed(_refreshRunnable, _refreshMilliseconds);
        }
    }

    @Override
    public void onResponse(String content) {
        // The fetched markup is wrapped in a page whose style zeroes margin and padding so the ad
        // fills its fixed-size view; the base URL is null.
        _webView.loadDataWithBaseURL(null, "<html><head><style>* {margin:0;padding:0;}</style></head><body>" + content + "</body></html>", "text/html", "UTF-8", null);
        if (_refreshMilliseconds > 0) {
            _handler.postDelayed(_refreshRunnable, _refreshMilliseconds);
        }
    }

    // MenuChangeListener Implementation
    @Override
    public void onMenuChange(Feature newRoot) {
        // Removing first and posting without delay forces an immediate refresh; with a negative
        // rate the runnable does not re-post itself, so this is a single reload.
        _handler.removeCallbacks(_refreshRunnable);
        _handler.post(_refreshRunnable);
    }
    // end MenuChangeListener Implementation

    private void logAdClick() {
        // The feature name is the event value, so clicks are counted per banner.
        _eventTracker.logEvent(EventTrackerInterface.EventType.AD_CLICK, _feature.getName());
    }

    private void refresh() {
        // Shared by the timed loop and menu-change refresh; a Google view with no instance is
        // skipped.
        switch (_feature.getAdProvider()) {
            case GOOGLE:
                if (_googleAdView != null) {
                    _googleAdView.loadAd(buildGoogleRequest());
                }
                break;
            case LIVE_247:
                startWebRequest();
                break;
        }
    }

    private void startWebRequest() {
        RequestQueue queue = _volleyProvider.getRequestQueue();
        // Only the newest fetch may deliver content; an earlier response still in flight is
        // dropped.
        queue.cancelAll(this); // Cancel the last request

        if (_ipAddress == null) {
            _ipAddress = getIpAddress();
        }

        // A new random int goes into every link along with the cached address, and the
        // registration client may rewrite the link when present.
        String link = _feature.getLink(String.valueOf(_randomGenerator.nextInt()), _ipAddress);
        RegistrationClient client = _featureSupport.getRegistrationClient();
        if (client != null) {
            link = client.processWebLink(link);
        }
        StringRequest request = new StringRequest(link, this, this);

        // This tag is what cancelAll(this) here and in onDestroy matches.
        request.setTag(this);
        queue.add(request);
    }

    private void createGoogleView() {

        // Without a context no view is made, and later code checks _googleAdView for null.
        if (getContext() == null) {
            return;
        }

        _googleAdView = new AdManagerAdView(getContext());
        _googleAdView.setAdUnitId(_feature.getAdUnit());

        // Large banner for a height of 100, standard banner otherwise
        if (_feature.getHeight(null) == 100) {
            _googleAdView.setAdSize(AdSize.LARGE_BANNER);
        } else {
            _googleAdView.setAdSize(AdSize.BANNER);
        }

        _googleAdView.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                //user clicked on a banner
                logAdClick();
            }
        });
    }

    /**
     * JavaScript and DOM storage are turned on for the fetched ad markup.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void createWebView() {
        _webView = new WebView(requireContext());

        WebSettings webSettings = _webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        _webView.setWebViewClient(new WebViewClient(){

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A null URL is consumed and nothing is opened.
                if (url == null) {
                    return true;
                }
                // Every navigation out of the ad counts as a click and is handled by the app;
                // returning true at the end keeps the WebView itself from navigating.
                logAdClick();
                RegistrationClient client = _featureSupport.getRegistrationClient();
                if (client != null) {
                    url = client.processWebLink(url);
                }
                // Opens in-app only when the display type is not EXTERNAL and the URL starts with
                // "http" in any case, which includes https; other schemes always go to an external
                // activity.
                if (_feature.getContentDisplayType() != Feature.DetailDisplayType.EXTERNAL && url.toLowerCase(Locale.US).startsWith("http")) {
                    FeatureColors colors = _feature.getColors();
                    int background = colors.getBackground();
                    int foreground = colors.getForeground();
                    Fragment fragment = WebLinkFragment.newInstance(url, background, foreground);
                    _featureSupport.showFeatureContentFragment(BannerAdFragment.this, _feature, _feature.getContentDisplayType(), fragment);
                } else {
                    Intent externalIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(externalIntent);
                    } catch (ActivityNotFoundException e) {
                        // No activity can handle the URL, so an alert dialog is shown instead of
                        // crashing.
                        _featureSupport.showFeatureDialogFragment(_feature, AlertDialogFragment.newInstance(R.string.feature_banner_ad_no_activity, false));
                    }
                }
                return true;
            }
        });
    }

    private void addAdToView(View view) {
        // Width comes from a dimension resource and height from the feature scaled by the display
        // metrics, and the ad is centered in the container.
        int webWidth = getResources().getDimensionPixelSize(R.dimen.feature_banner_ad_web_width);
        // Centered in parent FrameLayout
        int height = _feature.getHeight(_displayMetrics);
        FrameLayout.LayoutParams adParams = new FrameLayout.LayoutParams(
                webWidth,
                height,
                Gravity.CENTER
        );

        addAdToView(view, adParams);
    }

    private void addAdToView(View view, FrameLayout.LayoutParams adParams) {
        // Clearing first keeps exactly one ad view in the container.
        _adContainer.removeAllViews();
        _adContainer.addView(view, adParams);
    }

    /**
     * Walks every network interface, skips IPv6 and loopback addresses and returns the first
     * remaining address as text.
     */
    private static String getIpAddress() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface network = interfaces.nextElement();
                Enumeration<InetAddress> addresses = network.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    if (address instanceof Inet6Address) {
                        continue;
                    }
                    if (!address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            Log.e(TAG, "SocketException getting IP address: " + e.getMessage(), e);
        }

        // Returned when no suitable address exists or interface listing fails.
        return "0.0.0.0";
    }
}
