/*
 * Runs audio playback as an Android service that drives either an ExoPlayer or a TritonPlayer and
 * mirrors their state into a MediaSessionCompat, which controllers, the notification and bound
 * clients read. Start intents, binder calls and session callbacks all funnel into play, stop,
 * pause, restart and the queue methods. Player listener callbacks feed back into
 * updatePlaybackState. Stream titles and cue points pass through a Volley chain (album-art link,
 * TuneGenieRequest, DFP feed) before reaching the session metadata or its custom actions. The
 * current AudioStreamInfo, queue position and error fields are state shared by most methods.
 */
package com.quavaren.media.service;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BadParcelableException;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;
import androidx.media.session.MediaButtonReceiver;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSource;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.icy.IcyHeaders;
import com.google.android.exoplayer2.metadata.icy.IcyInfo;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.quavaren.exomediaservice.R;
import com.quavaren.media.DfpAd;
import com.quavaren.media.Song;
import com.quavaren.media.TritonAd;
import com.quavaren.media.companion.MediaCompanionApplication;
import com.quavaren.media.companion.MediaCompanionService;
import com.quavaren.media.companion.MediaFeatureProvider;
import com.quavaren.media.companion.MetadataListener;
import com.quavaren.media.companion.MetadataProvider;
import com.quavaren.media.exo.PlaylistHttpDataSource;
import com.quavaren.media.exo.PlaylistHttpDataSourceFactory;
import com.quavaren.media.interceptors.CacheRedirectsInterceptor;
import com.quavaren.media.interceptors.NoCacheRangeRequestsInterceptor;
import com.quavaren.media.volley.AlbumArtLinkRequest;
import com.quavaren.volley.QuavaRenVolley;
import com.quavaren.volley.VolleyProvider;
import com.jakewharton.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;
import com.tritondigital.player.MediaPlayer;
import com.tritondigital.player.TritonPlayer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The service is its own listener in several roles. It is registered directly as the album-art
 * Volley listener, the ExoPlayer listener, the companion metadata listener and the TritonPlayer
 * cue and state listener. The onResponse and onErrorResponse methods declared here therefore serve
 * only the AlbumArtLinkRequest, while DFP responses go to DfpAdListener.
 */
public class MediaService extends Service
        implements Response.Listener<String>, Response.ErrorListener,
        Player.Listener, MetadataListener,
        MediaPlayer.OnCuePointReceivedListener,
        MediaPlayer.OnStateChangedListener {

    /**
     * Also used as the wake lock tag, the Wi-Fi lock tag and the MediaSessionCompat tag, so all of
     * them show under the same name in system dumps.
     */
    private static final String TAG = "MediaService";

    @Retention(RetentionPolicy.SOURCE)
    public @interface StreamType {}

    /**
     * Shared by every instance of the service. It is given only to clients built here; an
     * OkHttpClient supplied by the application keeps its own cookie jar. ACCEPT_ORIGINAL_SERVER
     * keeps only cookies whose domain matches the host that sent them.
     */
    private static final CookieManager DEFAULT_COOKIE_MANAGER;

    static {
        DEFAULT_COOKIE_MANAGER = new CookieManager();
        DEFAULT_COOKIE_MANAGER.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    /**
     * The preference file is named after this class. It holds only the queue_auto_advance flag,
     * which onCreate reads and setQueueAutoAdvance writes.
     */
    private static final String PREFS_NAME = MediaService.class.getName();

    private OkHttpClient _okHttpClient;
    private String _userAgent;
    private DataSource.Factory _mediaDataSourceFactory;
    private DataSource.Factory _playlistDataSourceFactory;
    private MediaFeatureProvider.MediaLogger _mediaLogger; // For custom error logging
    private final LocalBinder _binder = new LocalBinder();

    private RequestQueue _requestQueue;
    private AlbumArtLinkRequest _albumArtLinkRequest;
    private TuneGenieRequest _tuneGenieRequest;
    private StringRequest _dfpAdRequest;
    private final DfpAdListener _dfpAdListener = new DfpAdListener();
    private MediaSessionCompat _mediaSession;
    private MediaSessionDelegate _mediaSessionDelegate;
    /**
     * Describes the stream last handed to play. It is null until then, and restart briefly sets it
     * to null so that play cannot take its same-stream shortcut. Paths reached from a playing
     * stream, such as onNewSong, updateMetadata and TuneGenieRequest, read its fields and expect
     * it to be set.
     */
    private AudioStreamInfo _audioStreamInfo;
    private List<QueueItem> _queueItems;
    /**
     * Index into _queueItems of the current item, or -1 when no queue is active. Queue ids given
     * to the session equal these indexes, so this value is also the active queue item id.
     */
    private int _queueCurrentPosition = -1;
    /**
     * Loaded from preferences in onCreate with a default of true. When it is true,
     * onPlaybackStateChanged moves to the next queue item at STATE_ENDED.
     */
    private boolean _queueAutoAdvance;
    @Nullable private Handler _handler;
    /**
     * Holds a speed requested while no ExoPlayer existed. initializePlayer applies it and clears
     * it. restart and playQueueItem fall back to it when there is no player to copy a speed from.
     */
    @Nullable private Float _lastRequestedPlaybackSpeed;

    private ExoPlayer _exoPlayer;
    private TritonPlayer _tritonPlayer;
    /**
     * The last TritonPlayer error code, where 0 means none. It is set in the error state and
     * cleared by play and by most later Triton state changes. The playback state builders turn it
     * into the error extra.
     */
    private int _lastTritonError;
    /**
     * An error recorded by the service itself, set only when a live stream reaches STATE_ENDED.
     * Most control methods clear it. updatePlaybackState reports it only when ExoPlayer holds no
     * error of its own.
     */
    @Nullable private MediaServiceError mediaServiceError;

    private final ConnectivityActionBroadcastReceiver _connectivityActionBroadcastReceiver =
            new ConnectivityActionBroadcastReceiver();

    private WakeLockManager _wakeLockManager;
    private MediaNotificationManager _mediaNotificationManager;
    private MediaCompanionService _mediaCompanionService;
    private ServiceConnection _companionServiceConnection;
    private SongManager _songManager;

    /**
     * Matched with find() anywhere in the title, before URL decoding. A title such as "BREAK - 30"
     * is therefore blanked and treated as having no song.
     */
    private static final Pattern META_IGNORE_PATTERN = Pattern.compile("BREAK -|TARGETED -|ENDBREAK -|TARGETSPOT -|NORMAL -");

    /**
     * Public entry points that start the service. Each one builds an Intent and ends in the
     * three-argument safeStart, so they share the same fallback rules.
     */
    public static void safeStart(Context context) {
        safeStart(context, (MediaFeatureProvider.MediaLogger) null);
    }

    public static void safeStart(Context context, @Nullable MediaFeatureProvider.MediaLogger mediaLogger) {
        safeStart(context, new Intent(context, MediaService.class), mediaLogger);
    }

    /**
     * Stopping is sent as a start request carrying ACTION_STOP. If the service was not running, it
     * is created and then runs stop() on that intent in onStartCommand.
     */
    public static void stop(Context context) {
        safeStart(context, new Intent("com.quavaren.media.service.ACTION_STOP", null, context, MediaService.class));
    }

    static void safeStart(Context context, Intent intent) {
        safeStart(context, intent, null);
    }

    /**
     * startService throws IllegalStateException when the app may not start a background service.
     * On API 31 and later the foreground fallback can also be refused; that is logged and passed
     * to the logger, and the start is dropped. On API 26 to 30 a failing foreground start
     * propagates to the caller, and below 26 the original exception is rethrown. The
     * FORCE_FOREGROUND extra tells onStartCommand to post the notification.
     */
    static void safeStart(Context context, Intent intent, @Nullable MediaFeatureProvider.MediaLogger mediaLogger) {
        try {
            context.startService(intent);
            Log.d(TAG, "safeStart service started normal");
        } catch (IllegalStateException ex) {
            if (Build.VERSION.SDK_INT >= 31) {
                // Fall back to starting as a foreground service
                try {
                    context.startForegroundService(intent
                            .putExtra("com.quavaren.media.service.FORCE_FOREGROUND", true));
                    Log.d(TAG, "safeStart service started as foreground");
                } catch (IllegalStateException fgEx) {
                    // Foreground start not allowed either, report and continue
                    Log.w(TAG, "Unable to start service", fgEx);
                    if (mediaLogger != null) {
                        mediaLogger.onHandledException(fgEx);
                    }
                }
            } else if (Build.VERSION.SDK_INT >= 26) { // background services are not allowed
                context.startForegroundService(intent
                        .putExtra("com.quavaren.media.service.FORCE_FOREGROUND", true));
                Log.d(TAG, "safeStart service started as foreground");
            } else {
                throw ex;
            }
        }
    }

    /**
     * Setup order matters here. The HTTP client and user agent must exist before
     * buildDataSourceFactory, and Volley and the media session must exist before anything can make
     * requests or publish state. The connectivity receiver registered here is unregistered in
     * onDestroy.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        _handler = new Handler(Looper.getMainLooper());

        // Initialize wake lock manager
        _wakeLockManager = new WakeLockManager();

        // A supplied OkHttpClient keeps its own configuration through newBuilder; only a freshly
        // built client gets the shared cookie manager. The redirect and range interceptors are
        // added only when the application is a MediaFeatureProvider that asks for them.
        OkHttpClient.Builder builder = null;
        if (getApplication() instanceof MediaFeatureProvider) {
            MediaFeatureProvider mediaFeatureProvider = (MediaFeatureProvider) getApplication();
            OkHttpClient suppliedClient = mediaFeatureProvider.provideOkHttpClient();
            builder = (suppliedClient != null)
                    ? suppliedClient.newBuilder()
                    : new OkHttpClient.Builder()
                    .cookieJar(new JavaNetCookieJar(DEFAULT_COOKIE_MANAGER));
            Long maxRedirects = mediaFeatureProvider.cacheHttpRedirects();
            if (maxRedirects != null) {
                builder.addInterceptor(new CacheRedirectsInterceptor(maxRedirects));
            }
            if (mediaFeatureProvider.preventCachingOfHttpRangeRequests()) {
                builder.addInterceptor(new NoCacheRangeRequestsInterceptor());
            }
            _userAgent = mediaFeatureProvider.provideUserAgent();
            _mediaLogger = mediaFeatureProvider.provideMediaLogger();
        }
        // The 30 second connect timeout is set on both paths, so it replaces any connect timeout
        // on a supplied client. A builder is null only when the application is not a
        // MediaFeatureProvider.
        _okHttpClient = (builder != null)
                ? builder.connectTimeout(30, TimeUnit.SECONDS).build()
                : new OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS)
                .cookieJar(new JavaNetCookieJar(DEFAULT_COOKIE_MANAGER)).build();
        if (_userAgent == null) {
            _userAgent = Util.getUserAgent(this, getString(R.string.app_name));
        }
        Log.d(TAG, "onCreate: " +  _userAgent);
        // This call must come after the client and user agent are settled, because both data
        // source factories take _okHttpClient and _userAgent at this point.
        buildDataSourceFactory();

        initializeVolley();
        createMediaSession();

        // Create song manager
        _songManager = SongManager.getInstance(this);

        // Album-art loading in the notification uses the application's Picasso when it provides
        // one. Otherwise a Picasso is built that downloads through the same OkHttpClient, so it
        // shares its cookies and interceptors.
        Picasso suppliedPicasso = (getApplication() instanceof MediaFeatureProvider)
                ? ((MediaFeatureProvider) getApplication()).providePicasso()
                : null;
        Picasso picasso = suppliedPicasso != null ? suppliedPicasso : new Picasso.Builder(this)
                .downloader(new OkHttp3Downloader(_okHttpClient)).build();
        _mediaNotificationManager = new MediaNotificationManager(this, picasso);

        // Monitor for connectivity changes
        registerReceiver(_connectivityActionBroadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // Load preference for auto-advance
        _queueAutoAdvance = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getBoolean("queue_auto_advance", true);

        // Initialize companion service if we are provided one
        if (getApplication() instanceof MediaCompanionApplication) {
            // The companion service is bound only for applications that implement
            // MediaCompanionApplication. cleanup unbinds it.
            initializeCompanionService((MediaCompanionApplication) getApplication());
        }
    }

    /**
     * Runs when the app's task is removed. Foreground status and the notification go first, then
     * cleanup releases the session, players and locks, and stopSelf is posted 500 ms later on the
     * main handler. onDestroy later runs cleanup again.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Log.d(TAG, "onTaskRemoved");
        stopForeground(true);
        cleanup();
        // Stop service after slight delay
        _handler.postDelayed(this::stopSelf, 500);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Pairs with registerReceiver in onCreate. cleanup may already have run from
        // onTaskRemoved, in which case its steps repeat on fields already cleared.
        unregisterReceiver(_connectivityActionBroadcastReceiver);
        cleanup();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Routes media button intents to the session callback. The checks below then look at the
        // same intent for the service's own actions.
        MediaButtonReceiver.handleIntent(_mediaSession, intent);
        if (intent != null) {
            if (intent.getBooleanExtra("com.quavaren.media.service.FORCE_FOREGROUND", false)) {
                // Started as a foreground service, so show the notification
                _handler.post(() -> _mediaNotificationManager.startNotification());
            }
            // An ACTION_VIEW intent with a data URI plays at once. The optional AUDIO_STREAM_INFO
            // bundle supplies the stream details that AudioStreamInfo reads.
            if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
                Bundle extras = intent.getBundleExtra("com.quavaren.media.AUDIO_STREAM_INFO");
                play(new AudioStreamInfo(intent.getData(), extras), true);
            } else if ("com.quavaren.media.service.ACTION_STOP".equals(intent.getAction())) {
                stop();
            }
        }

        // Do not recreate the service after it has been killed
        return START_NOT_STICKY;
    }

    /**
     * Publishes the current state before returning the binder, so a newly bound client reading the
     * session sees fresh state.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        updatePlaybackState();
        return _binder;
    }

    @Override
    public void onRebind(Intent intent) {
        updatePlaybackState();
    }

    /**
     * Returning true makes the system call onRebind, not onBind, when clients bind again. The
     * notification is removed only when nothing is playing or ExoPlayer is paused; active or
     * buffering playback keeps it.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind isPlaying = " + isPlaying() + ", isPaused = " + isPaused());
        if (!isPlaying() || isPaused()) {
            _mediaNotificationManager.stopNotification();
        }
        return true;
    }

    /**
     * A failed album-art lookup is handled as an empty link, so the song is still published, with
     * the default image or through TuneGenieRequest.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        Log.w(TAG, "Error loading album art link: " + error.getMessage(), error);
        onResponse(null);
    }

    @Override
    public void onResponse(String imageLink) {
        // The song is taken and the field cleared first, so a later cancelRequests does not try to
        // cancel a request that has already finished.
        Song song = _albumArtLinkRequest.getSong();
        _albumArtLinkRequest = null;

        // When a Tune Genie URL is set, the chain continues and TuneGenieRequest publishes the
        // song. Otherwise the song is published here, using the stream's default image when no
        // link was found.
        if (!TextUtils.isEmpty(_audioStreamInfo.tuneGenieUrl)) {
            if (!TextUtils.isEmpty(imageLink)) {
                song.setImageLink(imageLink);
            }
            getTuneGenieInfo(song);
        } else {
            song.setImageLink((TextUtils.isEmpty(imageLink))
                    ? _audioStreamInfo.defaultImageUrl : imageLink);
            _songManager.add(song);
            updateMetadata(song);
        }
    }

    // Player metadata listener, currently only used for debugging
    @Override
    public void onMediaMetadataChanged(@NonNull MediaMetadata mediaMetadata) {
        Log.d(TAG, "onMediaMetadataChanged: " +
                "artist=" + mediaMetadata.artist +
                ", description=" + mediaMetadata.description +
                ", station=" + mediaMetadata.station +
                ", title=" + mediaMetadata.title +
                ", subtitle=" + mediaMetadata.subtitle +
                ", albumArtist=" + mediaMetadata.albumArtist +
                ", albumTitle=" + mediaMetadata.albumTitle);
    }

    // Player track metadata listener implementation
    public void onMetadata(@NonNull Metadata metadata) {
        // Only IcyInfo entries are parsed; IcyHeaders are only logged. Nothing happens unless the
        // current stream asked for metadata capture.
        if (_audioStreamInfo == null || !_audioStreamInfo.shouldCaptureMetadata) {
            return; // No capture requested for stream
        }

        for (int i = 0, count = metadata.length(); i < count; i++) {
            Metadata.Entry entry = metadata.get(i);
            if (entry instanceof IcyHeaders) {
                IcyHeaders icyHeaders = (IcyHeaders) entry;
                Log.d(TAG, "IcyHeaders[" +
                        "genre=" + icyHeaders.genre +
                        ",name=" + icyHeaders.name +
                        ",url=" + icyHeaders.url + "]");
            } else if (entry instanceof IcyInfo) {
                IcyInfo icyInfo = (IcyInfo) entry;
                String string = new String(icyInfo.rawMetadata, StandardCharsets.UTF_8);
                Log.d(TAG, "IcyInfo[" +
                        "title=" + icyInfo.title +
                        ",url=" + icyInfo.url +
                        ",data=" + string + "]");

                // Parse data of the form key='value';
                String s = string;
                // Worked example: the raw text "StreamTitle='A - B';StreamUrl='';" first finds
                // "='" at 11, giving key StreamTitle and the rest "A - B';StreamUrl='';". It then
                // finds "';" at 5, giving value "A - B". A second pass maps StreamUrl to "".
                // Parsing stops at the first missing delimiter, so a trailing fragment without
                // "';" is dropped.
                Map<String, String> map = new ArrayMap<>();
                while (s.length() > 0) {
                    int e = s.indexOf("='");
                    if (e < 0) {
                        break;
                    }
                    String key = s.substring(0, e);
                    s = s.substring(e + 2);
                    int q = s.indexOf("';");
                    if (q < 0) {
                        break;
                    }
                    String value = s.substring(0, q);
                    s = s.substring(q + 2);
                    map.put(key, value);
                }
                // A non-empty map with no StreamTitle still reports an empty title, which
                // onMetadataReceived turns into a cleared song.
                if (!map.isEmpty()) {
                    onMetadataReceived(map.get("StreamTitle") != null ? map.get("StreamTitle") : "", map);
                }
            }
        }
    }

    /**
     * Only the first two "~" parts are kept, joined with " - "; for example "Artist~Title~x"
     * becomes "Artist - Title". Titles that match META_IGNORE_PATTERN are blanked. Others are
     * URL-decoded, so "%26" becomes "&" and "+" becomes a space, while a malformed "%" sequence
     * leaves the text as it was.
     */
    private void onMetadataReceived(String metadata, Map<String, String> map) {
        String[] split = metadata.split("~");
        if (split.length > 1) {
            metadata = split[0] + " - " + split[1];
        }
        if (META_IGNORE_PATTERN.matcher(metadata).find()) {
            metadata = "";
        } else {
            try {
                metadata = URLDecoder.decode(metadata, "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                metadata = "";
            } catch (IllegalArgumentException ex) {
                // Invalid % sequence in the value, keep it undecoded
            }
        }
        // An empty title or a bare " - " clears the song even when nothing is playing. A real
        // title is turned into a Song only while playing or buffering.
        if (metadata.length() == 0 || " - ".equals(metadata)) {
            onNewSong(null);
        } else if (isPlaying()) { // Ignore metadata arriving when not playing
            onNewSong(Song.createFromMetadata(metadata,
                    _audioStreamInfo.id, _audioStreamInfo.name,
                    _audioStreamInfo.metadataDelimiter, _audioStreamInfo.isArtistFirstInMetadata));
        }
    }

    // Player listener implementation
    public void onPlaybackStateChanged(@Player.State int state) {
        // STATE_IDLE, STATE_BUFFERING, STATE_READY, STATE_ENDED
        Log.d(TAG, "onPlaybackStateChanged: " + state + ", duration = " + _exoPlayer.getDuration());
        // On READY the duration is published. ExoPlayer reports C.TIME_UNSET when the length is
        // unknown, and setMetadataDuration ignores that negative value.
        switch (state) {
            case Player.STATE_READY:
                setMetadataDuration(_exoPlayer.getDuration());
                break;
            case Player.STATE_ENDED:
                // At the end of a preroll, the stream is swapped for withNoPreRoll and restarted.
                // With no queue, restart clears _audioStreamInfo before calling play, so the main
                // stream is prepared instead of taking the same-stream shortcut. With an active
                // queue, restart rebuilds the info from the current queue item instead.
                if (_audioStreamInfo != null && _audioStreamInfo.preRoll != null) {
                    _audioStreamInfo = _audioStreamInfo.withNoPreRoll();
                    restart(true);
                } else if (!_queueAutoAdvance || !playNextInQueue()) {
                    // If playback finishes (except enqueue) then mark as not playing
                    cancelRequests();

                    // Allow sleep
                    _wakeLockManager.release();
                    // This point is reached when auto-advance is off, or when playNextInQueue
                    // found no further item; the call is skipped entirely when auto-advance is
                    // off. For a live stream (type 0) the end is stored as mediaServiceError with
                    // a network snapshot, and updatePlaybackState below reports it.
                    if (_audioStreamInfo.type == 0) { // live stream
                        mediaServiceError = new MediaServiceError("State ENDED for Live Stream", null,
                                _connectivityActionBroadcastReceiver.getNetworkSnapshot());
                    }
                }
                break;
            // IDLE follows stop() or an error. Pending lookups are dropped, and the CPU and Wi-Fi
            // locks are freed.
            case Player.STATE_IDLE:
                // Allow sleep
                cancelRequests();
                _wakeLockManager.release();
                break;
        }
        // Runs for every state, so the session sees each transition, including READY after a
        // duration change.
        updatePlaybackState();
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady,
                                       @Player.PlayWhenReadyChangeReason int reason) {
        // Such as when audio becomes noisy and playback must pause
        Log.d(TAG, "onPlayWhenReadyChanged: " + playWhenReady + " " + reason);
        // Only a live stream (type 0) that loses audio focus or meets noisy audio is stopped.
        // Other reasons, and other stream types, keep ExoPlayer's paused state and just republish
        // it.
        if (!playWhenReady
                && (reason == Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS
                || reason == Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY)
                && _audioStreamInfo != null
                && _audioStreamInfo.type == 0) {
            // Live streams should just stop
            stop();
        } else {
            updatePlaybackState();
        }
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        Log.d(TAG, "onIsPlayingChanged: " + isPlaying);
        updatePlaybackState();
    }

    /**
     * The error is not stored here. updatePlaybackState reads it back from
     * ExoPlayer.getPlayerError and wraps it into the error extra.
     */
    @Override
    public void onPlayerError(@NonNull PlaybackException error) {
        Log.d(TAG, "onPlayerError: " + error.getMessage(), error);
        updatePlaybackState();
    }

    @Override
    public void onPlaybackParametersChanged (PlaybackParameters playbackParameters) {
        Log.d(TAG, "onPlaybackParametersChanged");
        updatePlaybackState();
    }

    // Triton Player listener implementation
    @Override
    public void onStateChanged(MediaPlayer mp, int state) {
        // Any state not listed, including 201, which isBuffering treats as buffering, clears the
        // last error. A Triton error is therefore reported only until the next state change.
        switch (state) {
            case 202: // error
                Log.d(TAG, "TritonPlayer error: " + mp.getErrorCode() + " - " + MediaPlayer.debugErrorToStr(mp.getErrorCode()));
                _wakeLockManager.release();
                _lastTritonError = mp.getErrorCode();
                break;
            case 203: // playing
                int duration = mp.getDuration();
                // Durations of 1 or less, or Integer.MAX_VALUE, become C.TIME_UNSET, which
                // setMetadataDuration skips. For example 180000 is published and 0 is not.
                setMetadataDuration(duration > 1 && duration != Integer.MAX_VALUE ? duration : C.TIME_UNSET);
                break;
            case 204: // released
                // After release the reference is dropped here too, so isPlaying and
                // getPlaybackSpeed stop consulting the released player.
                _tritonPlayer = null;
                _lastTritonError = 0;
                break;
            case 205: // stopped
                cancelRequests();
                _lastTritonError = 0; // Reset last error (since stopped now)

                // Allow sleep
                _wakeLockManager.release();
                break;
            default:
                _lastTritonError = 0;
                break;
        }
        updatePlaybackState();
    }

    // Triton Player listener implementation
    @Override
    public void onCuePointReceived(MediaPlayer mp, Bundle cp) {
        // Each cue carries a cue_type; a missing type counts as "unknown" and so takes the default
        // branch.
        if (cp == null) {
            return; // Nothing to do
        }
        String cueType = cp.getString("cue_type");
        if (cueType == null) {
            cueType = "unknown";
        }
        switch (cueType) {
            // A track cue becomes a Song built from the cue's artist, title, album and cover
            // fields, and it goes through the same onNewSong chain as stream titles. Publishing
            // with a null cue rebuilds the state without an earlier TRITON_AD action.
            case "track":
                onNewSong(new Song(cp.getString("track_artist_name"),
                        cp.getString("cue_title"), cp.getString("track_album_name"),
                        cp.getString("track_cover_url"), _audioStreamInfo.id, _audioStreamInfo.name));
                onNewTritonAd(null); // Clear any previous ad data
                break;
            // An ad cue always clears the current song. An "endbreak" ad type stops there, so the
            // break end publishes no new ad.
            case "ad":
                // Reset song metadata
                onNewSong(null);

                // Check for break end
                String adType = cp.getString("ad_type");
                if ("endbreak".equals(adType)) {
                    break; // Nothing else to do for end break
                }

                // New ad
                String url = cp.getString("custom_scast_1");
                // A custom_scast_1 URL means the ad details come from a separate feed. The feed is
                // fetched with Volley, replacing any fetch still pending, and DfpAdListener
                // publishes the result. Without that URL the cue bundle itself is published as the
                // Triton ad.
                if (url == null || url.isEmpty()) {
                    onNewTritonAd(cp); // Provide standard Triton ad
                } else {
                    // Need to get newer ad data
                    Log.d(TAG, "Triton DFP Ad URL: " + url);
                    if (_dfpAdRequest != null) {
                        _dfpAdRequest.cancel();
                    }
                    _dfpAdRequest = new StringRequest(url, _dfpAdListener, _dfpAdListener);
                    _requestQueue.add(_dfpAdRequest);
                }
                break;
            default: // Reset song metadata and any ad data for other events
                onNewSong(null);
                onNewTritonAd(null);
                break;
        }
    }

    // Volley listeners for DFP ad
    private class DfpAdListener implements Response.Listener<String>, Response.ErrorListener {

        /**
         * The error path reuses onResponse with a null body, so the pending request is still
         * cleared and parseFeed's result for null is published.
         */
        @Override
        public void onErrorResponse(VolleyError error) {
            Log.e(TAG, "Error loading DFP ad link: " + error.getMessage(), error);
            onResponse(null);
        }

        @Override
        public void onResponse(String response) {
            // The field is cleared first, so cancelRequests does not target a finished request.
            // With no stream set, no ad is built, and onNewDfpAd(null) publishes a plain state.
            _dfpAdRequest = null;
            DfpAd dfpAd = (_audioStreamInfo != null)
                    ? DfpAd.parseFeed(response, _audioStreamInfo.name, _audioStreamInfo.id) : null;
            Log.d(TAG, ((dfpAd != null) ? "Triton DFP Ad Created: " : "Triton DFP Ad Not Created: ") + response);
            onNewDfpAd(dfpAd);
        }
    }

    /**
     * Handed to bound clients in the same process. They can fetch the session token and install a
     * MediaSessionDelegate, which then extends the supported actions, adds custom actions and
     * receives requests the service does not handle itself.
     */
    public class LocalBinder extends Binder {

        public MediaSessionCompat.Token getMediaToken() {
            return _mediaSession != null ? _mediaSession.getSessionToken() : null;
        }

        public void setMediaSessionDelegate(MediaSessionDelegate mediaSessionDelegate) {
            _mediaSessionDelegate = mediaSessionDelegate;
        }
    }

    /**
     * Null only before onCreate has created the session.
     */
    public MediaSessionCompat.Token getMediaToken() {
        return _mediaSession != null ? _mediaSession.getSessionToken() : null;
    }

    @Nullable
    MediaFeatureProvider.MediaLogger getMediaLogger() {
        return _mediaLogger;
    }

    /**
     * Clears earlier service errors and holds the CPU and Wi-Fi locks until a stop, an end or an
     * idle state releases them. A new stream picks one of three paths: preroll on ExoPlayer,
     * TritonPlayer for Triton URIs, or ExoPlayer for everything else. Each path releases the
     * engine it does not use. The state is published at the end in every case.
     */
    private void play(@NonNull AudioStreamInfo info, boolean autoPlay) {
        mediaServiceError = null;
        _wakeLockManager.acquire();
        _lastTritonError = 0;
        // This is the same-stream shortcut. When that stream is already playing or buffering,
        // playback only resumes if autoPlay is set, and nothing is prepared again.
        // AudioStreamInfo.equals decides what counts as the same stream, and restart clears
        // _audioStreamInfo to avoid this path.
        if (isPlaying() && info.equals(_audioStreamInfo)) {
            if (autoPlay) {
                if (_tritonPlayer != null) {
                    _tritonPlayer.play();
                }
                if (_exoPlayer != null) {
                    _exoPlayer.setPlayWhenReady(true);
                }
            }
            updatePlaybackState();
            return;
        }
        _audioStreamInfo = info;
        // Generic metadata is published before preparing, so controllers show the stream name
        // until song metadata arrives.
        _mediaSession.setMetadata(buildGenericMetadata());
        // Only the preroll URI is prepared here. The main stream starts when ExoPlayer reports
        // STATE_ENDED and onPlaybackStateChanged restarts with withNoPreRoll.
        if (info.preRoll != null && !info.preRoll.isEmpty()) {
            releaseTriton();
            initializePlayer();
            _exoPlayer.setPlayWhenReady(autoPlay);
            _exoPlayer.setPlaybackParameters(new PlaybackParameters(info.initialPlaybackSpeed, 1f));

            // Set audio attributes for media playback
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(info.type == 1 ? C.AUDIO_CONTENT_TYPE_SPEECH : C.AUDIO_CONTENT_TYPE_MUSIC)
                    .build();
            // Passing true lets ExoPlayer request and handle audio focus itself. That is what
            // produces the focus-loss changes seen in onPlayWhenReadyChanged.
            _exoPlayer.setAudioAttributes(audioAttributes, true);

            // Indicate that player should pause when headphones are unplugged
            _exoPlayer.setHandleAudioBecomingNoisy(true);

            // Prepare the preroll for playback.
            _exoPlayer.setMediaSource(buildMediaSource(Uri.parse(info.preRoll)));
            _exoPlayer.prepare();
        } else if (info.isTriton()) {
            // Triton path. Both players are released first, so only one engine runs at a time. If
            // the URI yields no Triton parameters, no player is created, and the state published
            // below reads as stopped.
            releasePlayer();
            releaseTriton();
            Bundle params = MediaServiceController.createTritonBundleFromUri(info.getUri());
            if (params != null) {
                _tritonPlayer = new TritonPlayer(this, params);
                _tritonPlayer.setOnCuePointReceivedListener(this);
                _tritonPlayer.setOnStateChangedListener(this);
                if (autoPlay) {
                    _tritonPlayer.play();
                }
            }
        } else {
            // Plain ExoPlayer path. initializePlayer reuses an existing player but stops it, so
            // the previous media is dropped before the new source is set.
            releaseTriton();
            initializePlayer();
            _exoPlayer.setPlayWhenReady(autoPlay);
            _exoPlayer.setPlaybackParameters(new PlaybackParameters(info.initialPlaybackSpeed, 1f));

            // Set audio attributes for media playback
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(info.type == 1 ? C.AUDIO_CONTENT_TYPE_SPEECH : C.AUDIO_CONTENT_TYPE_MUSIC)
                    .build();
            _exoPlayer.setAudioAttributes(audioAttributes, true);

            // Indicate that player should pause when headphones are unplugged
            _exoPlayer.setHandleAudioBecomingNoisy(true);

            // Prepare the audio for playback.
            _exoPlayer.setMediaSource(buildMediaSource(info.getUri()));
            _exoPlayer.prepare();
        }
        updatePlaybackState();
    }

    /**
     * Unlike pause, this also stops ExoPlayer, which drops its loaded media and position, and it
     * cancels pending lookups. Neither player is released, so a later play can reuse the
     * ExoPlayer. The locks are released last, after the stopped state is published.
     */
    private void stop() {
        mediaServiceError = null;
        cancelRequests();
        if (_tritonPlayer != null) {
            _tritonPlayer.stop();
        }
        if (_exoPlayer != null) {
            _exoPlayer.setPlayWhenReady(false);
            _exoPlayer.stop();
        }
        updatePlaybackState();

        // Allow sleep when player completely stops
        _wakeLockManager.release();
    }

    /**
     * TritonPlayer has no pause, so it is stopped. ExoPlayer keeps its media and position with
     * playWhenReady off, which isPaused then reports. The CPU and Wi-Fi locks stay held.
     */
    private void pause() {
        mediaServiceError = null;
        if (_tritonPlayer != null) {
            _tritonPlayer.stop();
        }
        if (_exoPlayer != null) {
            _exoPlayer.setPlayWhenReady(false);
        }
        updatePlaybackState();
    }

    /**
     * Acts only when isPaused sees an ExoPlayer that is ready or buffering with playWhenReady off.
     * In every other case only the state is republished.
     */
    private void resume() {
        mediaServiceError = null;
        if (isPaused()) {
            if (_tritonPlayer != null) {
                _tritonPlayer.play();
            }
            if (_exoPlayer != null) {
                _exoPlayer.setPlayWhenReady(true);
            }
        }
        updatePlaybackState();
    }

    /**
     * Seeking is offered only for ExoPlayer content that has a timeline, is not in an ad, and that
     * ExoPlayer marks seekable. TritonPlayer streams never get ACTION_SEEK_TO.
     */
    private boolean canSeek() {
        return _exoPlayer != null && !_exoPlayer.getCurrentTimeline().isEmpty() && !_exoPlayer.isPlayingAd() && _exoPlayer.isCurrentMediaItemSeekable();
    }

    /**
     * A transient REWINDING or FAST_FORWARDING state is published at the target position before
     * seeking, and ExoPlayer's next callbacks replace it. For example, at position 60000 a seek to
     * 30000 shows REWINDING, and a seek to 90000 shows FAST_FORWARDING. Nothing is published when
     * the session has no state yet.
     */
    private void seekTo(long pos) {
        mediaServiceError = null;
        if (_exoPlayer != null) {
            boolean rewinding = false;
            PlaybackStateCompat playbackState = _mediaSession.getController().getPlaybackState();
            if (playbackState != null) {
                if (pos < playbackState.getPosition()) {
                    rewinding = true;
                }
                _mediaSession.setPlaybackState(new PlaybackStateCompat.Builder(playbackState)
                        .setState(rewinding ? PlaybackStateCompat.STATE_REWINDING : PlaybackStateCompat.STATE_FAST_FORWARDING,
                                pos, playbackState.getPlaybackSpeed(), playbackState.getLastPositionUpdateTime())
                        .build());
            }
            _exoPlayer.seekTo(pos);
        }
    }

    /**
     * A null list means "no queue": playback stops and the queue is cleared. Setting a queue does
     * not start the item at index; it only marks the position that restart and the skip actions
     * use.
     */
    private void setQueue(int index, List<QueueItem> queueItems, String title) {
        mediaServiceError = null;

        if (queueItems == null) {
            if (isPlaying()) {
                stop();
            }
            clearQueue();
            return;
        }

        if (isPlaying()) {
            // Determine if we actually need to stop playing
            boolean stopPlayback = true;

            // Playback continues only when the item at index matches the current stream, either by
            // its media URI string or by its local file URI; an index past the end always stops.
            // For example, sending the same queue again with the playing item's index keeps audio
            // going while the queue object is replaced.
            if (queueItems.size() > index) {
                QueueItem item = queueItems.get(index);
                Uri fileUri = item.getFileUri() != null ? Uri.parse(item.getFileUri()) : null;
                String mediaUri = item.getMediaUri().toString();
                if (_audioStreamInfo != null
                        && (_audioStreamInfo.initialUrl.equals(mediaUri)
                        || _audioStreamInfo.getUri().equals(fileUri))) {
                    stopPlayback = false;
                }
            }

            if (stopPlayback) {
                stop();
            }
        }

        // Session queue ids are the list positions 0, 1, 2 and so on. Ids received in
        // onSkipToQueueItem and the id set by setActiveQueueItemId are therefore plain indexes
        // into _queueItems.
        List<MediaSessionCompat.QueueItem> list = new ArrayList<>(queueItems.size());
        long id = 0;
        for (QueueItem item : queueItems) {
            list.add(item.toMediaQueueItem(id++));
        }
        _mediaSession.setQueueTitle(title);
        _mediaSession.setQueue(list);
        _queueCurrentPosition = index;
        _queueItems = queueItems;
    }

    /**
     * apply writes the preference asynchronously. The in-memory flag is what
     * onPlaybackStateChanged reads, so it takes effect at once.
     */
    private void setQueueAutoAdvance(boolean value) {
        mediaServiceError = null;
        _queueAutoAdvance = value;
        // Save preference for auto-advance
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        prefs.edit().putBoolean("queue_auto_advance", value).apply();

        if (_audioStreamInfo != null) {
            updatePlaybackState(); // Update to reflect change
        }
    }

    private void setQueueTitle(String title) {
        _mediaSession.setQueueTitle(title);
    }

    /**
     * A position of -1 removes the skip actions from the published state and makes restart fall
     * back to the current stream.
     */
    private void clearQueue() {
        mediaServiceError = null;
        _mediaSession.setQueue(null);
        _queueCurrentPosition = -1;
        _queueItems = null;
    }

    /**
     * With three items, position 1 moves to 2 and starts it; at position 2 the check 3 < 3 fails
     * and false is returned. onPlaybackStateChanged then treats the end as final.
     */
    private boolean playNextInQueue() {
        mediaServiceError = null;
        if (_queueCurrentPosition != -1 && _queueCurrentPosition + 1 < _queueItems.size()) {
            ++_queueCurrentPosition;
            restart(true);
            return true;
        }
        return false;
    }

    /**
     * Does nothing at position 0 or with no queue. Otherwise restart builds the stream info of the
     * previous item, carrying over the current speed.
     */
    private void playPreviousInQueue() {
        mediaServiceError = null;
        if (_queueCurrentPosition != -1 && _queueCurrentPosition - 1 >= 0 && _queueItems.size() > 0) {
            --_queueCurrentPosition;
            restart(true);
        }
    }

    /**
     * Works only while a queue is active. The chosen item inherits ExoPlayer's current speed, or
     * the pending requested speed when no ExoPlayer exists. The position is updated before play,
     * so the state that play publishes already shows the new active item.
     */
    private void playQueueItem(int position) {
        mediaServiceError = null;
        if (_queueCurrentPosition != -1 && position >= 0 && position < _queueItems.size()) {
            CharSequence queueTitle = _mediaSession.getController().getQueueTitle();
            PlaybackParameters params = (_exoPlayer != null) ? _exoPlayer.getPlaybackParameters() : null;
            AudioStreamInfo info = new AudioStreamInfo(_queueItems.get(position),
                    (queueTitle != null) ? queueTitle.toString() : null,
                    (params != null) ? Float.valueOf(params.speed) : _lastRequestedPlaybackSpeed);
            _queueCurrentPosition = position;
            play(info, true);
        }
    }

    /**
     * Stops or pauses playback and publishes an error playback state.
     * @param errorMessage the message set on the error playback state
     */
    private void error(@Nullable String errorMessage) {
        // stop and pause each publish an ordinary state first. setErrorPlaybackState then replaces
        // it, so controllers are left with the error state.
        if (_audioStreamInfo != null && _audioStreamInfo.type == 1) {
            pause(); // Attempt to keep position so that playback can be resumed
        } else {
            stop();
        }
        setErrorPlaybackState(errorMessage);
    }

    /**
     * Rebuilds the stream to play. From the active queue item it carries ExoPlayer's current
     * speed, or else the pending speed, which may be null. Without a queue it replays the current
     * stream. It returns false only when there is nothing to replay, so session callbacks can ask
     * the delegate instead.
     */
    private boolean restart(boolean autoPlay) {
        mediaServiceError = null;
        AudioStreamInfo info;
        if (_queueCurrentPosition != -1) {
            CharSequence queueTitle = _mediaSession.getController().getQueueTitle();
            PlaybackParameters params = _exoPlayer != null ? _exoPlayer.getPlaybackParameters() : null;
            if (params != null) {
                info = new AudioStreamInfo(_queueItems.get(_queueCurrentPosition),
                        (queueTitle != null) ? queueTitle.toString() : null, params.speed);
            } else {
                info = new AudioStreamInfo(_queueItems.get(_queueCurrentPosition),
                        (queueTitle != null) ? queueTitle.toString() : null, _lastRequestedPlaybackSpeed);
            }
        } else if (_audioStreamInfo != null) {
            info = _audioStreamInfo;
            _audioStreamInfo = null; // Force restart
        } else {
            // This will happen if the user attempts to play again when there was no previous content
            return false;
        }
        play(info, autoPlay);
        return true;
    }

    /**
     * Triton state 201 counts as buffering here and as playing in isPlaying.
     */
    private boolean isBuffering() {
        return _tritonPlayer != null && _tritonPlayer.getState() == 201
                || _exoPlayer != null && _exoPlayer.getPlaybackState() == Player.STATE_BUFFERING;
    }

    /**
     * Buffering counts as playing, and so does a paused ExoPlayer, since READY with playWhenReady
     * off still matches. Callers combine this with isPaused to tell the two apart.
     */
    private boolean isPlaying() {
        return _tritonPlayer != null && (_tritonPlayer.getState() == 203
                || _tritonPlayer.getState() == 201)
                || _exoPlayer != null && (_exoPlayer.getPlaybackState() == Player.STATE_READY
                || _exoPlayer.getPlaybackState() == Player.STATE_BUFFERING);
    }

    /**
     * Only ExoPlayer can report paused. A TritonPlayer is stopped instead, so this is false for
     * it.
     */
    private boolean isPaused() {
        return _exoPlayer != null && (_exoPlayer.getPlaybackState() == Player.STATE_READY
                || _exoPlayer.getPlaybackState() == Player.STATE_BUFFERING)
                && !_exoPlayer.getPlayWhenReady();
    }

    /**
     * Positions are reported only for type 1 content, or before any stream is set. Other types,
     * such as live type 0, report PLAYBACK_POSITION_UNKNOWN.
     */
    private long getPosition() {
        if (_exoPlayer != null && (_audioStreamInfo == null || _audioStreamInfo.type == 1)) {
            return _exoPlayer.getCurrentPosition();
        }
        return PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN;
    }

    /**
     * Controllers use this speed to extrapolate the position. TritonPlayer reports 1 while playing
     * or buffering and 0 otherwise. ExoPlayer reports its parameter speed only while it would
     * advance: 1.5 when playing at 1.5x, and 0 when paused.
     */
    private float getPlaybackSpeed() {
        if (_tritonPlayer != null) {
            return _tritonPlayer.getState() == 203
                    || _tritonPlayer.getState() == 201
                    ? 1f : 0f;
        } else if (_exoPlayer != null && (_exoPlayer.getPlaybackState() == Player.STATE_READY
                || _exoPlayer.getPlaybackState() == Player.STATE_BUFFERING)
                && _exoPlayer.getPlayWhenReady()) {
            return _exoPlayer.getPlaybackParameters().speed;
        } else {
            return 0f;
        }
    }

    /**
     * With no ExoPlayer the speed is kept in _lastRequestedPlaybackSpeed, and initializePlayer
     * applies it to the next player. With a player it is applied at once, and any pending value is
     * dropped.
     */
    private void setPlaybackSpeed(float speed) {
        // Not applied to Triton playback
        if (_exoPlayer != null) {
            _lastRequestedPlaybackSpeed = null;
            _exoPlayer.setPlaybackParameters(new PlaybackParameters(speed, 1f));
        } else {
            _lastRequestedPlaybackSpeed = speed;
        }
    }

    /**
     * The cue is stored in the song history as a TritonAd and attached to the published state as a
     * TRITON_AD custom action. A null cue publishes a state without that action, which removes an
     * earlier ad.
     */
    private void onNewTritonAd(@Nullable Bundle cueBundle) {
        if (cueBundle != null) {
            if (_audioStreamInfo != null) {
                _songManager.add(new TritonAd(cueBundle, _audioStreamInfo.name, _audioStreamInfo.id));
            }
        }
        updatePlaybackState(cueBundle, null);
    }

    /**
     * Same pattern as onNewTritonAd, but the ad travels as a DFP_AD custom action carrying
     * DfpAd.toBundle().
     */
    private void onNewDfpAd(@Nullable DfpAd dfpAd) {
        if (dfpAd != null) {
            _songManager.add(dfpAd);
        }
        updatePlaybackState(null, dfpAd);
    }

    /**
     * The song passes through a chain: an album-art lookup when art is wanted and the song has no
     * image, then TuneGenieRequest when a Tune Genie URL is set, and otherwise it is published
     * directly. Earlier lookups are cancelled first, so a slow response for an old song cannot
     * overwrite a newer one. A null song restores the generic metadata.
     */
    private void onNewSong(@Nullable Song song) {
        cancelRequests(); // Cancel request from previous song if any
        if (song != null) {
            if (_audioStreamInfo.shouldLoadAlbumArt && TextUtils.isEmpty(song.getImageLink())) {
                _albumArtLinkRequest = new AlbumArtLinkRequest(song, this, this);
                _requestQueue.add(_albumArtLinkRequest);
            } else if (!TextUtils.isEmpty(_audioStreamInfo.tuneGenieUrl)) {
                getTuneGenieInfo(song);
            } else {
                _songManager.add(song);
                updateMetadata(song);
            }
        } else {
            updateMetadata(null);
        }
    }

    /**
     * Runs up to two Volley requests for one song: a lookup at the stream's tuneGenieUrl, then,
     * when art is needed, a track request for its artwork. Every ending path calls finish, which
     * publishes the song: success, a JSON failure, a Volley error or a missing URL. Only cancel,
     * which stops delivery, skips publishing.
     */
    private class TuneGenieRequest implements Response.Listener<JSONObject>, Response.ErrorListener {

        private final Song _song;
        private JsonObjectRequest _request;
        private boolean _isFirstRequest = true;

        TuneGenieRequest(Song song) {
            _song = song;
            // _request is null when the stream has no Tune Genie URL. add then publishes the song
            // at once.
            _request = TextUtils.isEmpty(_audioStreamInfo.tuneGenieUrl) ? null
                    : new JsonObjectRequest(Request.Method.GET, _audioStreamInfo.tuneGenieUrl,
                    null, this, this);
        }

        void add() {
            if (_request == null) {
                finish();
            } else {
                _requestQueue.add(_request);
            }
        }

        void cancel() {
            if (_request != null) {
                _request.cancel();
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            Log.w(TAG, "Error getting info from Tune Genie: " + error.getMessage(), error);
            finish();
        }

        @Override
        public void onResponse(JSONObject response) {
            try {
                // First response: it reads base_url and the first track of the response array.
                // Later responses are treated as the artwork request.
                if (_isFirstRequest) {
                    _isFirstRequest = false;
                    String baseUrl = response.getJSONObject("meta").getString("base_url");
                    JSONObject trackData = response.getJSONArray("response").getJSONObject(0);
                    String foundArtist = trackData.getString("artist").toLowerCase(Locale.US);
                    String foundSong = trackData.getString("song").toLowerCase(Locale.US);
                    // A match needs the found artist to contain the song's artist, or the found
                    // title to contain the song's title, both lower-cased with Locale.US. For
                    // example, a found artist "the band feat. guest" contains "the band", so it
                    // matches even when the titles differ.
                    if (foundArtist.contains(_song.getArtistName().toLowerCase(Locale.US))
                            || foundSong.contains(_song.getTitle().toLowerCase(Locale.US))) {
                        // The info link is base_url followed by "/mx" and the track's songlink.
                        _song.setInfoLink(baseUrl + "/mx" + trackData.getString("songlink"));
                        if (_audioStreamInfo.shouldLoadAlbumArt && TextUtils.isEmpty(_song.getImageLink())) {
                            // The track request reuses the encoded query of tuneGenieUrl and adds
                            // the sslg and aslg slugs from the match. Returning here defers finish
                            // until the second response or error.
                            Uri uri = Uri.parse("http://api.tunegenie.com/v1/music/track/").buildUpon()
                                    .encodedQuery(Uri.parse(_audioStreamInfo.tuneGenieUrl).getEncodedQuery())
                                    .appendQueryParameter("sslg", trackData.getString("sslg"))
                                    .appendQueryParameter("aslg", trackData.getString("aslg"))
                                    .build();
                            _request = new JsonObjectRequest(Request.Method.GET, uri.toString(),
                                    null, this, this);
                            _requestQueue.add(_request);
                            return;
                        }
                    }
                } else {
                    JSONObject responseData = response.getJSONObject("response");
                    String artwork = responseData.getString("artwork");
                    // Only artwork values starting with "http" replace the image link; anything
                    // else leaves the song unchanged.
                    if (artwork.startsWith("http")) {
                        _song.setImageLink(artwork);
                    }
                }
            } catch (JSONException e) {
                // A missing key, or an empty response array, lands here. The song is still
                // published with whatever it already had.
                Log.w(TAG, "JSONException parsing Tune Genie info response: " + e.getMessage(), e);
            }
            finish();
        }

        /**
         * Clearing _tuneGenieRequest means cancelRequests no longer targets a request that has
         * finished.
         */
        private void finish() {
            _songManager.add(_song);
            updateMetadata(_song);
            _tuneGenieRequest = null;
        }
    }

    /**
     * Only one lookup runs at a time; a newer song cancels the previous lookup before its own
     * starts.
     */
    private void getTuneGenieInfo(Song song) {
        if (_tuneGenieRequest != null) {
            _tuneGenieRequest.cancel();
        }
        _tuneGenieRequest = new TuneGenieRequest(song);
        _tuneGenieRequest.add();
    }

    /**
     * Song metadata is marked downloaded only for file: URIs. The stream's mediaId is added on
     * top, so browsers can match the playing item with their own listing.
     */
    private void updateMetadata(@Nullable Song song) {
        if (song != null) {
            MediaMetadataCompat metadata = new MediaMetadataCompat.Builder(song.toMediaMetadata())
                    .putLong(MediaMetadataCompat.METADATA_KEY_DOWNLOAD_STATUS,
                            // Local files are marked as downloaded
                            "file".equalsIgnoreCase(_audioStreamInfo.getUri().getScheme())
                            ? MediaDescriptionCompat.STATUS_DOWNLOADED
                            : MediaDescriptionCompat.STATUS_NOT_DOWNLOADED
                    )
                    .build();
            if (!TextUtils.isEmpty(_audioStreamInfo.mediaId)) {
                metadata = new MediaMetadataCompat.Builder(metadata)
                        .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, _audioStreamInfo.mediaId)
                        .build(); // Re-set to add media id value
            }
            _mediaSession.setMetadata(metadata);
        } else {
            _mediaSession.setMetadata(buildGenericMetadata());
        }
    }

    /**
     * The duration is merged into the session's current metadata, so song fields survive, with the
     * generic metadata as the base when there is none. Negative values such as C.TIME_UNSET are
     * ignored, while 0 is still written.
     */
    private void setMetadataDuration(long duration) {
        if (duration >= 0) {
            MediaMetadataCompat metadata = _mediaSession.getController().getMetadata();
            metadata = new MediaMetadataCompat.Builder(metadata != null
                    ? metadata : buildGenericMetadata())
                    .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration)
                    .build();
            _mediaSession.setMetadata(metadata);
        }
    }

    /**
     * Initialize metadata based on basic information about the stream.
     * @return basic metadata based on stream info or empty metadata if no stream info
     */
    private MediaMetadataCompat buildGenericMetadata() {
        // With no stream set, empty metadata is returned, which clears what controllers show.
        if (_audioStreamInfo == null) {
            return new MediaMetadataCompat.Builder().build();
        }
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder()
                .putLong(MediaMetadataCompat.METADATA_KEY_DOWNLOAD_STATUS,
                        // Local files are marked as downloaded
                        "file".equalsIgnoreCase(_audioStreamInfo.getUri().getScheme())
                                ? MediaDescriptionCompat.STATUS_DOWNLOADED
                                : MediaDescriptionCompat.STATUS_NOT_DOWNLOADED
                );
        // When the stream name equals the app label, the title is the app name and a subtitle
        // appears only if the stream has one. Otherwise the title is the stream name, and the
        // subtitle and artist fall back to the app label. For a stream "Morning Show" with no
        // subtitle in an app labelled "Radio", that gives title "Morning Show" and subtitle
        // "Radio".
        String appName = getPackageManager().getApplicationLabel(getApplicationInfo()).toString();
        if (_audioStreamInfo.name.equals(appName)) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, appName)
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, appName);
            if (_audioStreamInfo.subtitle != null) {
                builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, _audioStreamInfo.subtitle)
                        .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, _audioStreamInfo.subtitle);
            }
        } else {
            builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, _audioStreamInfo.name)
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, _audioStreamInfo.name)
                    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE,
                            (_audioStreamInfo.subtitle != null) ? _audioStreamInfo.subtitle : appName)
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST,
                            (_audioStreamInfo.subtitle != null) ? _audioStreamInfo.subtitle : appName);
        }
        if (_audioStreamInfo.defaultImageUrl != null && !_audioStreamInfo.defaultImageUrl.isEmpty()) {
            metadataBuilderSetArtLink(builder, _audioStreamInfo.defaultImageUrl);
        }

        if (!TextUtils.isEmpty(_audioStreamInfo.mediaId)) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, _audioStreamInfo.mediaId);
        }
        return builder.build();
    }

    /**
     * Used for every change that carries no new ad. Each call builds the state from scratch, so
     * any ad custom action from an earlier call is dropped.
     */
    private void updatePlaybackState() {
        updatePlaybackState(null, null);
    }

    private void updatePlaybackState(@Nullable Bundle cueBundle, @Nullable DfpAd ad) {
        PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder();
        // Before any stream is set, only the delegate's actions are offered, under STATE_NONE.
        // This lets a controller still send a play request.
        if (_audioStreamInfo == null) {
            builder.setActions((_mediaSessionDelegate != null
                    ? _mediaSessionDelegate.getSupportedActions() : 0)) // Can allow check for any stream
                    .setState(PlaybackStateCompat.STATE_NONE, 0, 0f);
            _mediaSession.setPlaybackState(builder.build());
            return;
        }

        // These extras travel with every state. Clients read the queue flags, both URLs, whether
        // the source is a network stream, and whether a preroll is playing.
        Bundle extras = new Bundle(6);
        extras.putBoolean("queueAutoAdvance", _queueAutoAdvance);
        extras.putInt("queuePosition", _queueCurrentPosition);
        extras.putString("originalUri", _audioStreamInfo.initialUrl);
        extras.putString("remoteUri", _audioStreamInfo.remoteUrl);
        extras.putBoolean("isStreaming",
                !"file".equalsIgnoreCase(_audioStreamInfo.getUri().getScheme()));
        extras.putBoolean("isPreroll",
                _audioStreamInfo.preRoll != null && !_audioStreamInfo.preRoll.isEmpty());
        // At most one error is attached, taken in this order: ExoPlayer's current error, then the
        // service's own error, then the last Triton code. Each is wrapped with the latest network
        // snapshot.
        ExoPlaybackException exception = (_exoPlayer != null) ? _exoPlayer.getPlayerError() : null;
        if (exception != null) {
            Log.d(TAG, "Got playback error.", exception);
            extras.putParcelable("error",
                    wrapPlaybackError(exception, _audioStreamInfo,
                            _connectivityActionBroadcastReceiver.getNetworkSnapshot()));
        } else if (mediaServiceError != null) {
            Log.d(TAG, "Got media service error: " + mediaServiceError);
            extras.putParcelable("error", mediaServiceError);
        } else if (_lastTritonError != 0) {
            extras.putParcelable("error", wrapTritonError(_lastTritonError, _audioStreamInfo,
                    _connectivityActionBroadcastReceiver.getNetworkSnapshot()));
        }
        builder.setExtras(extras);

        // Stop, pause, play and prepare-from-URI are always offered once a stream is set. The
        // queue actions are added only while a queue is active, and seeking only when canSeek
        // allows it.
        long actions = PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PREPARE_FROM_URI;
        if (_mediaSessionDelegate != null) {
            actions |= _mediaSessionDelegate.getSupportedActions();
        }
        if (_queueCurrentPosition != -1) {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_QUEUE_ITEM;
            builder.setActiveQueueItemId(_queueCurrentPosition);
        }
        actions = canSeek() ? actions | PlaybackStateCompat.ACTION_SEEK_TO : actions;
        builder.setActions(actions);
        // PLAYING or BUFFERING needs real progress: any active TritonPlayer, or an ExoPlayer with
        // playWhenReady on and no suppression. A suppressed ExoPlayer with playWhenReady on takes
        // the else branch, where isPaused is false, so it is published as STOPPED.
        if (isPlaying()
                && (_exoPlayer == null
                || _exoPlayer.getPlayWhenReady()
                && _exoPlayer.getPlaybackSuppressionReason() == Player.PLAYBACK_SUPPRESSION_REASON_NONE)) {
            builder.setState(isBuffering() ? PlaybackStateCompat.STATE_BUFFERING : PlaybackStateCompat.STATE_PLAYING,
                    getPosition(), getPlaybackSpeed());
        } else {
            builder.setState(isPaused() ? PlaybackStateCompat.STATE_PAUSED : PlaybackStateCompat.STATE_STOPPED,
                    getPosition(), getPlaybackSpeed());
        }

        if (_exoPlayer != null) {
            builder.setBufferedPosition(_exoPlayer.getBufferedPosition());
        }

        if (_mediaSessionDelegate != null) {
            _mediaSessionDelegate.addCustomActions(builder);
        }

        // Add Triton Ad if appropriate
        if (cueBundle != null) {
            Bundle cueExtras = new Bundle(1);
            cueExtras.putBundle("com.quavaren.media.service.TRITON_CUE_POINT", cueBundle);
            builder.addCustomAction(new PlaybackStateCompat.CustomAction.Builder(
                    "com.quavaren.media.service.TRITON_AD",
                    "ad", R.drawable.ic_notification_playing)
                    .setExtras(cueExtras)
                    .build());
        }

        // Add DFP Ad if appropriate
        if (ad != null) {
            Bundle adBundle = new Bundle(1);
            adBundle.putBundle("com.quavaren.media.service.DFP_AD", ad.toBundle());
            builder.addCustomAction(new PlaybackStateCompat.CustomAction.Builder(
                    "com.quavaren.media.service.DFP_AD",
                    "dfp-ad", R.drawable.ic_notification_playing)
                    .setExtras(adBundle)
                    .build());
        }

        PlaybackStateCompat state = builder.build();
        _mediaSession.setPlaybackState(state);
        // The notification is started for buffering, playing and paused states. Stopped, error and
        // none states leave it as it is; onUnbind, cleanup and onTaskRemoved remove it.
        switch (state.getState()) {
            case PlaybackStateCompat.STATE_BUFFERING:
            case PlaybackStateCompat.STATE_PLAYING:
            case PlaybackStateCompat.STATE_PAUSED:
                _mediaNotificationManager.startNotification();
                break;
        }
    }

    /**
     * Builds the error state from the same extras as updatePlaybackState, but without isPreroll or
     * mediaServiceError. The position is always unknown, the seek action is never offered, and
     * ERROR_CODE_APP_ERROR carries the given message.
     */
    private void setErrorPlaybackState(@Nullable String errorMessage) {
        Bundle extras = new Bundle(6);
        extras.putBoolean("queueAutoAdvance", _queueAutoAdvance);
        extras.putInt("queuePosition", _queueCurrentPosition);
        if (_audioStreamInfo != null) {
            extras.putString("originalUri", _audioStreamInfo.initialUrl);
            extras.putString("remoteUri", _audioStreamInfo.remoteUrl);
            extras.putBoolean("isStreaming",
                    !"file".equalsIgnoreCase(_audioStreamInfo.getUri().getScheme()));
        }
        ExoPlaybackException exception = (_exoPlayer != null) ? _exoPlayer.getPlayerError() : null;
        if (exception != null) {
            Log.d(TAG, "Got playback error.", exception);
            extras.putParcelable("error",
                    wrapPlaybackError(exception, _audioStreamInfo,
                            _connectivityActionBroadcastReceiver.getNetworkSnapshot()));
        } else if (_lastTritonError != 0) {
            extras.putParcelable("error", wrapTritonError(_lastTritonError, _audioStreamInfo,
                    _connectivityActionBroadcastReceiver.getNetworkSnapshot()));
        }
        PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder()
                .setExtras(extras);

        long actions = PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PREPARE_FROM_URI;
        if (_mediaSessionDelegate != null) {
            actions |= _mediaSessionDelegate.getSupportedActions();
        }
        if (_queueCurrentPosition != -1) {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_QUEUE_ITEM;
            builder.setActiveQueueItemId(_queueCurrentPosition);
        }

        builder.setActions(actions)
                .setState(PlaybackStateCompat.STATE_ERROR, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, getPlaybackSpeed())
                .setErrorMessage(PlaybackStateCompat.ERROR_CODE_APP_ERROR, errorMessage);

        if (_mediaSessionDelegate != null) {
            _mediaSessionDelegate.addCustomActions(builder);
        }

        PlaybackStateCompat state = builder.build();
        _mediaSession.setPlaybackState(state);
    }

    /**
     * Maps session transport controls onto the service's own methods. Requests that need catalogue
     * knowledge, such as media ids, searches and custom actions, are passed to the
     * MediaSessionDelegate and ignored when none is set.
     */
    private class ServiceMediaSessionCallback extends MediaSessionCompat.Callback {

        /**
         * When nothing is playing, the last stream or queue item is prepared without starting. The
         * delegate is asked only when there is nothing to restart.
         */
        @Override
        public void onPrepare() {
            Log.d(TAG, "onPrepare");
            if (!isPlaying() && !restart(false) && _mediaSessionDelegate != null) {
                _mediaSessionDelegate.onPrepareAnything();
            }
        }

        /**
         * A paused ExoPlayer still counts as playing, so it is resumed. A playing stream is left
         * alone. Otherwise restart runs, with the delegate as the last resort.
         */
        @Override
        public void onPlay() {
            Log.d(TAG, "onPlay");
            if (isPlaying()) {
                if (isPaused()) {
                    resume();
                }
            } else if (!restart(true) && _mediaSessionDelegate != null) {
                _mediaSessionDelegate.onPlayAnything();
            }
        }

        /**
         * Type 1 content and streams with a preroll are paused so their position survives.
         * Everything else, including live streams, is stopped.
         */
        @Override
        public void onPause() {
            Log.d(TAG, "onPause");
            if (_audioStreamInfo != null && (_audioStreamInfo.type == 1 || _audioStreamInfo.preRoll != null)) {
                pause(); // Attempt to keep position so that playback can be resumed
            } else {
                stop();
            }
        }

        @Override
        public void onSkipToNext() {
            playNextInQueue();
        }

        @Override
        public void onSkipToPrevious() {
            playPreviousInQueue();
        }

        @Override
        public void onSkipToQueueItem(long id) {
            playQueueItem((int) id);
        }

        /**
         * Stop is handled exactly like pause, so type 1 and preroll content keep their position
         * after a stop.
         */
        @Override
        public void onStop() {
            Log.d(TAG, "onStop");
            onPause();
        }

        @Override
        public void onSeekTo(long pos) {
            seekTo(pos);
        }

        @Override
        public void onPrepareFromMediaId(@NonNull String mediaId, Bundle extras) {
            Log.d(TAG, "onPrepareFromMediaId: " + mediaId);
            if (_mediaSessionDelegate != null) {
                _mediaSessionDelegate.onPrepareFromMediaId(mediaId, extras);
            }
        }

        @Override
        public void onPlayFromMediaId(@NonNull String mediaId, Bundle extras) {
            Log.d(TAG, "onPlayFromMediaId: " + mediaId);
            if (_mediaSessionDelegate != null) {
                _mediaSessionDelegate.onPlayFromMediaId(mediaId, extras);
            }
        }

        @Override
        public void onPrepareFromSearch(@NonNull String query, Bundle extras) {
            Log.d(TAG, "onPrepareFromSearch: " + query);
            if (_mediaSessionDelegate != null) {
                _mediaSessionDelegate.onPrepareFromSearch(query, extras);
            }
        }

        @Override
        public void onPlayFromSearch(@NonNull String query, Bundle extras) {
            Log.d(TAG, "onPlayFromSearch: " + query);
            if (_mediaSessionDelegate != null) {
                _mediaSessionDelegate.onPlayFromSearch(query, extras);
            }
        }

        @Override
        public void onPrepareFromUri(@NonNull Uri uri, Bundle extras) {
            Log.d(TAG, "onPrepareFromUri: " + uri);
            if (_mediaSessionDelegate != null) {
                _mediaSessionDelegate.onPrepareFromUri(uri, extras);
            }
        }

        /**
         * Any queue is cleared first. The delegate may take over the URI by returning true;
         * otherwise the URI plays directly, with extras feeding AudioStreamInfo.
         */
        @Override
        public void onPlayFromUri(@NonNull Uri uri, Bundle extras) {
            Log.d(TAG, "onPlayFromUri: " + uri);
            clearQueue(); // Clear queue
            if (_mediaSessionDelegate == null || !_mediaSessionDelegate.onPlayFromUri(uri, extras)) {
                play(new AudioStreamInfo(uri, extras), true);
            }
        }

        /**
         * Unknown commands are ignored, and the result receiver is never used. Every command
         * except COMMAND_ERROR reads its extras directly, so callers must send a bundle with those
         * commands.
         */
        @Override
        public void onCommand(@NonNull String command, @Nullable Bundle extras, @Nullable ResultReceiver cb) {
            Log.d(TAG, "onCommand: " + command);
            switch (command) {
                case "com.quavaren.media.service.COMMAND_QUEUE_AUTO_ADVANCE_ON":
                    setQueueAutoAdvance(true);
                    break;
                case "com.quavaren.media.service.COMMAND_QUEUE_AUTO_ADVANCE_OFF":
                    setQueueAutoAdvance(false);
                    break;
                case "com.quavaren.media.service.COMMAND_SET_QUEUE_TITLE":
                    setQueueTitle(extras.getString("queueTitle"));
                    break;
                case "com.quavaren.media.service.COMMAND_SET_QUEUE":
                    try {
                        // The Bundle arrives from another component. Setting QueueItem's class
                        // loader before reading the list lets QueueItem parcels be restored.
                        extras.setClassLoader(QueueItem.class.getClassLoader());
                        List<QueueItem> queue = extras.getParcelableArrayList("queue");
                        setQueue(extras.getInt("currentIndex"),
                                queue, extras.getString("queueTitle"));
                    } catch (BadParcelableException ex) {
                        // The failure is logged and then rethrown, so the caller still sees it.
                        Log.w(TAG, "badParcelableException for set queue", ex);
                        throw ex;
                    }
                    break;
                case "com.quavaren.media.service.COMMAND_RESTART":
                    restart(true);
                    break;
                case "com.quavaren.media.service.COMMAND_ERROR":
                    error(extras != null ? extras.getString("message") : null);
                    break;
                case "com.quavaren.media.service.COMMAND_PLAYBACK_SPEED":
                    // A missing playbackSpeed key resets to normal speed 1.
                    setPlaybackSpeed(extras.getFloat("playbackSpeed", 1f));
                    break;
            }
        }

        @Override
        public void onCustomAction(@NonNull String action, @Nullable Bundle extras) {
            if (_mediaSessionDelegate != null) {
                _mediaSessionDelegate.onCustomAction(action, extras);
            }
        }
    }

    /**
     * Each pending lookup is cancelled and forgotten. Volley does not deliver responses for
     * cancelled requests, so no stale song or ad is published afterwards.
     */
    private void cancelRequests() {
        if (_albumArtLinkRequest != null) {
            _albumArtLinkRequest.cancel();
            _albumArtLinkRequest = null;
        }
        if (_tuneGenieRequest != null) {
            _tuneGenieRequest.cancel();
            _tuneGenieRequest = null;
        }
        if (_dfpAdRequest != null) {
            _dfpAdRequest.cancel();
            _dfpAdRequest = null;
        }
    }

    /**
     * Teardown order: pending requests, then the companion service (told first, then unbound), the
     * media session, both players, the locks and finally the notification.
     */
    private void cleanup() {
        cancelRequests();
        if (_mediaCompanionService != null) {
            _mediaCompanionService.onMediaServiceDestroyed(this);
            _mediaCompanionService = null;
        }
        if (_companionServiceConnection != null) {
            unbindService(_companionServiceConnection);
            _companionServiceConnection = null;
        }
        _mediaSession.setActive(false);
        _mediaSession.release();
        releaseTriton();
        releasePlayer();

        // Allow sleep when entire service is stopped
        _wakeLockManager.release();

        // Stop the foreground and notification
        if (_mediaNotificationManager != null) {
            _mediaNotificationManager.stopNotification();
        }
    }

    /**
     * The session activity opens the app's launcher activity. FLAG_IMMUTABLE is required for
     * PendingIntents on recent Android versions. The session is made active at once, so media
     * buttons reach ServiceMediaSessionCallback.
     */
    private void createMediaSession() {
        _mediaSession = new MediaSessionCompat(this, TAG);
        _mediaSession.setCallback(new ServiceMediaSessionCallback());
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (intent != null) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            _mediaSession.setSessionActivity(PendingIntent.getActivity(getApplicationContext(), 0,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        }
        _mediaSession.setActive(true);
    }

    /**
     * The player is created only once and reused. A pending speed is applied on creation, and the
     * service registers as listener. stop() runs every time, so a reused player drops its previous
     * media before the caller sets a new source.
     */
    private void initializePlayer() {
        if (_exoPlayer == null) {
            _exoPlayer = new ExoPlayer.Builder(this).build();
            if (_lastRequestedPlaybackSpeed != null) {
                _exoPlayer.setPlaybackParameters(new PlaybackParameters(_lastRequestedPlaybackSpeed, 1f));
                _lastRequestedPlaybackSpeed = null;
            }
            _exoPlayer.addListener(this);
        }
        _exoPlayer.stop();
    }

    private void releasePlayer() {
        if (_exoPlayer != null) {
            _exoPlayer.release();
            _exoPlayer = null;
        }
    }

    private void releaseTriton() {
        if (_tritonPlayer != null) {
            _tritonPlayer.release();
            _tritonPlayer = null;
        }
    }

    /**
     * The factory is chosen by PlaylistHttpDataSource.inferIsPlaylist on the last path segment.
     * The source type is chosen by Util.inferContentType: a ".m3u8" path becomes HLS, and anything
     * else is progressive with constant-bitrate seeking enabled, so files without a seek index can
     * still seek by estimate. A URI with no path segment is always treated as progressive.
     */
    private MediaSource buildMediaSource(Uri uri) {
        String lastPathSegment = uri.getLastPathSegment();
        DataSource.Factory dataSourceFactory = PlaylistHttpDataSource.inferIsPlaylist(lastPathSegment)
                ? _playlistDataSourceFactory : _mediaDataSourceFactory;
        MediaItem mediaItem = new MediaItem.Builder().setUri(uri).build();
        if (lastPathSegment != null
                && Util.inferContentType(uri) == C.TYPE_HLS) {
            return new HlsMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(mediaItem);
        } else {
            return new ProgressiveMediaSource.Factory(dataSourceFactory, new DefaultExtractorsFactory()
                    .setConstantBitrateSeekingEnabled(true)).createMediaSource(mediaItem);
        }
    }

    /**
     * Both factories share one OkHttp-based HTTP factory with the service's client and user agent.
     * DefaultDataSource also covers file, content and asset URIs, and the playlist factory
     * additionally receives the client and user agent directly.
     */
    private void buildDataSourceFactory() {
        OkHttpDataSource.Factory httpDataSourceFactory = new OkHttpDataSource.Factory(_okHttpClient)
                .setUserAgent(_userAgent);
        _mediaDataSourceFactory = new DefaultDataSource.Factory(this, httpDataSourceFactory);
        _playlistDataSourceFactory = new DefaultDataSource.Factory(this,
                new PlaylistHttpDataSourceFactory(_okHttpClient, _userAgent, httpDataSourceFactory));
    }

    /**
     * When the companion connects, it is registered as a metadata source if it implements
     * MetadataProvider, and then told it is bound. On disconnect the listener and both fields are
     * cleared, so cleanup will not unbind a dead connection. BIND_AUTO_CREATE creates the
     * companion if it is not running.
     */
    private void initializeCompanionService(MediaCompanionApplication application) {
        _companionServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.d(TAG, "onServiceConnected mediaCompanionService");
                _mediaCompanionService = ((MediaCompanionService.MediaCompanionBinder) service).getCompanionService();
                // Use our song metadata
                if (_mediaCompanionService instanceof MetadataProvider) {
                    ((MetadataProvider) _mediaCompanionService).setMetadataListener(MediaService.this);
                }
                _mediaCompanionService.onBoundToMediaService(MediaService.this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.d(TAG, "onServiceDisconnected mediaCompanionService");
                if (_mediaCompanionService instanceof MetadataProvider) {
                    ((MetadataProvider) _mediaCompanionService).setMetadataListener(null);
                }
                _mediaCompanionService = null;
                _companionServiceConnection = null;
            }
        };
        Intent intent = application.getMediaCompanionIntent();
        bindService(intent, _companionServiceConnection, BIND_AUTO_CREATE);
    }

    /**
     * Runs once from onCreate. It reuses the application's RequestQueue when one is provided, so
     * the service's lookups share its queue.
     */
    private void initializeVolley() {
        if (_requestQueue == null) {
            if (getApplication() instanceof VolleyProvider) {
                _requestQueue = ((VolleyProvider) getApplication()).getRequestQueue();
            } else {
                _requestQueue = QuavaRenVolley.newOkHttpRequestQueue(this);
            }
        }
    }

    /**
     * The same link is written under all three art keys, so controllers that read any one of them
     * find the image.
     */
    private static void metadataBuilderSetArtLink(MediaMetadataCompat.Builder builder, String imageLink) {
        builder
                .putString(MediaMetadataCompat.METADATA_KEY_ART_URI, imageLink)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, imageLink)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, imageLink);
    }

    /**
     * Maps the ExoPlayer error type to a message and cause. HTTP source errors name the URI of the
     * failing request, which can differ from the stream URI. Other cases name the stream URI when
     * it is known. For example, a renderer failure while playing a file gives "Renderer Error: "
     * followed by that file's URI.
     */
    private static MediaServiceError wrapPlaybackError(@NonNull ExoPlaybackException exception, @Nullable AudioStreamInfo info, @Nullable MediaServiceError.NetworkSnapshot networkSnapshot) {
        switch (exception.type) {
            case ExoPlaybackException.TYPE_SOURCE:
                IOException sourceException = exception.getSourceException();
                if (sourceException instanceof HttpDataSource.HttpDataSourceException) {
                    HttpDataSource.HttpDataSourceException httpDataSourceException = (HttpDataSource.HttpDataSourceException) sourceException;
                    return new MediaServiceError("Source Error: " + httpDataSourceException.dataSpec.uri,
                            httpDataSourceException, networkSnapshot);
                } else if (info != null) {
                    return new MediaServiceError("Source Error: " + info.getUri(), sourceException, networkSnapshot);
                } else {
                    return new MediaServiceError("Source Error", sourceException, networkSnapshot);
                }
            case ExoPlaybackException.TYPE_RENDERER:
                if (info != null) {
                    return new MediaServiceError("Renderer Error: " + info.getUri(), exception.getRendererException(), networkSnapshot);
                } else {
                    return new MediaServiceError("Renderer Error", exception.getRendererException(), networkSnapshot);
                }
            case ExoPlaybackException.TYPE_UNEXPECTED:
                if (info != null) {
                    return new MediaServiceError("Unexpected Error: " + info.getUri(), exception.getUnexpectedException(), networkSnapshot);
                } else {
                    return new MediaServiceError("Unexpected Error", exception.getUnexpectedException(), networkSnapshot);
                }
            default:
                if (info != null) {
                    return new MediaServiceError("Unknown Error: " + info.getUri(), exception, networkSnapshot);
                } else {
                    return new MediaServiceError("Unknown Error", exception, networkSnapshot);
                }
        }
    }

    /**
     * The message has the form "Playback Error: <debug text> (<code>)", with " [<mount>]" appended
     * when the stream URI yields a Triton mount. No cause is attached.
     */
    private static MediaServiceError wrapTritonError(int errorCode, @Nullable AudioStreamInfo info, @Nullable MediaServiceError.NetworkSnapshot networkSnapshot) {
        String mount = (info != null ? MediaServiceController.tritonMountFromUri(info.getUri()) : null);
        return new MediaServiceError("Playback Error: " + MediaPlayer.debugErrorToStr(errorCode)
                + " (" + errorCode + ")"
                + ((mount != null) ? (" [" + mount + "]") : ""), null, networkSnapshot);
    }

    /**
     * Holds the CPU and Wi-Fi locks used while playing.
     */
    private class WakeLockManager {

        /**
         * Both locks come from the application context and are tagged with TAG.
         */
        private final PowerManager.WakeLock _powerLock;
        private final WifiManager.WifiLock _wifiLock;

        /**
         * A partial wake lock keeps the CPU running with the screen off. A full-mode Wi-Fi lock
         * keeps the radio from sleeping while streaming.
         */
        WakeLockManager() {
            Context context = getApplicationContext();
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            _powerLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);

            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            _wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, TAG);
        }

        @SuppressLint("WakelockTimeout")
        void acquire() {
            // Both lock types count references by default. The isHeld checks keep at most one hold
            // each, so repeated acquire calls from play are undone by a single release.
            if (!_powerLock.isHeld()) {
                _powerLock.acquire();
            }
            if (!_wifiLock.isHeld()) {
                _wifiLock.acquire();
            }
        }

        void release() {
            if (_powerLock.isHeld()) {
                _powerLock.release();
            }
            if (_wifiLock.isHeld()) {
                _wifiLock.release();
            }
        }
    }

    /**
     * Listens for CONNECTIVITY_ACTION broadcasts. Each one replaces the stored network snapshot,
     * which then accompanies any playback error. The connectivity result and the broadcast extras
     * are only logged.
     */
    private class ConnectivityActionBroadcastReceiver extends BroadcastReceiver {

        private ConnectivityManager _connectivityManager;
        @Nullable private MediaServiceError.NetworkSnapshot networkSnapshot;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (_connectivityManager == null) {
                _connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            }
            if (_connectivityManager != null) {
                networkSnapshot = new MediaServiceError.NetworkSnapshot(_connectivityManager);
                Log.d(TAG, "New Network Snapshot from Broadcast: " + networkSnapshot);
                Network activeNetwork = _connectivityManager.getActiveNetwork();
                boolean isConnected;
                NetworkCapabilities capabilities;
                if (activeNetwork != null
                        && (capabilities = _connectivityManager.getNetworkCapabilities(activeNetwork)) != null) {
                    isConnected = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                } else {
                    isConnected = false;
                }
                Log.w(TAG, "CONNECTIVITY ACTION - " + (isConnected ? "connected" : "disconnected"));
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    for (String key : extras.keySet()) {
                        Log.w(TAG, "key [" + key + "]: " + extras.get(key));
                    }
                } else {
                    Log.w(TAG, "no extras");
                }
            }
        }

        /**
         * Returns the snapshot from the latest broadcast. If no broadcast has arrived yet, one is
         * taken now and kept. The result is null only if the connectivity service is unavailable.
         */
        @Nullable
        MediaServiceError.NetworkSnapshot getNetworkSnapshot() {
            if (networkSnapshot == null) {
                if (_connectivityManager == null) {
                    _connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                }
                if (_connectivityManager != null) {
                    networkSnapshot = new MediaServiceError.NetworkSnapshot(_connectivityManager);
                    Log.d(TAG, "New Network Snapshot: " + networkSnapshot);
                }
            }
            return networkSnapshot;
        }
    }
}
