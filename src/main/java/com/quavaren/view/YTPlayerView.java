package com.quavaren.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YTPlayerView extends FrameLayout {
    private static final String TAG = YTPlayerView.class.getSimpleName();
    /**
     * Maps YT.Player event names to the names of the JavaScript handler functions defined in the
     * page; it is serialized as the config's "events" object, so each value must match a function
     * in the HTML, which is why "onError" maps to "onPlayerError".
     */
    private static final Map<String, String> PLAYER_CALLBACKS;

    /**
     * Events arrive through notifyListener, except onTouch, which the WebView's touch listener
     * fires for every touch event, not only taps.
     */
    public interface YTPlayerViewListener {
        void onReady(YTPlayerView view);
        void onStateChanged(YTPlayerView view, PlayerState state);
        void onQualityChanged(YTPlayerView view, PlaybackQuality quality);
        void onError(YTPlayerView view, PlayerError error);
        void onTouch(YTPlayerView view);
    }

    /**
     * UNKNOWN covers any state code that playerStateForString does not map, including missing
     * data.
     */
    public enum PlayerState {
        UNSTARTED,
        ENDED,
        PLAYING,
        PAUSED,
        BUFFERING,
        QUEUED,
        UNKNOWN
    }

    public enum PlaybackQuality {
        SMALL,
        MEDIUM,
        LARGE,
        HD720,
        HD1080,
        HIGHRES,
        UNKNOWN
    }

    public enum PlayerError {
        INVALID_PARAM,
        HTML5_ERROR,
        VIDEO_NOT_FOUND,
        NOT_EMBEDDABLE,
        UNKNOWN
    }

    private static final Pattern EMBED_PATTERN = Pattern.compile("^https?://(?:www\\.)?youtube\\.com/embed/");

    /**
     * Tries the "v" query parameter first, then the path: "/watch?v=abc" gives "abc", and
     * "/embed/xyz" splits on "/embed/" into ["", "xyz"], giving "xyz". Anything after the marker
     * is kept, so "/v/abc/extra" gives "abc/extra". A path with no marker, or one ending right at
     * the marker (split drops the trailing empty piece), leaves null.
     */
    @Nullable
    public static String extractYouTubeIdFromLink(String inLink) {
        Uri uri = Uri.parse(inLink);
        String videoId;

        // Get video ID from URI
        videoId = uri.getQueryParameter("v");

        if (videoId  == null) {
            final String path = uri.getPath();
            if (path != null) {
                final String[] pathParts = path.split("/v/");
                if (pathParts.length == 2) {
                    videoId = pathParts[1];
                } else {
                    final String[] embedParts = path.split("/embed/");
                    if (embedParts.length == 2) {
                        videoId = embedParts[1];
                    }
                }
            }
        }
        return videoId;
    }

    static {
        // The capacity of four matches the four entries below.
        PLAYER_CALLBACKS = new HashMap<>(4);
        PLAYER_CALLBACKS.put("onReady", "onReady");
        PLAYER_CALLBACKS.put("onStateChange", "onStateChange");
        PLAYER_CALLBACKS.put("onPlaybackQualityChange", "onPlaybackQualityChange");
        PLAYER_CALLBACKS.put("onError", "onPlayerError");
    }


    /**
     * Replaced on every load and null before the first one, which is what makes the command
     * methods no-ops until then.
     */
    private WebView _webView;
    private YTPlayerViewListener _listener;
    private ValueCallback<String> _javascriptCallback;

    /**
     * Only the XML-inflation constructor is provided; no WebView exists until a video is loaded.
     */
    public YTPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(YTPlayerViewListener listener) {
        _listener = listener;
    }

    /**
     * Load a YouTube video in this WebView using its corresponding YouTube link.
     *
     * @param videoUrl the YouTube link used to load a video in this WebView
     * @param playerVars configuration of this player. See https://developers.google.com/youtube/player_parameters for an explanation of player parameters
     */
    public boolean loadVideoWithUrl(String videoUrl, Map<String, String> playerVars) {
        // An unrecognized link returns false without removing or changing the WebView that is
        // already showing.
        final String id = extractYouTubeIdFromLink(videoUrl);
        if (id == null) {
            return false;
        }
        return loadVideoWithId(id, playerVars);
    }

    /**
     * Load a YouTube video in this WebView using its corresponding YouTube ID.
     *
     * @param videoId the YouTube ID used to load a video in this WebView
     * @param playerVars configuration of this player. See https://developers.google.com/youtube/player_parameters for an explanation of player parameters
     */
    public boolean loadVideoWithId(String videoId, Map<String, String> playerVars) {
        // A null map becomes empty, so the config always carries a "playerVars" object.
        if (playerVars == null) {
            playerVars = new HashMap<>(0);
        }

        // For video "abc" this yields
        // {"videoId":"abc","height":"100%","width":"100%","events":{...},"playerVars":{...}}, with
        // key order left to JSONObject.
        final JSONObject config = new JSONObject();
        try {
            config.put("videoId", videoId);
            config.put("height", "100%");
            config.put("width", "100%");
            config.put("events", new JSONObject(PLAYER_CALLBACKS));
            config.put("playerVars", new JSONObject(playerVars));
        } catch (JSONException e) {
            return false;
        }

        final String html =
                "<!DOCTYPE html>\n" +
                "<html>\n" +
                "<head>\n" +
                "    <style>\n" +
                "        body { margin: 0;}\n" +
                "    </style>\n" +
                "</head>\n" +
                "<body>\n" +
                "    <div style=\"position:absolute;\" id=\"player\"></div>\n" +
                "    <script src=\"https://www.youtube.com/iframe_api\"></script>\n" +
                "    <script>\n" +
                "    var player;\n" +
                "    YT.ready(function() {\n" +
                "      player = new YT.Player('player', %@);\n" +
                "      window.location.href = 'ytplayer://onYouTubeIframeAPIReady';\n" +
                "    });\n" +
                "    function onReady(event) {\n" +
                "        window.location.href = 'ytplayer://onReady?data=' + event.data;\n" +
                "    }\n" +
                "    function onStateChange(event) {\n" +
                "        window.location.href = 'ytplayer://onStateChange?data=' + event.data;\n" +
                "    }\n\n" +
                "    function onPlaybackQualityChange(event) {\n" +
                "        window.location.href = 'ytplayer://onPlaybackQualityChange?data=' + event.data;\n" +
                "    }\n" +
                "    function onPlayerError(event) {\n" +
                "        window.location.href = 'ytplayer://onError?data=' + event.data;\n" +
                "    }\n" +
                "    </script>\n" +
                "</body>\n" +
                "</html>";

        // Load HTML page
        removeAllViews();
        // Each load discards the previous WebView and its page, so the view holds at most one
        // WebView child and player state never carries over between videos.
        addView(_webView = createNewWebView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Only one "%@" exists in the page, so exactly the player constructor receives the config.
        final String string = html.replace("%@", config.toString());
        // The page is loaded as data with no base URL, which is why the API script is referenced
        // by an absolute URL.
        _webView.loadDataWithBaseURL(null, string, "text/html", "UTF-8", null);

        // True only means the page was handed to the WebView; an invalid or unembeddable ID
        // surfaces later through onError.
        return true;
    }

    public void playVideo() {
        // The command targets the page's global "player", which is assigned only inside YT.ready,
        // so calls before the player exists have no effect on playback.
        evaluateJavaScript("player.playVideo();", null);
    }

    public void pauseVideo() {
        evaluateJavaScript("player.pauseVideo();", null);
    }

    public void stopVideo() {
        evaluateJavaScript("player.stopVideo();", null);
    }

    public void seekTo(int milliseconds, boolean allowSeekAhead) {
        // Converts milliseconds to seconds, formatted with Locale.US so the decimal separator is
        // always '.': 90500 and true give "player.seekTo(90.500000, true);".
        evaluateJavaScript(String.format(Locale.US, "player.seekTo(%f, %s);", milliseconds / 1000f, stringForBoolean(allowSeekAhead)), null);
    }

    /**
     * evaluateJavascript hands back the result as a JSON string: "12.34" becomes 12340 ms after
     * truncation, and a non-numeric result such as "null" reports 0. The callback never runs if no
     * WebView exists.
     */
    public void getCurrentPosition(@NonNull final ValueCallback<Integer> callback) {
        evaluateJavaScript("player.getCurrentTime();", value -> {
            try {
                final int seconds = (int)(Float.parseFloat(value) * 1000);
                callback.onReceiveValue(seconds);
            } catch (NumberFormatException e) {
                callback.onReceiveValue(0);
            }
        });
    }

    /**
     * The duration string must parse as an int: "213" reports 213000 ms, and anything
     * Integer.parseInt rejects reports -1.
     */
    public void getDuration(@NonNull final ValueCallback<Integer> callback) {
        evaluateJavaScript("player.getDuration();", value -> {
            try {
                final int duration = Integer.parseInt(value);
                callback.onReceiveValue(duration * 1000);
            } catch (NumberFormatException e) {
                callback.onReceiveValue(-1);
            }
        });
    }

    public void getDurationAndPosition(@NonNull final ValueCallback<Integer[]> callback) {
        Log.d(TAG, "getDurationAndPosition");
        // The expression evaluates to a two-element array string: "[213,12.5]" reports {213000,
        // 12500}. A result of the wrong length, or one JSON cannot read, reports null.
        evaluateJavaScript("[player.getDuration(), player.getCurrentTime()];", value -> {
            try {
                final JSONArray array = new JSONArray(value);
                if (array.length() == 2) {
                    final int duration = array.getInt(0) * 1000;
                    final int seconds = (int)(array.getDouble(1) * 1000);
                    callback.onReceiveValue(new Integer[] { duration, seconds });
                    return;
                }
            } catch (JSONException ignored) {
            }
            callback.onReceiveValue(null);
        });
    }

    @JavascriptInterface
    public void receiveJavaScriptData(String data) {
        // The pending callback receives at most one value, because it is cleared whether or not it
        // was set.
        if (_javascriptCallback != null) {
            _javascriptCallback.onReceiveValue(data);
        }
        _javascriptCallback = null;
    }


    /**
     * With no WebView, both the command and its callback are dropped silently.
     */
    private void evaluateJavaScript(String command, ValueCallback<String> callback) {
        if (_webView != null) {
            _webView.evaluateJavascript(command, callback);
        }
    }

    /**
     * Events are dropped, not queued, while no listener is set. The host names the event and the
     * "data" query parameter carries its value, or null if absent.
     */
    private void notifyListener(@NonNull Uri callbackUri) {
        Log.d(TAG, "notifyListener: " + callbackUri);
        if (_listener == null) {
            return;
        }

        final String functionName = callbackUri.getHost();
        final String data = callbackUri.getQueryParameter("data");
        if ("onReady".equals(functionName)) {
            _listener.onReady(this);
        } else if ("onStateChange".equals(functionName)) {
            _listener.onStateChanged(this, playerStateForString(data));
        } else if ("onPlaybackQualityChange".equals(functionName)) {
            _listener.onQualityChanged(this, playbackQualityForString(data));
        } else if ("onError".equals(functionName)) {
            _listener.onError(this, playerErrorForString(data));
        }
    }

    /**
     * Embed links are loaded into the player's own WebView, while any other web link is handed to
     * an ACTION_VIEW intent. Returning true in both cases keeps the WebView from navigating on its
     * own.
     */
    private boolean handleUri(@NonNull Uri uri) {
        if (EMBED_PATTERN.matcher(uri.toString()).find()) {
            if (_webView != null) {
                _webView.loadUrl(uri.toString());
            }
        } else {
            final Context context = getContext();
            context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
        return true;
    }

    /**
     * Shared by every WebView this view creates. Schemes other than ytplayer, http and https
     * return false, so the WebView handles them itself.
     */
    private WebViewClient _webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlStr) {
            final Uri url = Uri.parse(urlStr);
            final String scheme = url.getScheme();
            if ("ytplayer".equalsIgnoreCase(scheme)) {
                notifyListener(url);
                return true;
            } else if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                return handleUri(url);
            }

            return false;
        }
    };

    @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
    private WebView createNewWebView() {
        final WebView webView = new WebView(getContext());
        webView.setWebViewClient(_webViewClient);

        final WebSettings settings = webView.getSettings();
        // JavaScript is required for the IFrame API and for the page's event handlers.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        // Returning false passes every event on to the WebView, so the player still receives taps.
        // performClick on ACTION_UP keeps click accessibility handling intact.
        webView.setOnTouchListener((v, event) -> {
            if (_listener != null) {
                _listener.onTouch(this);
            }
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                v.performClick();
            }
            return false;
        });

        return webView;
    }


    /**
     * Maps the numeric state codes the page sends as text; codes such as "4", or null, fall
     * through to UNKNOWN.
     */
    private static PlayerState playerStateForString(String state) {
        if ("-1".equals(state)) {
            return PlayerState.UNSTARTED;
        } else if ("0".equals(state)) {
            return PlayerState.ENDED;
        } else if ("1".equals(state)) {
            return PlayerState.PLAYING;
        } else if ("2".equals(state)) {
            return PlayerState.PAUSED;
        } else if ("3".equals(state)) {
            return PlayerState.BUFFERING;
        } else if ("5".equals(state)) {
            return PlayerState.QUEUED;
        }

        return PlayerState.UNKNOWN;
    }

    /**
     * The quality names must match exactly, in lower case; anything else, including null, is
     * UNKNOWN.
     */
    private static PlaybackQuality playbackQualityForString(String quality) {
        if ("small".equals(quality)) {
            return PlaybackQuality.SMALL;
        } else if ("medium".equals(quality)) {
            return PlaybackQuality.MEDIUM;
        } else if ("large".equals(quality)) {
            return PlaybackQuality.LARGE;
        } else if ("hd720".equals(quality)) {
            return PlaybackQuality.HD720;
        } else if ("hd1080".equals(quality)) {
            return PlaybackQuality.HD1080;
        } else if ("highres".equals(quality)) {
            return PlaybackQuality.HIGHRES;
        }
        return PlaybackQuality.UNKNOWN;
    }

    private static PlayerError playerErrorForString(String error) {
        // "100" and "105" both map to VIDEO_NOT_FOUND; any other code maps to UNKNOWN.
        if ("2".equals(error)) {
            return PlayerError.INVALID_PARAM;
        } else if ("5".equals(error)) {
            return PlayerError.HTML5_ERROR;
        } else if ("100".equals(error) || "105".equals(error)) {
            return PlayerError.VIDEO_NOT_FOUND;
        } else if ("101".equals(error)) {
            return PlayerError.NOT_EMBEDDABLE;
        }

        return PlayerError.UNKNOWN;
    }

    private static String stringForBoolean(boolean bool) {
        return bool ? "true" : "false";
    }
}
