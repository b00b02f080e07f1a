/*
 * Backs the app's in-car media browser: it fetches the app configuration (from cache or network),
 * builds a browse tree of live streams and podcast feeds from it, and answers play and
 * voice-search commands by handing the chosen item to the audio manager. The configuration
 * callbacks fill the shared root and stream lists. One request handler per podcast loads that
 * podcast's feed and holds back browse results until its episodes arrive. Stream playback can
 * first go through a preroll step, whose listener callbacks return to playStream with prerolls
 * disabled. Download-service callbacks keep a shared set of in-progress file names, so
 * half-downloaded episodes are not marked as downloaded.
 */
package com.quavaren.wallaby.auto;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.media.MediaDescription;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;

import androidx.collection.ArraySet;
import androidx.collection.SimpleArrayMap;
import androidx.collection.SparseArrayCompat;
import androidx.core.net.ConnectivityManagerCompat;
import androidx.core.text.HtmlCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ServiceLifecycleDispatcher;
import androidx.media.MediaBrowserServiceCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.quavaren.media.service.MediaSessionDelegate;
import com.quavaren.volley.AuthRequest.AuthInfo;
import com.quavaren.volley.VolleyErrorWithCachedResponse;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.AdvertisingIdInterface;
import com.quavaren.wallaby.DownloadManager;
import com.quavaren.wallaby.DownloadManager.Download;
import com.quavaren.wallaby.DownloadService;
import com.quavaren.wallaby.DownloadService.DownloadServiceListener;
import com.quavaren.wallaby.EventTrackerInterface.EventType;
import com.quavaren.wallaby.PrerollManager;
import com.quavaren.wallaby.R;
import com.quavaren.wallaby.auto.AutoSettings.PodcastMenuItem;
import com.quavaren.wallaby.data.AppConfig;
import com.quavaren.wallaby.data.AppConfig.AppConfigRequest;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.data.Preroll;
import com.quavaren.wallaby.data.Stream;
import com.quavaren.wallaby.feature.AudioPlayer;
import com.quavaren.wallaby.feature.AudioPlayer.StreamQuality;
import com.quavaren.wallaby.feature.AudioRssFeed;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.Feature.FeatureType;
import com.quavaren.wallaby.feature.XmlTagSettings;
import com.quavaren.wallaby.util.AnalyticsUtil;
import com.quavaren.wallaby.util.AudioManager;
import com.quavaren.wallaby.util.Installation;
import com.quavaren.wallaby.util.PelrorioUtil;
import com.quavaren.wallaby.util.PelrorioUtil.PelrorioListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Acts as its own lifecycle owner, app-config listener, download listener and preroll listener, so
 * all of these callbacks run against the same fields on this instance.
 */
public class WallabyMediaBrowserService extends MediaBrowserServiceCompat
        implements LifecycleOwner, Listener<AppConfig>, ErrorListener, DownloadServiceListener,
        PrerollManager.PrerollListener, PelrorioListener {
    private static final String TAG = WallabyMediaBrowserService.class.getSimpleName();

    /**
     * Matches from the first whitespace-delimited " on " followed by a word character through to
     * the end, so "jazz on city radio" becomes "jazz" after replaceAll.
     */
    private static final Pattern PLAY_ON_APP_PATTERN = Pattern.compile("\\son\\s\\w.*$");

    /**
     * A fixed locale for lower-casing keeps matching the same on every device, whatever the user's
     * locale.
     */
    private static final Locale LOCALE = Locale.US;

    /**
     * Each service lifecycle callback below must notify this dispatcher before calling super, or
     * observers of getLifecycle() see events in the wrong order.
     */
    private final ServiceLifecycleDispatcher lifecycleDispatcher = new ServiceLifecycleDispatcher(this);

    /**
     * Receives the media session's prepare and play commands once it is attached to the audio
     * manager in onCreate.
     */
    private final MediaSessionDelegate _mediaSessionDelegate = new WallabyMediaSessionDelegate();

    /**
     * The same root is returned to every client, and onLoadChildren matches its id "wallaby.root".
     */
    private final MediaBrowserServiceCompat.BrowserRoot _browserRoot =
            new MediaBrowserServiceCompat.BrowserRoot("wallaby.root", null);

    private DownloadManager _downloadManager;
    private DownloadService _downloadService;
    /**
     * File names of downloads still in progress. It starts empty, is replaced by a copy of the
     * download service's list on connect, and is then kept current by the onFileDownload*
     * callbacks.
     */
    private Set<String> _activeDownloads = new ArraySet<>(0);

    private ConnectivityManager _connectivityManager;
    private SharedPreferences _sharedPreferences;

    private AudioManager audioManager;

    private AnalyticsUtil _analyticsUtil;

    private AppConfig _appConfig;

    private PelrorioUtil pelrorioUtil;

    /**
     * URL of the audio preroll that is playing now. onPlaybackStateChanged compares it with the
     * current stream URL to detect that the preroll has ended.
     */
    private String _prerollAudioLink;

    /**
     * Link passed to PrerollManager.confirm once the audio preroll finishes, then cleared.
     */
    private String _confirmationLink;

    /**
     * Stream waiting for its preroll to finish. It is set before a preroll starts and cleared when
     * the stream itself is played.
     */
    private StreamAndFeature _streamAfterPreroll;

    private RequestQueue _requestQueue;

    /**
     * A detached root browse result that waits for the configuration. It is answered and cleared
     * by sendRootResultIfWaiting.
     */
    private Result<List<MediaItem>> _rootResult;

    /**
     * Pairs a stream with the player feature that owns it, because media ids and
     * audioManager.playStream both need the two together.
     */
    private static class StreamAndFeature {
        final Stream stream;
        final AudioPlayer feature;
        StreamAndFeature(Stream stream, AudioPlayer feature) {
            this.stream = stream;
            this.feature = feature;
        }
    }
    /**
     * Streams offered in the car. This is null until a configuration with streams enabled has been
     * built.
     */
    private List<StreamAndFeature> _streams;

    /**
     * Top-level browse entries. This is null until the configuration loads, and empty when loading
     * fails or there are no auto settings.
     */
    private List<MediaItem> _rootChildren;

    /**
     * Children of the podcast menu entry. In custom mode these are podcasts and folders, otherwise
     * one entry per podcast.
     */
    private List<MediaItem> _podcastRootChildren;

    /**
     * Feature id of a podcast whose first episode should start playing once its feed arrives; 0
     * means none. Each new play request resets it.
     */
    private int _playPodcastOnLoad = 0;

    /**
     * Holds one podcast's episodes and browse items. Loading starts in the constructor; a browse
     * request that arrives before the feed does is detached and parked here until onResponse
     * answers it.
     */
    private class PodcastRequestHandler implements Listener<List<FeedItem>>, ErrorListener {

        private final AudioRssFeed _podcast;

        /**
         * Used for episode subtitles. It is null when the date tag is not shown in the list or its
         * output pattern is invalid.
         */
        private final SimpleDateFormat _dateFormat;

        private List<FeedItem> _episodes;

        /**
         * Maps the file name of each finished download to its index in _episodes.
         * addDownloadedItems uses it to skip downloads that are already in the feed.
         */
        private final SimpleArrayMap<String, Integer> _positionsByFilename = new SimpleArrayMap<>();

        private List<MediaItem> _mediaItems;

        /**
         * The pending detached browse result; at most one is held, and sendResultIfWaiting clears
         * it.
         */
        private Result<List<MediaItem>> _result;

        /**
         * The feed request in flight, if any. It is nulled on completion so that reload does not
         * cancel a request that has already finished.
         */
        private Request<?> _request;

        /**
         * Builds items at once from a cached list when there is one, otherwise starts a network
         * load. This relies on _requestQueue and _downloadManager already being set, which
         * onCreate does before the configuration loads.
         */
        PodcastRequestHandler(AudioRssFeed podcast) {
            _podcast = podcast;
            XmlTagSettings dateTag = podcast.getDateTag();
            if (dateTag != null && dateTag.isInList) {
                SimpleDateFormat dateFormat = null;
                try {
                    dateFormat = new SimpleDateFormat(dateTag.outputFormat, Locale.getDefault());
                } catch (IllegalArgumentException ex) {
                    Log.w(TAG, "Invalid date pattern: " + dateTag.outputFormat, ex);
                }
                _dateFormat = dateFormat;
            } else {
                _dateFormat = null;
            }
            _episodes = podcast.getCachedList(true);
            if (_episodes == null) {
                reload();
            } else {
                buildMediaAndQueueItems();
            }
        }

        AudioRssFeed getPodcast() {
            return _podcast;
        }

        List<FeedItem> getItems() {
            return _episodes;
        }

        /**
         * Answers at once when the items are built. Otherwise it detaches the result so it can be
         * sent later from onResponse; a second call before then replaces the parked result.
         */
        void loadEpisodes(Result<List<MediaItem>> result) {
            if (_mediaItems != null) {
                result.sendResult(_mediaItems);
            } else {
                result.detach();
                _result = result;
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // Clear current request so it doesn't get canceled by reload.
            _request = null;
            // A cached response that came with the error is used as though the request had
            // succeeded. If it has the wrong type, the logged error falls back to its cause.
            if (error instanceof VolleyErrorWithCachedResponse) {
                //noinspection unchecked
                VolleyErrorWithCachedResponse errorWithResponse = (VolleyErrorWithCachedResponse) error;
                try {
                    onResponse((List<FeedItem>) errorWithResponse.response);
                    return;
                } catch (ClassCastException ex) {
                    Log.w(TAG, "cached data was not of correct type: " + ex.getMessage(), ex);
                    error = (VolleyError) errorWithResponse.getCause();
                }
            }

            if (error != null) {
                Log.w(TAG, "Error loading feed: " + error.getMessage(), error);
            }
            // Ends with an empty list so that any parked browse result is still answered rather
            // than left waiting.
            onResponse(new ArrayList<>(0));
        }

        @Override
        public void onResponse(List<FeedItem> episodes) {
            // Clear current request so it doesn't get canceled by reload.
            _request = null;
            // The order matters: buildMediaAndQueueItems fills _positionsByFilename,
            // addDownloadedItems reads it to avoid duplicates, and the parked result is sent only
            // once the downloaded extras have been appended.
            _episodes = episodes;
            _positionsByFilename.clear();
            buildMediaAndQueueItems();
            addDownloadedItems();
            sendResultIfWaiting();
            // Completes a play request that came in before this feed loaded by starting the newest
            // (first) episode. An empty feed plays nothing but still clears the pending id.
            if (_playPodcastOnLoad == _podcast.getId()) {
                _playPodcastOnLoad = 0;
                if (episodes != null && !episodes.isEmpty()) {
                    playPodcastEpisode(this, AudioManager.mediaIdForPodcast(_podcast, episodes.get(0)));
                }
            }
        }

        private void reload() {
            if (_request != null) {
                // Cancel previous request.
                _request.cancel();
            }
            // The absolute value of the limit is used, so a configured limit of -20 requests 20
            // items.
            _request = _podcast.getFeedRequest(Math.abs(_podcast.getLimit()), this, this);
            // Tagging with the service lets onDestroy cancel every feed request through
            // _requestQueue.cancelAll(this).
            _request.setTag(WallabyMediaBrowserService.this);
            _requestQueue.add(_request);
        }

        /**
         * Rebuilds the browse items in feed order. An episode counts as downloaded only when its
         * download exists and is not still in progress.
         */
        private void buildMediaAndQueueItems() {
            int size = _episodes.size();
            _mediaItems = new ArrayList<>(size);

            for (int i = 0; i < size; ++i) {
                FeedItem episode = _episodes.get(i);
                Download d = _downloadManager.getDownload(episode);
                _mediaItems.add(mediaItemForEpisode(_podcast, episode, _dateFormat,
                        d != null && !_activeDownloads.contains(d.fileName)));
                if (d != null && !_activeDownloads.contains(d.fileName)) {
                    _positionsByFilename.put(d.fileName, i);
                }
            }
        }

        /**
         * Appends downloaded episodes for this podcast that are missing from the feed. _episodes
         * must therefore be a list that accepts add.
         */
        private void addDownloadedItems() {
            List<Download> downloads = _downloadManager.getDownloadsForPodcast(_podcast);
            // Remove downloads which are active or are in the feed.
            Iterator<Download> iterator = downloads.iterator();
            while (iterator.hasNext()) {
                Download d = iterator.next();
                if (_activeDownloads.contains(d.fileName) ||
                        _positionsByFilename.containsKey(d.fileName)) {
                    iterator.remove();
                }
            }
            // Add downloads
            int position = _episodes.size();
            for (Download d : downloads) {
                FeedItem episode = d.episode;
                _episodes.add(episode);
                _mediaItems.add(mediaItemForEpisode(_podcast, episode, _dateFormat, true));
                _positionsByFilename.put(d.fileName, position);
                ++position;
            }
        }

        private void sendResultIfWaiting() {
            if (_result != null) {
                _result.sendResult(_mediaItems);
                _result = null;
            }
        }

    }

    /**
     * Podcast handlers keyed by feature id, for lookups from media ids and menu items.
     * createPodcastHandlers replaces it.
     */
    private SparseArrayCompat<PodcastRequestHandler> _podcastHandlerMap;
    /**
     * The same handlers in configuration order, used for default play, the default name and
     * search.
     */
    private List<PodcastRequestHandler> _podcastHandlers;

    /**
     * When the download service is bound, this takes a snapshot of the active downloads, shares it
     * with the audio manager and subscribes to later changes.
     */
    private final ServiceConnection _downloadServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            _downloadService = ((DownloadService.LocalBinder) service).getService();
            _activeDownloads = new ArraySet<>(_downloadService.getActiveDownloads());
            audioManager.setActiveDownloads(_activeDownloads);
            _downloadService.addDownloadServiceListener(WallabyMediaBrowserService.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            _downloadService = null;
        }
    };

    /**
     * Listens for the car's media connection status broadcast and logs connect or disconnect
     * events, but only after analytics has a configuration.
     */
    private final BroadcastReceiver _autoStatusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean connected = "media_connected".equals(
                    intent.getStringExtra("media_connection_status"));
            Log.d(TAG, "onReceive Auto Status Change: " + (connected ? "connected" : "disconnected"));
            if (_analyticsUtil.isAppConfigSet()) {
                _analyticsUtil.logEvent(connected
                        ? EventType.ANDROID_AUTO_CONNECTED
                        : EventType.ANDROID_AUTO_DISCONNECTED);
            }
        }
    };

    /**
     * The order matters: the dispatcher is notified before super, the audio manager and helpers
     * are set up next, and the request queue is taken before loadAppConfig, which may call
     * onResponse at once from cache and create podcast handlers that use the queue.
     */
    @Override
    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    public void onCreate() {
        Log.d(TAG, "onCreate");
        lifecycleDispatcher.onServicePreSuperOnCreate();
        super.onCreate();
        (audioManager = new AudioManager(this, this, false) {
            @Override
            protected void onConnected() {
                // The session token is passed to the browser service only when one exists.
                MediaSessionCompat.Token token = audioManager.getMediaSessionToken();
                if (token != null) {
                    setSessionToken(token);
                }
                // Passes the advertising id only when the application implements
                // AdvertisingIdInterface, otherwise null.
                audioManager.setAdvertisingId(getApplication() instanceof AdvertisingIdInterface
                        ? ((AdvertisingIdInterface) getApplication()).getAdvertisingId(true)
                        : null);
            }

            @Override
            protected void onPlaybackStateChanged(int playbackState) {
                // Treats playback state 1 while the preroll URL is still the current stream as the
                // end of the preroll.
                if (playbackState == 1 &&
                        _streamAfterPreroll != null &&
                        _prerollAudioLink != null &&
                        _prerollAudioLink.equals(audioManager.getStreamUrl())) {
                    // Preroll has finished: confirm it and start the stream.
                    PrerollManager.confirm(_confirmationLink, _requestQueue);
                    _confirmationLink = null;
                    _prerollAudioLink = null;
                    // Starts the held stream with prerolls disabled, so it does not start another
                    // preroll.
                    WallabyMediaBrowserService.this.playStream(_streamAfterPreroll, false);
                }
            }
        }).setMediaSessionDelegate(_mediaSessionDelegate);
        _downloadManager = DownloadManager.getInstance(this);
        _connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        _sharedPreferences = getSharedPreferences("settings", MODE_PRIVATE);
        _analyticsUtil = new AnalyticsUtil(this);
        bindService(new Intent(this, DownloadService.class), _downloadServiceConnection,
                BIND_AUTO_CREATE);
        // From API 33 a receiver registered at runtime must declare an export flag. It is exported
        // because the status broadcast comes from another app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(_autoStatusReceiver, new IntentFilter("com.google.android.gms.car.media.STATUS"),
                    Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(_autoStatusReceiver, new IntentFilter("com.google.android.gms.car.media.STATUS"));
        }

        // The application must implement VolleyProvider; otherwise this cast throws and the
        // service fails to start.
        _requestQueue = ((VolleyProvider) getApplication()).getRequestQueue();
        loadAppConfig();
    }

    @Override
    public IBinder onBind(Intent intent) {
        lifecycleDispatcher.onServicePreSuperOnBind();
        return super.onBind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lifecycleDispatcher.onServicePreSuperOnStart();
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Notifies the dispatcher before super, then logs, unregisters the receiver, cancels requests
     * tagged with this service, and unbinds from the download service if it is connected.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        lifecycleDispatcher.onServicePreSuperOnDestroy();
        super.onDestroy();
        // Log analytics
        if (_analyticsUtil.isAppConfigSet()) {
            _analyticsUtil.logEvent(EventType.ANDROID_AUTO_DESTROYED);
        }

        unregisterReceiver(_autoStatusReceiver);
        _requestQueue.cancelAll(this);

        if (_downloadService != null) {
            _downloadService.removeDownloadServiceListener(this);
            unbindService(_downloadServiceConnection);
            _downloadService = null;
        }

        if (pelrorioUtil != null) {
            pelrorioUtil.onDestroy();
        }
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycleDispatcher.getLifecycle();
    }

    /**
     * Every caller gets the same root; the package and uid are only logged.
     */
    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        Log.d(TAG, "onGetRoot: " + clientPackageName + " (" + clientUid + ")");
        return _browserRoot;
    }

    /**
     * Routes by parent id: the root waits for the configuration; the stream menu, podcast menu and
     * custom folders are answered from built lists; podcast ids go to their handler, which may
     * wait for the feed.
     */
    @Override
    public void onLoadChildren(String parentId, Result<List<MediaItem>> result) {
        Log.d(TAG, "onLoadChildren: " + parentId);

        if (parentId.equals("wallaby.root")) {
            if (_rootChildren != null) {
                result.sendResult(_rootChildren);
            } else {
                // Before the configuration arrives, the result is detached and sent later by
                // sendRootResultIfWaiting.
                result.detach();
                _rootResult = result;
            }
        } else if (parentId.equals("wallaby.menu.stream")) {
            AutoSettings autoSettings = _appConfig != null ? _appConfig.getAutoSettings() : null;
            final boolean showIcons = autoSettings != null && autoSettings.showStreamImages();
            // _streams is set here because the stream menu entry is only added when the stream
            // list was built and not empty.
            List<MediaItem> items = new ArrayList<>(_streams.size());
            for (StreamAndFeature sf : _streams) {
                items.add(mediaItemForStream(sf, showIcons));
            }
            result.sendResult(items);
        } else if (parentId.equals("wallaby.menu.podcast")) {
            result.sendResult(_podcastRootChildren);
        } else if (parentId.startsWith("wallaby.menu.custom.")) {
            result.sendResult(getCustomPodcastMenu(parentId));
        } else if (parentId.startsWith("wallaby.podcast.")) {
            loadPodcastEpisodes(parentId, result);
        }
    }

    /**
     * If the error carries a cached configuration, it is used as a normal response and the cause
     * is logged. Otherwise the root is answered with an empty list so the browser is not left
     * waiting.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        AppConfig cachedResponse = null;
        if (error instanceof VolleyErrorWithCachedResponse) {
            VolleyErrorWithCachedResponse errorWithResponse = (VolleyErrorWithCachedResponse) error;
            cachedResponse = (AppConfig) errorWithResponse.response;
            error = (VolleyError) error.getCause();
        }

        // -1 means no HTTP status was available, for example when there is no network response.
        int statusCode = -1;
        if (error != null && error.networkResponse != null) {
            statusCode = error.networkResponse.statusCode;
        }

        if (cachedResponse != null) {
            if (error != null) {
                Log.w(TAG, "onErrorResponse with cached data " +
                        error.getClass().getSimpleName() + " (" + statusCode + "): " +
                        error.getMessage(), error);
            }
            // Use cached response.
            onResponse(cachedResponse);
        } else {
            if (error != null) {
                Log.e(TAG, "onErrorResponse with no cached data " +
                        error.getClass().getSimpleName() + " (" + statusCode + "): " +
                        error.getMessage(), error);
            }
            _rootChildren = Collections.emptyList();
            sendRootResultIfWaiting();
        }
    }

    @Override
    public void onResponse(AppConfig response) {
        if (!_analyticsUtil.isAppConfigSet()) {
            _analyticsUtil.setAppConfig(response);
            _analyticsUtil.initialize(_sharedPreferences, false);

            // Log analytics
            _analyticsUtil.logEvent(EventType.ANDROID_AUTO_CREATED);
        }
        _appConfig = response;
        buildRootChildren(response);
        sendRootResultIfWaiting();
    }

    @Override
    public void onFileDownloadStarted(String fileName) {
        _activeDownloads.add(fileName);
    }

    @Override
    public void onFileProgressUpdate(String fileName, int progress) {
        // Not used
    }

    @Override
    public void onFileDownloadComplete(String fileName) {
        _activeDownloads.remove(fileName);
    }

    @Override
    public void onFileDownloadCanceled(String fileName) {
        _activeDownloads.remove(fileName);
    }

    /**
     * Called when no preroll plays or one has ended. It starts the held stream with prerolls
     * disabled, and does nothing when no stream is waiting.
     */
    @Override
    public void playNoPreroll() {
        if (_streamAfterPreroll != null) {
            playStream(_streamAfterPreroll, false);
        }
    }

    /**
     * An empty link skips the preroll. Otherwise the preroll plays with the waiting stream's name
     * and image, and onPlaybackStateChanged starts the stream when it ends.
     */
    @Override
    public void playAudioPreroll(String audioLink, String type, String confirmationLink, boolean longForm) {
        if (TextUtils.isEmpty(audioLink)) {
            playNoPreroll();
            return;
        }
        if (_streamAfterPreroll != null) {
            _prerollAudioLink = audioLink;
            _confirmationLink = confirmationLink;
            audioManager.playFile(Uri.parse(audioLink),
                    _streamAfterPreroll.stream.getName(),
                    _streamAfterPreroll.stream.getImageLink());
        }
    }

    /**
     * Only audio prerolls can play here, so this kind goes straight to the stream.
     */
    @Override
    public void playVideoPreroll(String videoLink, String ctaLink) {
        // Not supported.
        playNoPreroll();
    }

    @Override
    public void playVideoWithLinkPreroll(String videoLink, String ctaLink, String confirmationLink, boolean longForm) {
        // Not supported.
        playNoPreroll();
    }

    @Override
    public void playXappPreroll(String xLink) {
        // Not supported.
        playNoPreroll();
    }

    @Override
    public void playDfpVideoPreroll(String dfpLink) {
        // Not supported.
        playNoPreroll();
    }

    @Override
    public void playTritonInterstitial() {
        // Not supported.
        playNoPreroll();
    }

    /**
     * pelrorioUtil is created in playStream for prerolls of that kind. Without it the stream plays
     * directly.
     */
    @Override
    public void playPelrorio() {
        if (pelrorioUtil != null) {
            pelrorioUtil.playAd();
        } else {
            playNoPreroll();
        }
    }

    /**
     * The stream starts whether or not the ad succeeded.
     */
    @Override
    public void onPelrorioComplete(boolean success) {
        Log.d(TAG, "onPelrorioComplete success = " + success);
        playNoPreroll();
    }

    /**
     * Plays the first stream whose media id equals the given one, with prerolls allowed. An id
     * with no match is ignored.
     */
    private void playStream(String mediaId) {
        for (StreamAndFeature sf : _streams) {
            if (mediaId.equals(AudioManager.mediaIdForStream(sf.feature, sf.stream))) {
                playStream(sf, true);
                break;
            }
        }
    }

    /**
     * With prerolls allowed and an audio-only preroll set, this only stores the stream and asks
     * PrerollManager to run the preroll. One of the play* listener methods then brings the call
     * back here with allowPreroll false.
     */
    private void playStream(StreamAndFeature sf, boolean allowPreroll) {

        Preroll preroll = sf.stream.getPreroll();
        if (allowPreroll && preroll != null && preroll.isAudioOnly()) {
            if (preroll.isPelrorio()) {
                if (pelrorioUtil == null) {
                    pelrorioUtil = new PelrorioUtil(this, false, this);
                }
                pelrorioUtil.setSettings(preroll.getPelrorioSettings());
            }
            _streamAfterPreroll = sf;
            PrerollManager.doPreroll(preroll, _requestQueue, this);
            return;
        }
        // Cleared so that late preroll callbacks cannot replay this stream.
        _streamAfterPreroll = null;

        boolean dataSaverOn = ConnectivityManagerCompat.isActiveNetworkMetered(_connectivityManager);
        // A metered network is never counted as fast, whatever its type. The same flag picks the
        // "Mobile Data" or "WiFi" label in the start event.
        boolean isFastNetwork = !dataSaverOn && isNetworkFast();
        StreamQuality quality = AudioPlayer.getStreamQuality(_sharedPreferences);
        if (_analyticsUtil.isAppConfigSet()) {
            _analyticsUtil.logEvent(EventType.ANDROID_AUTO_PLAY_STREAM);
            // Log a stream start event for this play event.
            _analyticsUtil.logEvent(EventType.STREAM_START, sf.stream.getName(), dataSaverOn ? "Mobile Data" : "WiFi");
        }
        audioManager.playStream(sf.feature, sf.stream, isFastNetwork, quality, null);
    }

    /**
     * A null id maps to -1, which finds no handler, so only a warning is logged.
     */
    private void playPodcastEpisode(String mediaId) {
        int podcastId = mediaId == null ? -1 : AudioManager.podcastIdFromMediaId(mediaId);
        _playPodcastOnLoad = 0;
        PodcastRequestHandler handler = _podcastHandlerMap.get(podcastId);
        if (handler != null) {
            playPodcastEpisode(handler, mediaId);
        } else {
            Log.w(TAG, "No matching podcast for " + mediaId);
        }
    }

    /**
     * If the feed is not loaded yet, the podcast id is recorded and the handler's onResponse plays
     * its first episode once the feed arrives. The requested episode id itself is not kept.
     */
    private void playPodcastEpisode(PodcastRequestHandler handler, String mediaId) {
        List<FeedItem> episodes = handler.getItems();
        if (episodes == null) {
            // Episodes have not been loaded, yet. Set _playPodcastOnLoad which will be checked when the episodes are loaded.
            _playPodcastOnLoad = handler.getPodcast().getId();
            return;
        }
        // Log analytics
        if (_analyticsUtil.isAppConfigSet()) {
            _analyticsUtil.logEvent(EventType.ANDROID_AUTO_PLAY_AUDIO);
        }
        FeedItem episode = mediaId != null ? AudioManager.findItemFromMediaId(mediaId, episodes) : null;
        if (episode == null) {
            Log.w(TAG, "No matching episode for " + mediaId);
            return;
        }
        audioManager.setAutoPlay(true);
        audioManager.playPodcast(handler.getPodcast(), episode, episodes);
    }

    /**
     * Keeps current playback if it is playing; otherwise resumes paused or ready media, then tries
     * the first stream (with preroll), then the first episode of the first podcast that has loaded
     * episodes.
     */
    private void playDefaultItem() {
        if (audioManager.isPlaying()) {
            return;
        }
        if (audioManager.isPaused() || audioManager.isPlayable()) {
            audioManager.play();
        } else if (_streams != null && !_streams.isEmpty()) {
            playStream(_streams.get(0), true);
        } else if (_podcastHandlers != null && !_podcastHandlers.isEmpty()) {
            // Try to play first found podcast episode.
            for (PodcastRequestHandler handler : _podcastHandlers) {
                List<FeedItem> episodes = handler.getItems();
                if (episodes != null && !episodes.isEmpty()) {
                    if (_analyticsUtil.isAppConfigSet()) {
                        _analyticsUtil.logEvent(EventType.ANDROID_AUTO_PLAY_AUDIO);
                    }
                    audioManager.setAutoPlay(true);
                    audioManager.playPodcast(handler.getPodcast(), episodes.get(0), episodes);
                    break;
                }
            }
        }
    }

    /**
     * The name used in the no-match message: a configured override first, then the first stream,
     * then the first podcast, then the app name.
     */
    private String getDefaultItemName() {
        if (getResources().getBoolean(R.bool.settings_override_auto_default_item_name)) {
            return getString(R.string.settings_auto_default_item_name);
        } else if (_streams != null && _streams.size() > 0) {
            return _streams.get(0).stream.getName();
        } else if (_podcastHandlers != null && _podcastHandlers.size() > 0) {
            return _podcastHandlers.get(0).getPodcast().getName();
        } else {
            return getString(R.string.app_name);
        }
    }

    /**
     * Compares lower-case text in three passes: streams, podcast names, then episode titles. An
     * item whose title contains the query is returned at once. Otherwise the first item whose
     * title is contained in the query is kept, so a full match in a later pass beats a partial
     * match from an earlier one.
     */
    private String searchForTitle(String title) {
        if (TextUtils.isEmpty(title)) {
            // nothing to search for
            return null;
        }
        // Example: query "news" with stream "Evening News" returns that stream at once; query
        // "evening news now" only records it as a partial match.
        title = title.toLowerCase(LOCALE);
        // Store the *first* partial match here. If we don't have a better match, we will play it.
        String partialMatch = null;

        // First, search streams
        if (_streams != null) {
            for (StreamAndFeature sf : _streams) {
                final String streamTitle = sf.stream.getName().toLowerCase(LOCALE);
                Log.d(TAG, "searchForTitle checking stream " + streamTitle);
                if (streamTitle.contains(title)) {
                    return AudioManager.mediaIdForStream(sf.feature, sf.stream);
                }
                // Keep the first partial title match in case we do not find an exact title match.
                // Check if title contains the stream name as well
                if (partialMatch == null && title.contains(streamTitle)) {
                    partialMatch = AudioManager.mediaIdForStream(sf.feature, sf.stream);
                }
            }
        }

        // Second, search podcast names
        if (_podcastHandlers != null) {
            for (PodcastRequestHandler handler : _podcastHandlers) {
                AudioRssFeed podcast = handler.getPodcast();
                final String podcastTitle = podcast.getName().toLowerCase(LOCALE);
                Log.d(TAG, "searchForTitle checking podcast " + podcastTitle);
                // A podcast can match only once its episodes have loaded, and a match plays its
                // first episode.
                if (podcastTitle.contains(title) && handler.getItems() != null && !handler.getItems().isEmpty()) {
                    return AudioManager.mediaIdForPodcast(podcast, handler.getItems().get(0));
                }
                // Keep the first partial title match in case we do not find an exact title match.
                if (partialMatch == null && title.contains(podcastTitle) && handler.getItems() != null && !handler.getItems().isEmpty()) {
                    partialMatch = AudioManager.mediaIdForPodcast(podcast, handler.getItems().get(0));
                }
            }

            // podcasts are loaded async, so some podcasts might not be available to search here.

            // Third search the episodes
            for (PodcastRequestHandler handler : _podcastHandlers) {
                // HTML titles are turned into plain text before comparing, so markup does not
                // block a match.
                boolean isHtml = handler.getPodcast().getTitleTag() != null && handler.getPodcast().getTitleTag().isHtml;
                List<FeedItem> items = handler.getItems();
                if (items == null || items.isEmpty()) {
                    continue;
                }
                for (FeedItem item : items) {
                    String itemTitle = item.getTitle();
                    if (isHtml) {
                        itemTitle = HtmlCompat.fromHtml(itemTitle, HtmlCompat.FROM_HTML_MODE_LEGACY).toString();
                    }
                    itemTitle = itemTitle.toLowerCase(LOCALE);
                    Log.d(TAG, "searchForTitle checking episode " + itemTitle);
                    if (itemTitle.contains(title)) {
                        return AudioManager.mediaIdForPodcast(handler.getPodcast(), item);
                    }
                    // Keep the first partial title match in case we do not find an exact title match.
                    if (partialMatch == null && title.contains(itemTitle)) {
                        partialMatch = AudioManager.mediaIdForPodcast(handler.getPodcast(), item);
                    }
                }
            }
        }

        return partialMatch;
    }

    /**
     * A parent id without a valid podcast id, or with no handler for it, is answered with an empty
     * list.
     */
    private void loadPodcastEpisodes(String parentId, Result<List<MediaItem>> result) {
        int podcastId = AudioManager.podcastIdFromMediaId(parentId);
        if (podcastId < 0) {
            result.sendResult(Collections.emptyList());
            return;
        }
        PodcastRequestHandler handler = _podcastHandlerMap.get(podcastId);
        if (handler != null) {
            handler.loadEpisodes(result);
        } else {
            Log.w(TAG, "No matching podcast for " + parentId);
            result.sendResult(Collections.emptyList());
        }
    }

    /**
     * The folder index comes from the id suffix, so "wallaby.menu.custom.3" selects top-level menu
     * item 3. Only podcast children that have handlers are listed; nested folders are left out.
     */
    private List<MediaItem> getCustomPodcastMenu(String parentId) {
        int menuIndex;
        try {
            menuIndex = Integer.parseInt(parentId.substring("wallaby.menu.custom.".length()));
        } catch (NumberFormatException ex) {
            Log.w(TAG, "NumberFormatException getting podcast menu index from " + parentId);
            return Collections.emptyList();
        }
        List<PodcastMenuItem> menuItems = _appConfig.getAutoSettings().getPodcastMenuItems();

        if (menuItems == null || menuIndex >= menuItems.size()) {
            Log.w(TAG, "Invalid index for podcast menu item: " + menuIndex + " from " +
                    (menuItems == null ? "null" : menuItems.size()));
            return Collections.emptyList();
        }
        List<PodcastMenuItem> children = menuItems.get(menuIndex).getPodcastMenuItems();
        if (children == null) {
            return Collections.emptyList();
        }
        AutoSettings autoSettings = _appConfig != null ? _appConfig.getAutoSettings() : null;
        boolean showIcons = autoSettings != null && autoSettings.showPodcastImages();
        List<MediaItem> items = new ArrayList<>(children.size());
        for (PodcastMenuItem item : children) {
            if (item.isPodcast()) {
                PodcastRequestHandler handler = _podcastHandlerMap.get(item.getFeatureId());
                if (handler != null) {
                    items.add(mediaItemForPodcast(handler.getPodcast(), showIcons));
                }
            }
        }
        return items;
    }

    /**
     * Answers a root request that was detached before the configuration arrived.
     */
    private void sendRootResultIfWaiting() {
        Log.d(TAG, "sendRootResultIfWaiting: " + (_rootResult == null ? "not waiting" : "was waiting"));

        if (_rootResult != null) {
            _rootResult.sendResult(_rootChildren);
            _rootResult = null;
        }
    }

    /**
     * The root gets at most two entries: a streams menu when streams exist, and a podcast entry.
     * With no auto settings the root is empty.
     */
    private void buildRootChildren(AppConfig appConfig) {
        final AutoSettings autoSettings = appConfig.getAutoSettings();
        if (autoSettings == null) {
            _rootChildren = Collections.emptyList();
            return;
        }
        _rootChildren = new ArrayList<>(2);

        if (autoSettings.showStreams()) {
            List<StreamAndFeature> streams = getAllStreams(appConfig);
            _streams = streams;
            if (!streams.isEmpty()) {
                Bundle extras = new Bundle(1);
                // The playable style hint is 2 when the grid layout is configured and 1 otherwise.
                extras.putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT",
                        autoSettings.streamsGrid() ? 2 : 1);
                MediaDescriptionCompat desc = new MediaDescriptionCompat.Builder()
                        .setMediaId("wallaby.menu.stream")
                        .setTitle(autoSettings.getStreamMenuName())
                        .setExtras(extras).build();
                _rootChildren.add(new MediaItem(desc, MediaItem.FLAG_BROWSABLE));
            }
        }

        _podcastRootChildren = getRootForPodcasts(appConfig);

        // When the podcast list holds a single custom folder, the folder goes directly into the
        // root instead of sitting under a one-entry podcast menu.
        if (_podcastRootChildren.size() == 1 &&
                Objects.requireNonNull(_podcastRootChildren.get(0).getMediaId()).startsWith("wallaby.menu.custom.")) {
            // Skip collection level and add custom root children to main menu.
            _rootChildren.add(_podcastRootChildren.get(0));
        } else if (!_podcastRootChildren.isEmpty()) {
            // On custom podcast menu, this might be empty.
            final Bundle extras = new Bundle(1);
            extras.putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT",
                    autoSettings.podcastsGrid() ? 2 : 1);
            MediaDescriptionCompat desc = new MediaDescriptionCompat.Builder()
                    .setMediaId("wallaby.menu.podcast")
                    .setTitle(autoSettings.getPodcastMenuName())
                    .setExtras(extras).build();
            _rootChildren.add(new MediaItem(desc, MediaItem.FLAG_BROWSABLE));
        }
    }

    /**
     * In normal mode, lists every podcast that has a handler. In custom mode, keeps the configured
     * menu order, turns folders into browsable entries and leaves out podcasts that have no
     * handler. Both modes create the handlers as a side effect.
     */
    private List<MediaItem> getRootForPodcasts(AppConfig appConfig) {
        final AutoSettings autoSettings = appConfig.getAutoSettings();

        if (!autoSettings.showPodcasts()) {
            return Collections.emptyList();
        }
        if (!autoSettings.isCustomPodcastMode()) {
            createPodcastHandlers(appConfig, null);
            final int size = _podcastHandlers.size();
            List<MediaItem> items = new ArrayList<>(size);

            for (PodcastRequestHandler handler : _podcastHandlers) {
                items.add(mediaItemForPodcast(handler.getPodcast(), autoSettings.showPodcastImages()));
            }
            return items;
        } else {
            List<PodcastMenuItem> podcastMenuItems = autoSettings.getPodcastMenuItems();
            final int size = podcastMenuItems != null ? podcastMenuItems.size() : 0;
            if (size > 0) {
                // Collects the podcast ids named anywhere in the menu, so those podcasts get
                // handlers even when excluded from the car elsewhere.
                SparseBooleanArray menuItemIds = getCustomPodcastIds(podcastMenuItems);
                createPodcastHandlers(appConfig, menuItemIds);
                List<MediaItem> items = new ArrayList<>(podcastMenuItems.size());

                for (int i = 0; i < size; ++i) {
                    PodcastMenuItem menuItem = podcastMenuItems.get(i);
                    if (menuItem.isPodcast()) {
                        PodcastRequestHandler handler = _podcastHandlerMap.get(menuItem.getFeatureId());
                        if (handler != null) {
                            items.add(mediaItemForPodcast(handler.getPodcast(),
                                    autoSettings.showPodcastImages()));
                        }
                    } else {
                        Bundle extras = new Bundle(1);
                        extras.putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT",
                                autoSettings.podcastsGrid() ? 2 : 1);
                        MediaDescriptionCompat desc = new MediaDescriptionCompat.Builder()
                                .setMediaId("wallaby.menu.custom." + i)
                                .setTitle(menuItem.getName())
                                .setExtras(extras).build();
                        items.add(new MediaItem(desc, MediaItem.FLAG_BROWSABLE));
                    }
                }
                return items;
            }
        }
        // autoSettings.showPodcasts() == true but no podcasts
        return Collections.emptyList();
    }

    /**
     * Uses a cached configuration at once when there is one; only without a cache is a network
     * request queued, tagged with this service so it can be cancelled.
     */
    private void loadAppConfig() {
        PackageInfo info;
        try {
            info = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (NameNotFoundException e) {
            // Should not happen. We fetched this package.
            throw new RuntimeException(e);
        }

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
        AppConfig cached = request.loadFromCache(_requestQueue.getCache());

        if (cached == null) {
            request.setTag(this);
            _requestQueue.add(request);
        } else {
            onResponse(cached);
        }
    }

    /**
     * A feature gets a handler if it is an AudioRssFeed and either appears in the filter or is not
     * excluded from the car, so non-excluded podcasts are included in custom mode as well. Each
     * new handler starts loading its feed at once.
     */
    private void createPodcastHandlers(AppConfig appConfig, SparseBooleanArray podcastFilter) {
        List<Feature> podcasts = appConfig.getFeaturesOfType(FeatureType.RSS_FEED);
        _podcastHandlers = new ArrayList<>(podcastFilter != null
                ? podcastFilter.size() : podcasts.size());
        _podcastHandlerMap = new SparseArrayCompat<>(podcastFilter != null
                ? podcastFilter.size() : podcasts.size());
        for (Feature podcast : podcasts) {
            if (podcast instanceof AudioRssFeed &&
                    ((podcastFilter != null && podcastFilter.get(podcast.getId())) ||
                            !((AudioRssFeed) podcast).excludeFromAuto())) {
                PodcastRequestHandler handler = new PodcastRequestHandler((AudioRssFeed) podcast);
                _podcastHandlers.add(handler);
                _podcastHandlerMap.put(podcast.getId(), handler);
            }
        }
    }

    /**
     * Wifi, WiMAX and Ethernet count as fast. Mobile counts as fast only for the listed 3G/4G
     * subtypes and the EVDO ones; other mobile subtypes and all other types return false.
     */
    private boolean isNetworkFast() {
        NetworkInfo networkInfo = _connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnected()) {
            return false;
        }

        final int type = networkInfo.getType();
        switch (type) {
            case ConnectivityManager.TYPE_WIFI:
            case ConnectivityManager.TYPE_WIMAX:
            case ConnectivityManager.TYPE_ETHERNET:
                return true;
            case ConnectivityManager.TYPE_MOBILE:
                switch (networkInfo.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_LTE:
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                        return true;
                    default:
                        // Mobile subtypes matched by neither switch fall through to the outer
                        // default and return false.
                        switch (networkInfo.getSubtype()) {
                            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                                return true;
                        }
                }
            default:
                return false;
        }
    }

    /**
     * Writes the extras to the debug log as "extras,key=value,…", or "extras,null" when there are
     * none.
     */
    private static void logBundle(Bundle extras) {
        if (extras == null) {
            Log.d(TAG, "extras,null");
        } else {
            StringBuilder sb = new StringBuilder("extras");
            for (String key : extras.keySet()) {
                sb.append(',');
                sb.append(key);
                sb.append('=');
                sb.append(extras.get(key));
            }
            Log.d(TAG, sb.toString());
        }
    }

    /**
     * Streams are leaf items that can be played; the icon is set only when icons are enabled and
     * the stream has an image link.
     */
    private static MediaItem mediaItemForStream(StreamAndFeature stream, boolean showIcons) {
        MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder()
                .setMediaId(AudioManager.mediaIdForStream(stream.feature, stream.stream))
                .setTitle(stream.stream.getName());
        String iconUrl = stream.stream.getImageLink();
        if (showIcons && iconUrl != null) {
            builder.setIconUri(Uri.parse(iconUrl));
        }
        return new MediaItem(builder.build(), MediaItem.FLAG_PLAYABLE);
    }

    /**
     * Podcasts are browsable folders, and their media id is the parent id used when their episodes
     * are loaded.
     */
    private static MediaItem mediaItemForPodcast(AudioRssFeed podcast, boolean showIcons) {
        MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder()
                .setMediaId(AudioManager.mediaIdForPodcast(podcast))
                .setTitle(podcast.getName());
        String iconUrl = podcast.getImage();
        if (showIcons && iconUrl != null) {
            builder.setIconUri(Uri.parse(iconUrl));
        }
        return new MediaItem(builder.build(), MediaItem.FLAG_BROWSABLE);
    }

    /**
     * The subtitle comes from the subtitle tag when it is shown in the list, otherwise from the
     * formatted date. The icon falls back to the podcast's default image when the episode has
     * none, and the download status extra tells the browser whether the episode is on the device.
     */
    private static MediaItem mediaItemForEpisode(AudioRssFeed podcast, FeedItem episode,
                                                 SimpleDateFormat dateFormat, boolean isDownloaded) {
        MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder()
                .setMediaId(AudioManager.mediaIdForPodcast(podcast, episode))
                .setTitle(podcast.getTitleTag() != null && podcast.getTitleTag().isHtml ? Html.fromHtml(episode.getTitle()).toString() : episode.getTitle());
        XmlTagSettings subtitleTag = podcast.getSubtitleTag();
        if (subtitleTag != null && subtitleTag.isInList) {
            builder.setSubtitle(subtitleTag.isHtml ? Html.fromHtml(episode.getSubtitle()).toString() : episode.getSubtitle());
        } else if (dateFormat != null) {
            builder.setSubtitle(episode.getDateString(dateFormat));
        }
        XmlTagSettings imageTag = podcast.getImageTag();
        if (imageTag != null && imageTag.isInList) {
            String iconUrl = TextUtils.isEmpty(episode.getImageLink()) ? podcast.getDefaultImage() : episode.getImageLink();
            builder.setIconUri(Uri.parse(iconUrl));
        }

        Bundle extras = new Bundle(1);
        extras.putLong(MediaDescriptionCompat.EXTRA_DOWNLOAD_STATUS, isDownloaded
                ? MediaDescriptionCompat.STATUS_DOWNLOADED : MediaDescriptionCompat.STATUS_NOT_DOWNLOADED);

        builder.setExtras(extras);

        return new MediaItem(builder.build(), MediaItem.FLAG_PLAYABLE);
    }

    /**
     * Each AUDIO_PLAYER feature is cast to AudioPlayer, and streams marked as excluded from the
     * car are skipped.
     */
    private static List<StreamAndFeature> getAllStreams(AppConfig appConfig) {
        List<StreamAndFeature> streamFeatures = new ArrayList<>();
        for (Feature feature : appConfig.getFeaturesOfType(FeatureType.AUDIO_PLAYER)) {
            AudioPlayer player = (AudioPlayer) feature;
            for (Stream stream : player.getStreams()) {
                if (!stream.excludeFromAuto()) {
                    streamFeatures.add(new StreamAndFeature(stream, player));
                }
            }
        }
        return streamFeatures;
    }

    /**
     * Walks the top-level items and one level of folder children, and marks each podcast feature
     * id as true.
     */
    private static SparseBooleanArray getCustomPodcastIds(List<PodcastMenuItem> menuItems) {
        SparseBooleanArray podcasts = new SparseBooleanArray();
        if (menuItems != null) {
            for (PodcastMenuItem item : menuItems) {
                if (item.isPodcast()) {
                    podcasts.put(item.getFeatureId(), true);
                } else {
                    // folder
                    List<PodcastMenuItem> items = item.getPodcastMenuItems();
                    if (items != null) {
                        for (PodcastMenuItem podcastItem : items) {
                            if (podcastItem.isPodcast()) {
                                podcasts.put(podcastItem.getFeatureId(), true);
                            }
                        }
                    }
                }
            }
        }
        return podcasts;
    }

    /**
     * Prepare calls only log. Play calls are sent to the service's play helpers, and each returns
     * true except play-from-URI.
     */
    private class WallabyMediaSessionDelegate extends MediaSessionDelegate {

        @Override
        public void onPrepareAnything() {
            Log.d(TAG, "onPrepareAnything");
            // Nothing to prepare.
        }

        @Override
        public void onPrepareFromMediaId(String mediaId, Bundle extras) {
            Log.d(TAG, "onPrepareFromMediaId: " + mediaId);
            logBundle(extras);
        }

        /**
         * The query is parsed only for logging; nothing is prepared.
         */
        @Override
        public void onPrepareFromSearch(String query, Bundle extras) {
            VoiceSearchParams params = new VoiceSearchParams(query, extras);
            Log.d(TAG, "onPrepareFromSearch: " + params);
            logBundle(extras);
        }

        @Override
        public void onPrepareFromUri(Uri uri, Bundle extras) {
            Log.d(TAG, "onPrepareFromUri: " + uri);
            logBundle(extras);
        }

        @Override
        public boolean onPlayAnything() {
            Log.d(TAG, "onPlayAnything");
            playDefaultItem();
            return true;
        }

        /**
         * Playing from a URI is not supported, so false is returned.
         */
        @Override
        public boolean onPlayFromUri(Uri uri, Bundle extras) {
            Log.d(TAG, "onPlayFromUri: " + uri);
            logBundle(extras);
            return false;
        }

        /**
         * Clears any pending podcast auto-play, then routes by id prefix to stream or episode
         * playback. Unknown or null ids are accepted but do nothing.
         */
        @Override
        public boolean onPlayFromMediaId(String mediaId, Bundle extras) {
            Log.d(TAG, "onPlayFromMediaId: " + mediaId);
            logBundle(extras);
            _playPodcastOnLoad = 0;
            if (mediaId == null) {
                // Nothing we can do.
                return true;
            }
            if (mediaId.startsWith("wallaby.stream.")) {
                playStream(mediaId);
                return true;
            }
            if (mediaId.startsWith("wallaby.episode.")) {
                playPodcastEpisode(mediaId);
            }
            return true;
        }

        /**
         * If the query ends with "on <word>…", the shortened query is tried first through title
         * search, the app name, an override name and stream alternatives. If none of these match,
         * the full query goes through the same steps, and the last step reports that nothing
         * matched.
         */
        @Override
        public boolean onPlayFromSearch(String query, Bundle extras) {
            _playPodcastOnLoad = 0;
            if (query != null) {
                // Strip a trailing "on <app>" from the query and search with the rest first.
                Matcher matcher = PLAY_ON_APP_PATTERN.matcher(query);
                if (matcher.find()) {
                    String queryNormalized = matcher.replaceAll("");
                    Log.d(TAG, "onPlayFromSearch queryNormalized: " + queryNormalized);
                    VoiceSearchParams params = new VoiceSearchParams(queryNormalized, extras);
                    Log.d(TAG, "onPlayFromSearch: " + params);
                    logBundle(extras);
                    // A search that asks for anything plays the default item.
                    if (params.isAny) {
                        playDefaultItem();
                        return true;
                    }
                    String mediaId = searchForTitle(params.query);
                    if (mediaId != null) {
                        // Found a match, play it.
                        onPlayFromMediaId(mediaId, null);
                        return true;
                    }
                    // No match, check if they asked for the app
                    if (!TextUtils.isEmpty(params.query)) {
                        String appName = getString(R.string.app_name).toLowerCase(LOCALE);
                        String paramQuery = params.query.toLowerCase(LOCALE);
                        // Matches in either direction, so "wallaby" and "play wallaby radio" both
                        // count as asking for an app named "Wallaby Radio".
                        if (appName.contains(paramQuery) || paramQuery.contains(appName)) {
                            playDefaultItem();
                            return true;
                        }
                        if (getResources().getBoolean(R.bool.settings_override_auto_default_item_name)) {
                            // The app may also be known by an override name.
                            String defaultName = getString(R.string.settings_auto_default_item_name)
                                    .toLowerCase(LOCALE);
                            if (defaultName.contains(paramQuery) || paramQuery.contains(defaultName)) {
                                playDefaultItem();
                                return true;
                            }
                        }
                        // Allow alternative words for playing the live stream.
                        if (_streams != null && !_streams.isEmpty()) {
                            // If any configured alternative phrase appears in the query, the first
                            // stream plays with its preroll.
                            String[] queries = getResources().getStringArray(R.array.auto_live_stream_alternatives);
                            for (String q : queries) {
                                if (paramQuery.contains(q)) {
                                    playStream(_streams.get(0), true);
                                    return true;
                                }
                            }
                        }
                    }
                }
            }

            // Here the full, unshortened query is used, either because there was no "on …" suffix
            // or because the shortened query found nothing.
            VoiceSearchParams params = new VoiceSearchParams(query, extras);
            Log.d(TAG, "onPlayFromSearch: " + params);
            logBundle(extras);
            if (params.isAny) {
                playDefaultItem();
                return true;
            }
            String mediaId = searchForTitle(params.query);
            if (mediaId != null) {
                // Found a match, play it.
                onPlayFromMediaId(mediaId, null);
                return true;
            }
            // No match, check if they asked for the app
            if (!TextUtils.isEmpty(params.query)) {
                String appName = getString(R.string.app_name).toLowerCase(LOCALE);
                String paramQuery = params.query.toLowerCase(LOCALE);
                if (appName.contains(paramQuery) || paramQuery.contains(appName)) {
                    playDefaultItem();
                    return true;
                }
                if (getResources().getBoolean(R.bool.settings_override_auto_default_item_name)) {
                    // The app may also be known by an override name.
                    String defaultName = getString(R.string.settings_auto_default_item_name)
                            .toLowerCase(LOCALE);
                    if (defaultName.contains(paramQuery) || paramQuery.contains(defaultName)) {
                        playDefaultItem();
                        return true;
                    }
                }
                // Allow alternative words for playing the live stream.
                if (_streams != null && !_streams.isEmpty()) {
                    String[] queries = getResources().getStringArray(R.array.auto_live_stream_alternatives);
                    for (String q : queries) {
                        if (paramQuery.contains(q)) {
                            playStream(_streams.get(0), true);
                            return true;
                        }
                    }
                }
            }
            Log.d(TAG, "onPlayFromSearch no matches");
            // Reports the failure through the audio manager, with the default item name in the
            // message.
            audioManager.error(getString(R.string.auto_no_matching_content_format, getDefaultItemName()));
            return true;
        }

        @Override
        public long getSupportedActions() {
            // The actions mask is advertised only when the assistant resource flag is on;
            // otherwise no actions are reported.
            return getResources().getBoolean(R.bool.settings_google_assistant)
                    ? 223236L
                    : 0L;
        }
    }
}
