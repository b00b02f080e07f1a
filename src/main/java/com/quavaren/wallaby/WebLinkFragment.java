/*
 * Shows a web page in a WebView configured from an arguments Bundle that the static
 * createArguments helpers build, with a tinted bar of back, forward and share buttons. Link
 * navigation is filtered in order: a capture prefix ends the hosting activity with the URL as its
 * result, and mailto, tel, intent and video or audio links go to other activities instead of
 * loading. After each page finishes, a "#native_command=" fragment in its URL can pause or resume
 * an audio stream through AudioManager. A pause that arrives before AudioManager connects is held
 * in a flag and carried out in onConnected. The hosting context must implement ShareProvider, and
 * the view binding exists only between onCreateView and onDestroyView.
 */
package com.quavaren.wallaby;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.annotation.ColorInt;
import androidx.fragment.app.Fragment;

import com.quavaren.wallaby.data.SimpleShareable;
import com.quavaren.wallaby.databinding.FragmentWebLinkBinding;
import com.quavaren.wallaby.util.AudioManager;
import com.talvetix.activity.VideoPlayerActivity;

import java.net.URISyntaxException;

/**
 * Shows a web page in a WebView with optional back, forward and share buttons.
 */
public class WebLinkFragment extends Fragment {
    private static final String TAG = "WebLinkFragment";

    /**
     * Set in onCreateView and nulled in onDestroyView; goBack, goForward, doShare, onResume and
     * onPause use it without a null check, so they must only run while the view exists.
     */
    private FragmentWebLinkBinding binding;

    /**
     * Created in onAttach with an onConnected override that applies a pause requested before the
     * connection was ready.
     */
    private AudioManager audioManager;
    /**
     * The attached context itself; doShare hands every share request to it.
     */
    private ShareProvider _shareProvider;
    /**
     * Set only when pauseStream actually stopped a playing stream, so resumeStream restarts
     * playback only in that case.
     */
    private boolean _wasPlaying;
    /**
     * Records a pause requested while audioManager was not yet connected; consumed by onConnected
     * and cancelled by resumeStream.
     */
    private boolean _pauseOnBind;

    /**
     * A navigation whose URL starts with this prefix is not loaded but returned as the activity
     * result; null turns capture off.
     */
    private String _captureUrl;
    /**
     * Extra key under which the captured URL is put in the result Intent.
     */
    private String _returnValueKey;

    /**
     * Colors are hex strings without a leading '#'; createArguments decides what happens to values
     * that do not parse.
     */
    public static WebLinkFragment newInstance(String url, String background, String foreground,
                                              boolean hideNavButtons, int rowHeight) {
        WebLinkFragment fragment = new WebLinkFragment();
        fragment.setArguments(createArguments(url, background, foreground, hideNavButtons, rowHeight));
        return fragment;
    }

    /**
     * Takes ready color ints and sets no row height or hide flag, so onCreateView reads those as 0
     * and false.
     */
    public static WebLinkFragment newInstance(String url, @ColorInt int background, @ColorInt int foreground) {
        WebLinkFragment fragment = new WebLinkFragment();
        fragment.setArguments(createArguments(url, background, foreground));
        return fragment;
    }

    /**
     * Each color gets a '#' prefix before parsing, so "FF0000" becomes Color.parseColor("#FF0000")
     * = 0xFFFF0000. An unparseable color is logged and its key left out, so onCreateView falls
     * back to a white foreground or black background.
     */
    public static Bundle createArguments(String url, String background, String foreground,
                                         boolean hideNavButtons, int rowHeight) {
        Bundle bundle = new Bundle(5);
        bundle.putString("com.quavaren.wallaby.webLinkUrl", url);
        bundle.putBoolean("com.quavaren.wallaby.webLinkHideNavButtons", hideNavButtons);
        bundle.putInt("com.quavaren.wallaby.webLinkRowHeight", rowHeight);

        try {
            bundle.putInt("com.quavaren.wallaby.webLinkBackground", Color.parseColor("#" + background));
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Invalid background color: " + background);
        }

        try {
            bundle.putInt("com.quavaren.wallaby.webLinkForeground", Color.parseColor("#" + foreground));
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Invalid foreground color: " + foreground);
        }

        return bundle;
    }

    /**
     * Puts no row height, hide flag or capture keys; onCreateView reads those as 0, false and
     * null.
     */
    public static Bundle createArguments(String url, @ColorInt int background, @ColorInt int foreground) {
        Bundle bundle = new Bundle(3);
        bundle.putString("com.quavaren.wallaby.webLinkUrl", url);
        bundle.putInt("com.quavaren.wallaby.webLinkBackground", background);
        bundle.putInt("com.quavaren.wallaby.webLinkForeground", foreground);

        return bundle;
    }


    /**
     * Adds the capture prefix and result key that shouldOverrideUrlLoading uses to finish the
     * hosting activity with the matched URL.
     */
    public static Bundle createArguments(String url, @ColorInt int background, @ColorInt int foreground,
                                         String captureUrl, String returnValueKey) {
        Bundle bundle = new Bundle(5);
        bundle.putString("com.quavaren.wallaby.webLinkUrl", url);
        bundle.putInt("com.quavaren.wallaby.webLinkBackground", background);
        bundle.putInt("com.quavaren.wallaby.webLinkForeground", foreground);
        bundle.putString("com.quavaren.wallaby.webLinkCaptureUrl", captureUrl);
        bundle.putString("com.quavaren.wallaby.webLinkReturnValueKey", returnValueKey);

        return bundle;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host context does not implement ShareProvider.
        _shareProvider = (ShareProvider) context;

        // The override applies a pause command that arrived before the connection once onConnected
        // fires.
        audioManager = new AudioManager(context, this) {
            @Override
            protected void onConnected() {
                // The flag is cleared before pauseStream runs so the deferred request is applied
                // once.
                if (_pauseOnBind) {
                    _pauseOnBind = false;
                    pauseStream();
                }
            }
        };
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentWebLinkBinding.inflate(inflater, container, false);
        View v = binding.getRoot();

        Bundle args = getArguments();
        // Arguments are required; a fragment created without them fails here when its view is
        // built.
        if (args == null) throw new IllegalArgumentException("missing data");

        // Row height is in dp; 0, the default when the key is absent, keeps the layout's own
        // height.
        int rowHeight = args.getInt("com.quavaren.wallaby.webLinkRowHeight");
        if (rowHeight > 0) {
            // Converts dp to pixels rounded to nearest: 33 dp at density 1.5 gives 49.5, plus 0.5
            // is 50.0, cast to 50.
            rowHeight = (int)(rowHeight * getResources().getDisplayMetrics().density + 0.5);
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            // The root is inflated without attaching to the container, so it can lack layout
            // params; a match-parent width is then supplied.
            if (lp == null) {
                Log.d(TAG, "row height set with null layout params, using height " +
                        args.getInt("com.quavaren.wallaby.webLinkRowHeight") + " -> " + rowHeight);
                lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight);
            } else {
                Log.d(TAG, "row height set with existing layout params, using height " +
                        args.getInt("com.quavaren.wallaby.webLinkRowHeight") + " -> " + rowHeight);
                lp.height = rowHeight;
            }
            v.setLayoutParams(lp);
        }

        _captureUrl = args.getString("com.quavaren.wallaby.webLinkCaptureUrl");
        _returnValueKey = args.getString("com.quavaren.wallaby.webLinkReturnValueKey");

        WebSettings webSettings = binding.webLinkWebView.getSettings();
        // JavaScript and DOM storage are enabled whatever the optional settings bundle contains.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        // An optional nested bundle overrides single settings; none of the createArguments helpers
        // put this key.
        Bundle webSettingsData = args.getBundle("com.quavaren.wallaby.webSettings");
        if (webSettingsData != null) {
            applyWebSettingsBundle(webSettings, webSettingsData);
        } else {
            // Without a settings bundle, pages get a wide viewport and are zoomed out to fit the
            // width.
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);
        }

        // The WebView's default user agent is passed as the format argument of
        // settings_user_agent_format.
        webSettings.setUserAgentString(getString(R.string.settings_user_agent_format, webSettings.getUserAgentString()));

        binding.webLinkWebView.setWebChromeClient(new MyWebChromeClient());
        binding.webLinkWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Page callbacks can arrive after detach or after the view is destroyed; both
                // checks keep them off a null activity or binding.
                if (getActivity() == null || binding == null) return;
                binding.webLinkProgress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (getActivity() == null) return;
                if (binding != null) {
                    binding.webLinkProgress.clearAnimation();
                    binding.webLinkProgress.setVisibility(View.GONE);
                    // Button enabled state is refreshed from the history after each page load.
                    binding.webLinkBackButton.setEnabled(view.canGoBack());
                    binding.webLinkForwardButton.setEnabled(view.canGoForward());
                }

                // Runs even when the binding is gone, as long as an activity is attached, so a
                // native command still reaches the audio stream.
                checkNativeCommand(url);
            }

            // Returning true keeps the WebView from loading the URL; only URLs that match none of
            // the rules below reach the default handling.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Capture comes before every other rule, and the URL is consumed even when no
                // activity is attached.
                if (_captureUrl != null && url.startsWith(_captureUrl)) {
                    if (getActivity() != null) {
                        Intent data = new Intent();
                        data.putExtra(_returnValueKey, url);
                        getActivity().setResult(Activity.RESULT_OK, data);
                        getActivity().finish();
                    }
                    return true;
                }

                // A mailto link becomes a send intent with recipient, cc, subject and body; when
                // no app can take it, the link is silently dropped.
                if (MailTo.isMailTo(url)) {
                    MailTo mailTo = MailTo.parse(url);
                    Intent email = new Intent(Intent.ACTION_SEND);
                    if (mailTo.getTo() != null) {
                        email.putExtra(Intent.EXTRA_EMAIL, new String[]{mailTo.getTo()});
                    }
                    email.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());
                    email.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
                    if (mailTo.getCc() != null) {
                        email.putExtra(Intent.EXTRA_CC, new String[]{mailTo.getCc()});
                    }
                    email.setType("message/rfc822");
                    try {
                        startActivity(email);
                    } catch (android.content.ActivityNotFoundException e) {
                        // Ignore it
                    }
                    return true;
                }

                // tel: opens the dialer with the number filled in rather than placing a call.
                if (url.startsWith("tel:")) {
                    Intent tel = new Intent("android.intent.action.DIAL", Uri.parse(url));
                    try {
                        startActivity(tel);
                    } catch (android.content.ActivityNotFoundException e) {
                        // Ignore it
                    }
                    return true;
                }

                // The parsed Intent is limited to browsable activities, and its explicit component
                // and selector are cleared so the link cannot pick a specific target.
                if (url.startsWith("intent:")) {
                    try {
                        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        if (intent != null) {
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setComponent(null);
                            intent.setSelector(null);
                            // Keeps the WebView from trying to load the intent: URL itself.
                            view.stopLoading();

                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                // If no app handles the intent, a browser_fallback_url extra is
                                // loaded in the WebView only when its scheme is http or https.
                                String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                                String scheme = fallbackUrl != null ? Uri.parse(fallbackUrl).getScheme() : null;
                                if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                                    view.loadUrl(fallbackUrl);
                            }
                        }
                    } catch (URISyntaxException e) {
                        // A malformed intent URI is logged and still consumed.
                        Log.w(TAG, "Failed to resolve " + url, e);
                    }
                    return true;
                }

                // The MIME type comes only from the URL's file extension: ".../clip.mp4" gives
                // video/mp4 and opens VideoPlayerActivity, ".../song.mp3" gives audio/mpeg and
                // opens an external viewer.
                MimeTypeMap mime = MimeTypeMap.getSingleton();
                String mimeType = mime.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url));
                if (mimeType != null && mimeType.startsWith("video/")) {
                    Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                    return true;
                } else if (mimeType != null && mimeType.startsWith("audio/")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // normalizeMimeType lowercases the type and drops any parameters before
                    // matching apps.
                    intent.setDataAndType(Uri.parse(url), Intent.normalizeMimeType(mimeType));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // Ignore
                    }
                    return true;
                }

                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        // Foreground defaults to white and background to black when their keys are missing, as
        // after an unparseable color string.
        int foreground = args.getInt("com.quavaren.wallaby.webLinkForeground", Color.WHITE);
        // MULTIPLY tints the button icons by the foreground color; white leaves them as drawn.
        PorterDuffColorFilter filter = new PorterDuffColorFilter(foreground, PorterDuff.Mode.MULTIPLY);
        binding.webLinkBackButton.getDrawable().setColorFilter(filter);
        binding.webLinkForwardButton.getDrawable().setColorFilter(filter);
        binding.webLinkShareButton.getDrawable().setColorFilter(filter);
        binding.webLinkNavigationBackground.setBackgroundColor(args.getInt("com.quavaren.wallaby.webLinkBackground",
                Color.BLACK));
        // SRC_IN replaces the spinner's color with the foreground while keeping its shape.
        binding.webLinkProgress.getIndeterminateDrawable().setColorFilter(foreground, PorterDuff.Mode.SRC_IN);

        if (args.getBoolean("com.quavaren.wallaby.webLinkHideNavButtons")) {
            binding.webLinkNavigationContainer.setVisibility(View.GONE);
        }

        binding.webLinkBackButton.setOnClickListener(view -> goBack());
        binding.webLinkForwardButton.setOnClickListener(view -> goForward());
        binding.webLinkShareButton.setOnClickListener(view -> doShare());

        String url = args.getString("com.quavaren.wallaby.webLinkUrl");
        // With no URL the WebView stays blank.
        if (url != null) {
            binding.webLinkWebView.loadUrl(url);
        }

        Log.d(TAG, "Loading URL " + args.getString("com.quavaren.wallaby.webLinkUrl"));

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Passes the fragment's lifecycle to the WebView so it pauses and resumes its own work
        // with the screen.
        binding.webLinkWebView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        binding.webLinkWebView.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the old view; the page callbacks check for null after this.
        binding = null;
    }

    /**
     * Does nothing when there is no back history.
     */
    public void goBack() {
        if (binding.webLinkWebView.canGoBack()) {
            binding.webLinkWebView.goBack();
        }
    }

    public void goForward() {
        if (binding.webLinkWebView.canGoForward()) {
            binding.webLinkWebView.goForward();
        }
    }

    /**
     * Shares the title and URL of the page shown now, which may differ from the starting URL.
     */
    public void doShare() {
        _shareProvider.shareItem(new SimpleShareable(binding.webLinkWebView.getTitle(), binding.webLinkWebView.getUrl()));
    }

    private void checkNativeCommand(String url) {
        if (url.contains("#native_command=")) {
            String fragment = url.substring(url.indexOf("#native_command=") + 1);
            String command = Uri.parse("?" + fragment).getQueryParameter("native_command");
            if ("pause_stream".equals(command)) {
                pauseStream();
            } else if ("resume_stream".equals(command)) {
                resumeStream();
            }
        }
    }

    /**
     * Not connected: defer through _pauseOnBind. Connected and playing: stop and remember it.
     * Connected but idle: nothing, so a later resume will not start playback.
     */
    private void pauseStream() {
        if (!audioManager.isConnected()) {
            _pauseOnBind = true;
        } else if (audioManager.isPlaying()) {
            _wasPlaying = true;
            audioManager.stop();
        }
    }

    /**
     * Cancels any deferred pause, then restarts playback only if this fragment stopped it.
     */
    private void resumeStream() {
        _pauseOnBind = false;
        if (_wasPlaying) {
            _wasPlaying = false;
            audioManager.play();
        }
    }

    /**
     * Shows fullscreen custom views, such as fullscreen HTML5 video, in a FullscreenLayout added
     * on top of the window's decor view.
     */
    private class MyWebChromeClient extends WebChromeClient {

        /**
         * Non-null while a custom view is shown; it rejects a second view and makes a hide with
         * nothing shown a no-op.
         */
        private View _customView;
        private CustomViewCallback _customViewCallback;

        private FullscreenLayout _fullscreenContainer;
        /**
         * Saved when a custom view is shown and restored when it is hidden.
         */
        private int _originalOrientation;

        @Override
        public void onHideCustomView() {
            if (_customView == null)
                return;

            Activity activity = getActivity();
            if (activity != null) {
                // The decor view is cast to FrameLayout so the container can be added and removed
                // directly.
                FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();
                decor.removeView(_fullscreenContainer);
                _customView = null;
                // Tells the WebView the custom view is gone so it can leave fullscreen.
                _customViewCallback.onCustomViewHidden();
                activity.setRequestedOrientation(_originalOrientation);
            }
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // if a view already exists then immediately terminate the new one
            if (_customView != null) {
                callback.onCustomViewHidden();
                return;
            }

            Activity activity = getActivity();
            if (activity != null) {
                // The requested orientation is saved before the container is added.
                _originalOrientation = activity.getRequestedOrientation();
                FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();
                _fullscreenContainer = new FullscreenLayout(activity);
                _fullscreenContainer.addView(view, ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                decor.addView(_fullscreenContainer, ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);

                _customView = view;
                _customViewCallback = callback;

                activity.setRequestedOrientation(_originalOrientation);
            }
        }
    }

    /**
     * Each setting is applied only when its key is present, so absent keys keep the WebView
     * defaults, not the wide-viewport defaults used when no bundle is given.
     */
    private static void applyWebSettingsBundle(WebSettings webSettings, Bundle args) {
        if (args.containsKey("builtInZoomControls"))
            webSettings.setBuiltInZoomControls(args.getBoolean("builtInZoomControls"));
        if (args.containsKey("displayZoomControls"))
            webSettings.setDisplayZoomControls(args.getBoolean("displayZoomControls"));
        if (args.containsKey("loadWithOverviewMode"))
            webSettings.setLoadWithOverviewMode(args.getBoolean("loadWithOverviewMode"));
        if (args.containsKey("useWideViewPort"))
            webSettings.setUseWideViewPort(args.getBoolean("useWideViewPort"));
        if (args.containsKey("layoutAlgorithm")) {
            WebSettings.LayoutAlgorithm algorithm = null;
            try {
                // The string must match an enum constant name exactly, such as "NORMAL"; an
                // unknown name is logged and the layout algorithm left unchanged.
                algorithm = WebSettings.LayoutAlgorithm.valueOf(args.getString("layoutAlgorithm"));
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Unknown layout algorithm specified in web settings bundle: " +
                        args.getString("layoutAlgorithm"));
            }

            if (algorithm != null) {
                webSettings.setLayoutAlgorithm(algorithm);
            }
        }
    }

    /**
     * A FrameLayout intended to cover the Activity window and clicks for fullscreen.
     *
     */
    @SuppressLint({"ViewConstructor", "ClickableViewAccessibility"})
    private static class FullscreenLayout extends FrameLayout {

        public FullscreenLayout(Context context) {
            super(context);
            // Opaque black hides the page underneath.
            setBackgroundColor(0xFF000000);
        }

        @Override
        public boolean onTouchEvent(MotionEvent evt) {
            return true; // ensure clicks on our layout are consumed.
        }

    }

}
