/*
 * Client side of a bound media playback service, driven by the owner's lifecycle. On start it
 * binds to MediaService, wraps the returned binder in a MediaServiceController and mirrors the
 * controller's playback state and metadata into fields that the getters read. Changes reach
 * protected hooks that subclasses override, but only while the connected flag is set. Each play
 * method either sends a command or queue to the transport controls at once, or, before the
 * connection exists, saves it for onServiceConnected to replay. Media IDs carry a prefix per
 * source; static helpers build and parse them, and onMediaIdChanged derives mediaSource from that
 * prefix.
 */
package com.quavaren.wallaby.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.widget.ArrayAdapter;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.core.text.HtmlCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.gms.maps.model.LatLng;
import com.quavaren.media.DfpAd;
import com.quavaren.media.Song;
import com.quavaren.media.service.MediaService;
import com.quavaren.media.service.MediaServiceController;
import com.quavaren.media.service.MediaSessionDelegate;
import com.quavaren.media.service.QueueItem;
import com.quavaren.wallaby.DownloadManager;
import com.quavaren.wallaby.R;
import com.quavaren.wallaby.auto.WallabyMediaBrowserService;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.data.SoundCloudTrack;
import com.quavaren.wallaby.data.Stream;
import com.quavaren.wallaby.data.StreamLocationParameters;
import com.quavaren.wallaby.feature.AudioPlayer;
import com.quavaren.wallaby.feature.AudioRssFeed;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.SoundCloud;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Subclasses get callbacks by overriding the empty protected hooks; this class owns the binding
 * and all cached state.
 */
@SuppressWarnings("WeakerAccess")
public abstract class AudioManager implements DefaultLifecycleObserver {

    private static final String TAG = "AudioManager";

    /**
     * Media Source values.
     */
    @IntDef({AudioManager.MEDIA_SOURCE_NONE, AudioManager.MEDIA_SOURCE_STREAM,
            AudioManager.MEDIA_SOURCE_PODCAST, AudioManager.MEDIA_SOURCE_SOUNDCLOUD,
            AudioManager.MEDIA_SOURCE_PREROLL})
    @Retention(RetentionPolicy.SOURCE)
    public @interface MediaSource {
    }

    /**
     * Derived only from the media ID prefix in onMediaIdChanged; a "wallaby.podcast." ID yields
     * MEDIA_SOURCE_NONE, because only the "wallaby.episode." prefix maps to MEDIA_SOURCE_PODCAST.
     */
    public static final int MEDIA_SOURCE_NONE = 0;
    public static final int MEDIA_SOURCE_STREAM = 1;
    public static final int MEDIA_SOURCE_PODCAST = 2;
    public static final int MEDIA_SOURCE_SOUNDCLOUD = 3;
    public static final int MEDIA_SOURCE_PREROLL = 4;

    /**
     * Playback State values.
     */
    @IntDef({AudioManager.STATE_NONE, AudioManager.STATE_PLAYING, AudioManager.STATE_PAUSED,
            AudioManager.STATE_BUFFERING, AudioManager.STATE_FAST_FORWARD, AudioManager.STATE_REWIND,
            AudioManager.STATE_STOPPED, AudioManager.STATE_ERROR})
    @Retention(RetentionPolicy.SOURCE)
    public @interface PlaybackState {
    }

    /**
     * These alias PlaybackStateCompat values, so stateToPlaybackState passes these eight through
     * unchanged and maps every other framework state to STATE_NONE.
     */
    public static final int STATE_NONE = PlaybackStateCompat.STATE_NONE;
    public static final int STATE_STOPPED = PlaybackStateCompat.STATE_STOPPED;
    public static final int STATE_PAUSED = PlaybackStateCompat.STATE_PAUSED;
    public static final int STATE_PLAYING = PlaybackStateCompat.STATE_PLAYING;
    public static final int STATE_FAST_FORWARD = PlaybackStateCompat.STATE_FAST_FORWARDING;
    public static final int STATE_REWIND = PlaybackStateCompat.STATE_REWINDING;
    public static final int STATE_BUFFERING = PlaybackStateCompat.STATE_BUFFERING;
    public static final int STATE_ERROR = PlaybackStateCompat.STATE_ERROR;

    private final Context context;
    /**
     * Consulted by playPodcast to find downloaded copies of episodes.
     */
    private final DownloadManager downloadManager;

    /**
     * Non-null from onServiceConnected until onServiceDisconnected or onStop; onStart binds only
     * while this is null, which prevents a second bind.
     */
    private MediaService.LocalBinder mediaServiceBinder;
    private MediaServiceController mediaServiceController;
    /**
     * Null before connection and after onStop; play methods treat null as "not connected yet" and
     * defer their request.
     */
    private MediaServiceController.TransportControls transportControls;

    /**
     * Set only after any pending play request has been replayed; every subclass hook except
     * onConnected is gated on it.
     */
    private boolean connected;
    /**
     * Last state pushed by the controller; isBuffering, isPlaying, isPaused, isPlayable and
     * getPosition all read it and treat null as STATE_NONE.
     */
    private PlaybackStateCompat playbackState;
    private Song song;
    /**
     * Milliseconds from the metadata, 0 when there is no metadata.
     */
    private long duration;
    private @MediaSource int mediaSource = MEDIA_SOURCE_NONE;
    /**
     * Taken from metadata; onServiceConnected compares it with a pending queue item to avoid
     * restarting media that is already playing.
     */
    private String mediaId;
    /**
     * File names still downloading; playPodcast will not use the local file for a download whose
     * name is in this set.
     */
    private Set<String> activeDownloads;

    /**
     * Kept so it can be applied once a binder arrives, and cleared from the binder in onStop.
     */
    private MediaSessionDelegate mediaSessionDelegate;

    //Pending playback requested before the media service connected
    private MediaServiceController.PlayCommandBuilder playCommandOnConnected;
    /**
     * At most one of playCommandOnConnected and playQueueOnConnected is set, because every play
     * method clears the other; playPositionOnConnected indexes into the queue and must be within
     * its bounds.
     */
    private List<QueueItem> playQueueOnConnected;
    private int playPositionOnConnected;

    /**
     * Appended to stream URLs by createStreamUri only for hosts matching its domain check.
     */
    private String advertisingId;
    /**
     * Sent with setQueueAutoAdvance each time a queue is set, so a change takes effect at the next
     * queue.
     */
    private boolean autoPlay;

    /**
     * Null unless both the constructor flag and the resource boolean are true; onCreate and
     * onDestroy skip it when null.
     */
    private MediaBrowserCompat mediaBrowser;

    /**
     * Constructor
     * @param context Context
     * @param owner LifecycleOwner
     * @param connectMediaBrowser true if this app should act as a MediaBrowser for Google Assistant, etc.
     */
    public AudioManager(Context context, LifecycleOwner owner,
                                 boolean connectMediaBrowser) {
        this.context = context;
        // Shared instance used for local-file lookups when building podcast queues.
        this.downloadManager = DownloadManager.getInstance(context);

        if (connectMediaBrowser && context.getResources().getBoolean(R.bool.settings_google_assistant)) {
            mediaBrowser = new MediaBrowserCompat(context,
                    new ComponentName(context, WallabyMediaBrowserService.class),
                    new MediaBrowserConnectionCallback(),
                    null);
        }
        // Registering drives onCreate/onStart/onStop/onDestroy; androidx Lifecycle also replays
        // events up to the owner's current state, so an already started owner binds straight away.
        owner.getLifecycle().addObserver(this);
    }

    public AudioManager(Context context, LifecycleOwner owner) {
        // Defaults to trying the media browser; it still connects only if the resource flag is
        // enabled.
        this(context, owner, true);
    }

    /**
     * Get the media id for a Stream.
     * @param feature Feature
     * @param stream Stream
     * @return Media ID
     */
    public static String mediaIdForStream(Feature feature, Stream stream) {
        // A feature with id 7 and a stream with id 3 give "wallaby.stream.7.3", which
        // onMediaIdChanged maps to MEDIA_SOURCE_STREAM.
        return "wallaby.stream." + feature.getId() + "." + stream.getId();
    }

    /**
     * Get the media id for a preroll.
     * @param feature Feature
     * @param stream Stream
     * @return Media ID
     */
    public static String mediaIdForPreroll(Feature feature, Stream stream) {
        // The "wallaby.preroll." prefix makes onMediaIdChanged report MEDIA_SOURCE_PREROLL while
        // the preroll plays.
        return "wallaby.preroll." + feature.getId() + "." + stream.getId();
    }

    /**
     * Get the media id for a podcast feature.
     * @param podcastFeature AudioRssFeed
     * @return Media ID
     */
    public static String mediaIdForPodcast(Feature podcastFeature) {
        // Identifies a whole podcast, not an episode; podcastIdFromMediaId can parse it back.
        return "wallaby.podcast." + podcastFeature.getId();
    }

    /**
     * Get the media id for a podcast episode.
     * @param podcastFeature AudioRssFeed
     * @param feedItem FeedItem corresponding to the podcast episode.
     * @return Media ID
     */
    public static String mediaIdForPodcast(Feature podcastFeature, FeedItem feedItem) {
        // The last part is the String hashCode of the media link and may be negative, e.g.
        // "wallaby.episode.12.-345"; findItemFromMediaId reverses it by recomputing hashes, so two
        // links with equal hashes resolve to the first one found.
        return "wallaby.episode." + podcastFeature.getId() + "." + feedItem.getMediaLink().hashCode();
    }

    /**
     * Get the media id for a soundcloud track.
     * @param soundCloud SoundCloud feature
     * @param track Track
     * @return Media ID
     */
    public static String mediaIdForSoundcloud(SoundCloud soundCloud, SoundCloudTrack track) {
        // The hash covers the stream URL built with the feature's client id, so the same track
        // under a different client id gets a different ID.
        return "wallaby.soundcloud." + soundCloud.getId() + "." + track.getStreamUrl(soundCloud.getClientId()).hashCode();
    }


    /**
     * Get the podcast ID from a media ID.
     *
     * @param mediaId Media ID
     * @return Podcast Feature ID
     */
    public static int podcastIdFromMediaId(String mediaId) {
        // mediaId must be non-null. "wallaby.podcast.12" gives 12 and "wallaby.episode.12.-345"
        // splits into ["12", "-345"] and gives 12; any other prefix, part count or non-numeric id
        // falls through to -1.
        try {
            if (mediaId.startsWith("wallaby.podcast.")) {
                return Integer.parseInt(mediaId.substring("wallaby.podcast.".length()));
            } else if (mediaId.startsWith("wallaby.episode.")) {
                // Splitting on a literal dot means a feature id that itself contains a dot gives
                // more than two parts and is rejected.
                String[] parts = mediaId.substring("wallaby.episode.".length()).split("\\.");
                if (parts.length == 2) {
                    return Integer.parseInt(parts[0]);
                } else {
                    Log.d(TAG, "Invalid number of parts in podcast media ID: " + mediaId);
                }
            }
        } catch (NumberFormatException e) {
            Log.d(TAG, "Failed to get podcast ID from media ID: " + mediaId);
        }

        return -1;
    }

    /**
     * Find the feed item matching an episode media ID.
     *
     * @param mediaId Media ID
     * @param items Feed items to search
     * @return Matching FeedItem, or null.
     */
    public static FeedItem findItemFromMediaId(String mediaId, List<FeedItem> items) {
        // Only episode IDs are searched; podcast-level and other IDs return null without touching
        // items.
        if (mediaId.startsWith("wallaby.episode.")) {
            String[] parts = mediaId.substring("wallaby.episode.".length()).split("\\.");
            if (parts.length == 2) {
                try {
                    // The second part is parsed back to the hash and matched against each item's
                    // media link hash; the first match wins.
                    int episodeId = Integer.parseInt(parts[1]);
                    for (FeedItem item : items) {
                        if (episodeId == item.getMediaLink().hashCode()) return item;
                    }
                } catch (NumberFormatException e) {
                    Log.d(TAG, "Failed to get episode ID from media ID: " + mediaId);
                }
            } else {
                Log.d(TAG, "Invalid number of parts in podcast episode media ID: " + mediaId);
            }
        }
        return null;
    }

    /**
     * Completes the deferred setup from onStart: builds the controller, syncs state, replays any
     * pending play request, then marks the manager connected.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Log.d(TAG, "onServiceConnected");
            try {
                // The cast requires the service to return its MediaService.LocalBinder, which
                // holds only for an in-process binding.
                mediaServiceBinder = (MediaService.LocalBinder) iBinder;
                mediaServiceController = new MediaServiceController(context, mediaServiceBinder.getMediaToken());
                transportControls = mediaServiceController.getTransportControls();

                // Applies a delegate that was set before the binder existed.
                if (mediaSessionDelegate != null) {
                    mediaServiceBinder.setMediaSessionDelegate(mediaSessionDelegate);
                }
                mediaServiceController.registerCallback(mediaControllerCallback);

                // The current state and metadata are pushed by hand so the fields are populated;
                // connected is still false here, so hooks are not fired for this initial sync and
                // subclasses read getters from onConnected instead.
                mediaControllerCallback.onPlaybackStateChanged(mediaServiceController.getPlaybackState());
                mediaControllerCallback.onMetadataChanged(mediaServiceController.getMetadata());

                // A pending single command takes priority and also clears any queue state.
                if (playCommandOnConnected != null) {
                    playCommandOnConnected.execute(transportControls);
                    playCommandOnConnected = null;
                    playPositionOnConnected = 0;
                    playQueueOnConnected = null;
                } else if (playQueueOnConnected != null) {
                    transportControls.setQueueAutoAdvance(autoPlay);
                    Log.d(TAG, "playQueueOnConnected set: " + mediaId + " <> "
                            + playQueueOnConnected.get(playPositionOnConnected).getMediaId());
                    // Only replace the queue if the requested item isn't already playing
                    if (mediaId == null || !mediaId.equals(playQueueOnConnected.get(playPositionOnConnected).getMediaId())) {
                        transportControls.setQueue(playPositionOnConnected, playQueueOnConnected);
                        transportControls.play();
                    }
                    playPositionOnConnected = 0;
                    playQueueOnConnected = null;
                }

                // Set only after replay, so hooks never fire for the replayed request's initial
                // state from the sync above.
                connected = true;
                onConnected();
            } catch (RemoteException e) {
                Log.e(TAG, "Error connecting to media service.", e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.d(TAG, "onServiceDisconnected");
            // Only the flag and binder are cleared; controller, transport controls and cached
            // state remain until onStop.
            connected = false;
            mediaServiceBinder = null;
        }
    };

    private final MediaControllerCompat.Callback mediaControllerCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            Log.d(TAG, "onPlaybackStateChanged: " + state);
            // Cached even while not connected, so getters stay current.
            playbackState = state;

            if (connected) {
                // A null state is reported as STATE_NONE; other framework states pass through
                // stateToPlaybackState.
                AudioManager.this.onPlaybackStateChanged(state != null ? stateToPlaybackState(state.getState()) : STATE_NONE);
                if (mediaServiceController != null) {
                    // Ads are read from the controller on every state change, not only when an ad
                    // is new.
                    DfpAd dfpAd = mediaServiceController.getDfpAd();
                    if (dfpAd != null) {
                        onDfpAd(dfpAd);
                    }

                    Bundle tritonAd = mediaServiceController.getTritonAd();
                    if (tritonAd != null) {
                        onTritonAd(tritonAd);
                    }
                }
            }
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            Log.d(TAG, "onMetadataChanged: " + metadata);

            // Null metadata clears duration, song and mediaId; hooks fire only for values that
            // were non-null before.
            if (metadata == null) {
                duration = 0;
                if (song != null) {
                    song = null;
                    if (connected) {
                        onNewSong(null);
                    }
                }
                if (mediaId != null) {
                    mediaId = null;
                    onMediaIdChanged();
                }
            } else {
                // MediaMetadataCompat returns 0 for a missing duration key, which matches the
                // no-media value.
                duration = metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
                Song newSong = Song.createFromMediaMetadata(metadata);
                // Relies on Song equality so repeated metadata for the same song does not refire
                // onNewSong.
                if (!Objects.equals(song, newSong)) {
                    song = newSong;
                    if (connected) {
                        onNewSong(song);
                    }
                }
                String newMediaId = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
                if (!Objects.equals(mediaId, newMediaId)) {
                    // onMediaIdChanged runs even when disconnected so mediaSource stays current;
                    // it gates the subclass hook itself.
                    mediaId = newMediaId;
                    onMediaIdChanged();
                }
            }
        }

        @Override
        public void onSessionReady() {
            Log.w(TAG, "onSessionReady");
        }

        @Override
        public void onSessionDestroyed() {
            Log.w(TAG, "onSessionDestroyed");
        }
    };

    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
        Log.d(TAG, "onCreate " + owner);
        // The browser connects for the whole created lifetime, independent of the start/stop
        // binding.
        if (mediaBrowser != null) mediaBrowser.connect();
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        Log.d(TAG, "onStart " + owner);
        if (mediaServiceBinder == null) {
            // The service is started before binding, then bound with BIND_AUTO_CREATE.
            MediaService.safeStart(context);
            Intent serviceIntent = new Intent(context, MediaService.class);
            context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        Log.d(TAG, "onStop " + owner);
        // Cleared first so callbacks arriving during teardown do not fire hooks.
        connected = false;
        if (mediaServiceBinder != null) {
            // The delegate is detached from the binder before the reference is dropped.
            mediaServiceBinder.setMediaSessionDelegate(null);
            mediaServiceBinder = null;
        }
        context.unbindService(serviceConnection);
        if (mediaServiceController != null) {
            mediaServiceController.unregisterCallback(mediaControllerCallback);
        }
        mediaServiceController = null;
        transportControls = null;
        // Cached state is reset so getters return defaults while stopped and the next connection
        // re-syncs from scratch.
        playbackState = null;
        mediaSource = MEDIA_SOURCE_NONE;
        mediaId = null;
        song = null;
        duration = 0;
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        Log.d(TAG, "onDestroy " + owner);
        // Pairs with the connect in onCreate.
        if (mediaBrowser != null) mediaBrowser.disconnect();
    }

    /**
     * Set the GAID to be added to a stream URL.
     * @param advertisingId GAID
     */
    public void setAdvertisingId(String advertisingId) {
        this.advertisingId = advertisingId;
    }

    /**
     * Determine whether to automatically play the next queue item when the current one finishes playing.
     * @param autoPlay true to auto play queue items
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * Set the active downloads.
     * @param activeDownloads Set of files currently downloading.
     */
    public void setActiveDownloads(Set<String> activeDownloads) {
        // The reference is stored, so later changes to the caller's set are seen by the next
        // playPodcast call.
        this.activeDownloads = activeDownloads;
    }

    /**
     * Set the MediaSessionDelegate for the MediaSession.
     * @param delegate MediaSessionDelegate
     */
    public void setMediaSessionDelegate(MediaSessionDelegate delegate) {
        this.mediaSessionDelegate = delegate;

        // If not yet bound, onServiceConnected applies the delegate instead.
        if (mediaServiceBinder != null) {
            mediaServiceBinder.setMediaSessionDelegate(mediaSessionDelegate);
        }
    }

    /**
     * @return true if playback controls are available.
     */
    public boolean isConnected() {
        return connected;
    }

    /**
     * @return true if playback is in a transitional state
     */
    @SuppressWarnings("RedundantIfStatement")
    public boolean isBuffering() {
        // Fast-forward and rewind count as buffering here and also as playing in isPlaying.
        switch (playbackState != null ? (int) playbackState.getState() : PlaybackStateCompat.STATE_NONE) {
            case PlaybackStateCompat.STATE_BUFFERING:
            case PlaybackStateCompat.STATE_SKIPPING_TO_QUEUE_ITEM:
            case PlaybackStateCompat.STATE_SKIPPING_TO_NEXT:
            case PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS:
            case PlaybackStateCompat.STATE_FAST_FORWARDING:
            case PlaybackStateCompat.STATE_REWINDING:
            case PlaybackStateCompat.STATE_CONNECTING:
                return true;
        }

        return false;
    }

    /**
     * @return true if currently playing
     */
    @SuppressWarnings("RedundantIfStatement")
    public boolean isPlaying() {
        // Transitional states count as playing too, so this overlaps with isBuffering; paused,
        // stopped, error and none return false.
        switch (playbackState != null ? (int) playbackState.getState() : PlaybackStateCompat.STATE_NONE) {
            case PlaybackStateCompat.STATE_PLAYING:
            case PlaybackStateCompat.STATE_FAST_FORWARDING:
            case PlaybackStateCompat.STATE_REWINDING:
            case PlaybackStateCompat.STATE_BUFFERING:
            case PlaybackStateCompat.STATE_CONNECTING:
            case PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS:
            case PlaybackStateCompat.STATE_SKIPPING_TO_NEXT:
            case PlaybackStateCompat.STATE_SKIPPING_TO_QUEUE_ITEM:
                return true;
        }

        return false;
    }

    /**
     * @return true if paused.
     */
    public boolean isPaused() {
        return playbackState != null && playbackState.getState() == PlaybackStateCompat.STATE_PAUSED;
    }

    /**
     * @return whether play() control can be used
     */
    @SuppressWarnings("RedundantIfStatement")
    public boolean isPlayable() {
        // A stopped player is playable only if the controller still has a remote URI to restart;
        // none and error return false.
        switch (playbackState != null ? (int) playbackState.getState() : PlaybackStateCompat.STATE_NONE) {
            case PlaybackStateCompat.STATE_STOPPED:
                return mediaServiceController != null && mediaServiceController.getRemoteUri() != null;
            case PlaybackStateCompat.STATE_PLAYING:
            case PlaybackStateCompat.STATE_PAUSED:
            case PlaybackStateCompat.STATE_FAST_FORWARDING:
            case PlaybackStateCompat.STATE_REWINDING:
            case PlaybackStateCompat.STATE_BUFFERING:
            case PlaybackStateCompat.STATE_CONNECTING:
            case PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS:
            case PlaybackStateCompat.STATE_SKIPPING_TO_NEXT:
            case PlaybackStateCompat.STATE_SKIPPING_TO_QUEUE_ITEM:
                return true;
        }

        return false;
    }

    /**
     * Get the MediaSession token.
     * @return MediaSession's token, or null if not connected.
     */
    public MediaSessionCompat.Token getMediaSessionToken() {
        // Null before connection and after onStop.
        return mediaServiceController != null ? mediaServiceController.getSessionToken() : null;
    }

    public @MediaSource int getMediaSource() {
        return mediaSource;
    }

    public String getStreamUrl() {
        // The URI the service is playing, which isMatchingStream-style comparisons can use; null
        // when not connected.
        return mediaServiceController != null ? mediaServiceController.getRemoteUri() : null;
    }

    /**
     * Get the current song.
     * @return Song data, or null.
     */
    public Song getSong() {
        return song;
    }

    /**
     * Get the current playback position, in milliseconds.
     *
     * @return Playback position if applicable, 0 if not applicable.
     */
    public long getPosition() {
        // Extrapolates from the last update: position 10000 ms, updated 2000 ms ago at speed 1.5,
        // gives 10000 + 3000 = 13000 ms.
        if (playbackState != null && playbackState.getPosition() != PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN) {
            long timeDiff = SystemClock.elapsedRealtime() - playbackState.getLastPositionUpdateTime();
            long offset = (long) (timeDiff * playbackState.getPlaybackSpeed());
            return playbackState.getPosition() + offset;
        }
        return 0;
    }

    /**
     * Get the media duration in milliseconds.
     * @return Duration in milliseconds, 0 if not applicable
     */
    public long getDuration() {
        return duration;
    }

    /**
     * Start playing the current media if possible.
     */
    public void play() {
        // No-op when not connected; unlike the play methods, nothing is deferred.
        if (transportControls != null) {
            transportControls.play();
        }
    }

    /**
     * Stop playing a stream, or pause any other media.
     */
    public void stop() {
        // Clears a pending single command but leaves a pending queue in place.
        playCommandOnConnected = null;
        if (transportControls != null) {
            // Streams are stopped while other sources are paused, so on-demand media keeps its
            // position.
            if (mediaSource == MEDIA_SOURCE_STREAM) {
                transportControls.stop();
            } else {
                transportControls.pause();
            }
        }
    }

    /**
     * Set a playback error message for the current media.
     * @param errorMessage Error message
     */
    public void error(String errorMessage) {
        // Like seekTo and setPlaybackSpeed, this is dropped rather than deferred when not
        // connected.
        if (transportControls != null) {
            transportControls.error(errorMessage);
        }
    }

    /**
     * Seek to the given position, in milliseconds.
     * @param position Position in ms.
     */
    public void seekTo(long position) {
        if (transportControls != null) {
            transportControls.seekTo(position);
        }
    }

    /**
     * Set the playback speed.
     * @param playbackSpeed Playback speed.
     */
    public void setPlaybackSpeed(float playbackSpeed) {
        if (transportControls != null) {
            transportControls.setPlaybackSpeed(playbackSpeed);
        }
    }

    /**
     * @return true if the url is one of the stream's URLs.
     */
    public boolean isMatchingStream(Stream stream, String url, StreamLocationParameters locationParams) {
        // Rebuilds the URI that playStream would build and compares strings, so advertisingId and
        // locationParams must match those used at play time for a match.
        if (stream.isTritonStream()) {
            Stream.TritonValues tritonValues = stream.getTritonValues();
            // Strips one trailing "AAC" from the call sign, e.g. "KXYZAAC" becomes "KXYZ"; the
            // unmodified call sign is passed as well.
            String callSign = tritonValues.callSign.replaceAll("AAC$", "");
            MediaServiceController.PlayCommandBuilder builder = new MediaServiceController.PlayCommandBuilder(tritonValues.broadcasterId,
                    callSign, tritonValues.callSign, stream.getName(), "examplevendor");

            return builder.getUri().toString().equals(url);
        } else {
            // Checked in order: AAC, main, low-bandwidth AAC, low-bandwidth main; the first match
            // returns true.
            if (stream.getAacUrl() != null
                    && createStreamUri(stream.getAacUrl(), locationParams).toString().equals(url)) {
                return true;
            }

            if (stream.getUrl() != null
                    && createStreamUri(stream.getUrl(), locationParams).toString().equals(url)) {
                return true;
            }

            if (stream.getAacUrlLowBandwidth() != null
                    && createStreamUri(stream.getAacUrlLowBandwidth(), locationParams).toString().equals(url)) {
                return true;
            }

            return stream.getUrlLowBandwidth() != null
                    && createStreamUri(stream.getUrlLowBandwidth(), locationParams).toString().equals(url);
        }
    }

    /**
     * Start playing a stream.
     * @param feature Feature
     * @param stream Stream
     * @param highBandwidth true if high bandwidth is available
     * @param streamQuality to know if audio auto changes
     * @param locationParameters StreamLocationParameters
     */
    public void playStream(Feature feature, Stream stream,
                           boolean highBandwidth,
                           AudioPlayer.StreamQuality streamQuality,
                           StreamLocationParameters locationParameters) {
        MediaServiceController.PlayCommandBuilder playCommandBuilder;

        // Triton streams are built from broadcaster values exactly as in isMatchingStream, not
        // from a URL.
        if (stream.isTritonStream()) {
            Stream.TritonValues tritonValues = stream.getTritonValues();
            String callSign = tritonValues.callSign.replaceAll("AAC$", "");
            playCommandBuilder = new MediaServiceController.PlayCommandBuilder(tritonValues.broadcasterId,
                    callSign, tritonValues.callSign, stream.getName(), "examplevendor");
        } else {
            String url = null;
            // Quality HIGH always uses the full URLs and LOW always tries low-bandwidth first; any
            // other quality tries low-bandwidth only when highBandwidth is false.
            if (streamQuality != AudioPlayer.StreamQuality.HIGH && (!highBandwidth || streamQuality == AudioPlayer.StreamQuality.LOW)) {
                url = stream.getAacUrlLowBandwidth();
                if (url == null || url.isEmpty()) {
                    url = stream.getUrlLowBandwidth();
                }
            }
            // Empty or missing low-bandwidth URLs fall back to AAC, then the main URL; if all are
            // empty nothing plays and any pending request is kept.
            if (url == null || url.isEmpty()) {
                url = stream.getAacUrl();
                if (url == null || url.isEmpty()) {
                    url = stream.getUrl();
                    if (url == null || url.isEmpty()) {
                        Log.d(TAG, "No Stream Url");
                        return;
                    }
                }
            }

            // Streams use stream type 0, while prerolls and files use 1.
            playCommandBuilder = new MediaServiceController.PlayCommandBuilder(
                            createStreamUri(url, locationParameters),
                            stream.getName()
                    ).streamType(0);
        }

        // These fields apply to both the Triton and URL builders.
        playCommandBuilder
                .id(stream.getId())
                .mediaId(mediaIdForStream(feature, stream)) 
                .defaultImageUrl(stream.getImageLink())
                .metadataDelimiter(stream.getMetadataDelimiter())
                .isArtistFirstInMetadata(stream.isArtistFirst())
                .tuneGenieUrl(stream.getTuneGenieLink())
                .loadAlbumArt(stream.isHasAlbumArt())
                .captureMetadata(!"*NOMETADATA*".equals(stream.getMetadataDelimiter()));

        if (transportControls != null) {
            Log.d(TAG, "playStream execute " + playCommandBuilder.getUri());
            playCommandBuilder.execute(transportControls);
        } else {
            Log.d(TAG, "playStream no controls " + playCommandBuilder.getUri());
            // Deferral replaces any earlier pending command or queue; onServiceConnected executes
            // it.
            playCommandOnConnected = playCommandBuilder;
            playPositionOnConnected = 0;
            playQueueOnConnected = null;
        }
    }

    /**
     * Start playing a preroll.
     * @param feature Feature
     * @param stream Stream
     * @param url Preroll URI
     * @param title Preroll title
     * @param imageLink Preroll default image URL
     */
    public void playPreroll(Feature feature, Stream stream, String url, String title, String imageLink) {
        // The preroll media ID makes onMediaIdChanged report MEDIA_SOURCE_PREROLL; metadata
        // capture is off.
        MediaServiceController.PlayCommandBuilder playCommand = new MediaServiceController.PlayCommandBuilder(
                Uri.parse(url),
                title
        ).mediaId(mediaIdForPreroll(feature, stream))
                .defaultImageUrl(imageLink)
                .streamType(1)
                .captureMetadata(false);

        if (transportControls != null) {
            playCommand.execute(transportControls);
        } else {
            playCommandOnConnected = playCommand;
            playPositionOnConnected = 0;
            playQueueOnConnected = null;
        }
    }

    /**
     * Start playing the specified podcast episode. If fullFeed is provided, additional episodes
     * will be added to the playback queue.
     * @param podcastFeature Podcast Feature which owns the podcast item.
     * @param podcastItem Podcast item from podcastFeature
     * @param fullFeed List of podcast items from podcastFeature
     */
    public void playPodcast(AudioRssFeed podcastFeature, FeedItem podcastItem, List<FeedItem> fullFeed) {
        // A null feed is treated as a single-episode feed.
        if (fullFeed == null) {
            fullFeed = Collections.singletonList(podcastItem);
        }

        int index = fullFeed.indexOf(podcastItem);
        // If the item isn't in the feed by equals, it is put first and the rest follow.
        if (index < 0) {
            List<FeedItem> newFullFeed = new ArrayList<>(fullFeed.size() + 1);
            newFullFeed.add(podcastItem);
            newFullFeed.addAll(fullFeed);
            fullFeed = newFullFeed;
            index = 0;
        }

        // Caps the queue at 25 starting from the chosen item: 40 episodes with index 5 give items
        // 5 to 29 and index 0; with index 30 the window shifts back to items 15 to 39 and index
        // 15.
        final int MAX_QUEUE_SIZE = 25;
        int episodeCount = fullFeed.size();
        int startIndex = 0;
        if (episodeCount > MAX_QUEUE_SIZE) {
            episodeCount = Math.min(episodeCount, index + MAX_QUEUE_SIZE);
            startIndex = Math.max(0, episodeCount - MAX_QUEUE_SIZE);
            index -= startIndex;
        }

        List<QueueItem> queue = new ArrayList<>(episodeCount - startIndex);

        boolean htmlTitles = podcastFeature.getTitleTag() != null && podcastFeature.getTitleTag().isHtml;

        for (int i = startIndex; i < episodeCount; i++) {
            FeedItem feedItem = fullFeed.get(i);
            DownloadManager.Download download = downloadManager.getDownload(feedItem);

            Uri uri = Uri.parse(feedItem.getMediaLink());
            String localUriString = null;
            // A local file URI is used only for a finished download, meaning one not listed in
            // activeDownloads; the remote URI is always kept alongside it.
            if (download != null && !(activeDownloads != null && activeDownloads.contains(download.fileName))) {
                File file = new File(download.filePath);
                localUriString = Uri.fromFile(file).toString();
            }

            String title = feedItem.getTitle();

            // When the feed's title tag is HTML, markup is stripped to plain text for the queue.
            if (htmlTitles) {
                title = HtmlCompat.fromHtml(title, HtmlCompat.FROM_HTML_MODE_LEGACY).toString();
            }

            String imageLink = feedItem.getImageLink();
            // Episodes without their own image use the feed's default image.
            if (imageLink == null || imageLink.isEmpty()) {
                imageLink = podcastFeature.getDefaultImage();
            }

            queue.add(new QueueItem(uri, localUriString, title, imageLink, mediaIdForPodcast(podcastFeature, feedItem)));
        }

        if (transportControls != null) {
            // Auto-advance is set before the queue so it covers the queue being installed.
            transportControls.setQueueAutoAdvance(autoPlay);
            transportControls.setQueue(index, queue);
            transportControls.play();
        } else {
            // Saved queue and index replace any pending command; onServiceConnected plays them
            // unless that item is already current.
            playPositionOnConnected = index;
            playQueueOnConnected = queue;
            playCommandOnConnected = null;
        }
    }

    /**
     * Start playing a soundcloud track. If there is a list adapter for all tracks, add up to
     * 25 tracks around the desired start track to the playback queue.
     * @param soundCloudFeature Soundcloud feature
     * @param startTrack Desired initial track
     * @param fullList Adapter containing all tracks
     *
     */
    public void playSoundCloud(SoundCloud soundCloudFeature, SoundCloudTrack startTrack,
                               ArrayAdapter<SoundCloudTrack> fullList) {
        int position = 0;
        List<QueueItem> queueItems;

        if (fullList == null) {
            // Without an adapter, or when the track isn't in it, a single-item queue is played at
            // position 0.
            queueItems = Collections.singletonList(new QueueItem(
                    Uri.parse(startTrack.getStreamUrl(soundCloudFeature.getClientId())),
                    null, startTrack.getTitle(),
                    null,
                    mediaIdForSoundcloud(soundCloudFeature, startTrack)));
        } else {
            // ArrayAdapter.getPosition returns -1 when the track is absent.
            int index = fullList.getPosition(startTrack);
            if (index < 0) {
                queueItems = Collections.singletonList(new QueueItem(
                        Uri.parse(startTrack.getStreamUrl(soundCloudFeature.getClientId())),
                        null, startTrack.getTitle(),
                        null,
                        mediaIdForSoundcloud(soundCloudFeature, startTrack)));
            } else {
                final int MAX_QUEUE_SIZE = 25;
                int episodeCount = fullList.getCount();
                int startIndex = 0;
                // Same 25-item window as playPodcast: 30 tracks with index 10 give tracks 10 to 29
                // with position 0.
                if (episodeCount > MAX_QUEUE_SIZE) {
                    episodeCount = Math.min(episodeCount, index + MAX_QUEUE_SIZE);
                    startIndex = Math.max(0, episodeCount - MAX_QUEUE_SIZE);
                    index -= startIndex;
                }

                queueItems = new ArrayList<>(episodeCount - startIndex);
                position = index;

                for (int i = startIndex; i < episodeCount; i++) {
                    SoundCloudTrack track = fullList.getItem(i);
                    // Null adapter entries are skipped.
                    if (track != null) {
                        queueItems.add(new QueueItem(
                                Uri.parse(track.getStreamUrl(soundCloudFeature.getClientId())),
                                null, track.getTitle(),
                                null,
                                mediaIdForSoundcloud(soundCloudFeature, track)));
                    }
                }
            }
        }

        if (transportControls != null) {
            transportControls.setQueueAutoAdvance(autoPlay);
            transportControls.setQueue(position, queueItems);
            transportControls.play();
        } else {
            playPositionOnConnected = position;
            playQueueOnConnected = queueItems;
            playCommandOnConnected = null;
        }
    }

    /**
     * Start playing the specified file.
     *
     * @param uri File URI
     * @param title Title
     * @param defaultImageUrl default image
     */
    public void playFile(Uri uri, String title, String defaultImageUrl) {
        // No media ID is set here, so mediaSource depends on whatever ID the service's metadata
        // reports.
        MediaServiceController.PlayCommandBuilder playCommand = new MediaServiceController.PlayCommandBuilder(
                uri,
                title
        ).streamType(1)
                .captureMetadata(false)
                .defaultImageUrl(defaultImageUrl);

        if (transportControls != null) {
            playCommand.execute(transportControls);
        } else {
            playCommandOnConnected = playCommand;
            playPositionOnConnected = 0;
            playQueueOnConnected = null;
        }
    }

    /**
     * Updates the media source from the current media ID.
     */
    private void onMediaIdChanged() {
        Log.d(TAG, "onMediaIdChanged");
        final @MediaSource int mediaSource;

        // Maps the ID prefix to a source; null or unknown prefixes, including "wallaby.podcast.",
        // give MEDIA_SOURCE_NONE.
        if (mediaId != null) {
            if (mediaId.startsWith("wallaby.stream.")) {
                mediaSource = MEDIA_SOURCE_STREAM;
            } else if (mediaId.startsWith("wallaby.episode.")) {
                mediaSource = MEDIA_SOURCE_PODCAST;
            } else if (mediaId.startsWith("wallaby.soundcloud.")) {
                mediaSource = MEDIA_SOURCE_SOUNDCLOUD;
            } else if (mediaId.startsWith("wallaby.preroll.")) {
                mediaSource = MEDIA_SOURCE_PREROLL;
            } else {
                mediaSource = MEDIA_SOURCE_NONE;
            }
        } else {
            mediaSource = MEDIA_SOURCE_NONE;
        }

        if (mediaSource != this.mediaSource) {
            this.mediaSource = mediaSource;
        }

        // mediaSource is updated even while disconnected; only the subclass hook is gated.
        if (connected) onMediaIdChanged(mediaId);
    }

    /**
     * Called when the media controls are connected.
     */
    protected void onConnected() {
    }

    /**
     * Called when the media source changes.
     * @param mediaId Media source
     */
    protected void onMediaIdChanged(String mediaId) {
    }

    /**
     * Called when the playback state changes.
     * @param state Playback state
     */
    protected void onPlaybackStateChanged(int state) {
    }

    /**
     * Called when a new song is detected by the current source.
     *
     * @param song Song, or null for none.
     */
    protected void onNewSong(Song song) {
    }

    /**
     * Called when a DFP ad is received.
     *
     * @param dfpAd DFP Ad
     */
    protected void onDfpAd(DfpAd dfpAd) {
    }

    /**
     * Called when a Triton ad is received.
     *
     * @param tritonAd Triton Ad
     */
    protected void onTritonAd(Bundle tritonAd) {
    }

    private Uri createStreamUri(String url, StreamLocationParameters locationParameters) {
        Uri uri = Uri.parse(url);

        // The GAID is added as L_ID only when an advertising id is set and the host contains the
        // checked domain.
        if (advertisingId != null && uri.getHost() != null && uri.getHost().contains("abacast.net")) {
            uri = uri.buildUpon()
                    .appendQueryParameter("L_ID", "GAID:" + advertisingId)
                    .build();
        }

        // Latitude and longitude are appended under the feature's parameter names, e.g. "lat" and
        // "lon" give "...?lat=1.5&lon=2.5", after any L_ID; getLatLng must be non-null when
        // parameters are given.
        if (locationParameters != null) {
            LatLng location = locationParameters.getLatLng();
            uri = uri.buildUpon()
                    .appendQueryParameter(locationParameters.getLatParam(), String.valueOf(location.latitude))
                    .appendQueryParameter(locationParameters.getLonParam(), String.valueOf(location.longitude))
                    .build();
        }

        return uri;
    }

    /**
     * Connecting and skipping states are not listed and report STATE_NONE to the hook, even though
     * isBuffering and isPlaying count them.
     */
    private static @PlaybackState int stateToPlaybackState(int state) {
        switch (state) {
            case PlaybackStateCompat.STATE_NONE:
                return STATE_NONE;

            case PlaybackStateCompat.STATE_STOPPED:
                return STATE_STOPPED;

            case PlaybackStateCompat.STATE_PAUSED:
                return STATE_PAUSED;

            case PlaybackStateCompat.STATE_PLAYING:
                return STATE_PLAYING;

            case PlaybackStateCompat.STATE_FAST_FORWARDING:
                return STATE_FAST_FORWARD;

            case PlaybackStateCompat.STATE_REWINDING:
                return STATE_REWIND;

            case PlaybackStateCompat.STATE_BUFFERING:
                return STATE_BUFFERING;

            case PlaybackStateCompat.STATE_ERROR:
                return STATE_ERROR;

            default:
                return STATE_NONE;
        }
    }

    /**
     * Only logs connection events; being static, it holds no reference to the manager.
     */
    private static class MediaBrowserConnectionCallback extends MediaBrowserCompat.ConnectionCallback {
        @Override
        public void onConnected() {
            Log.d(TAG, "MediaBrowserConnectionCallback.onConnected");
        }

        @Override
        public void onConnectionSuspended() {
            Log.d(TAG, "MediaBrowserConnectionCallback.onConnectionSuspended");
        }

        @Override
        public void onConnectionFailed() {
            Log.d(TAG, "MediaBrowserConnectionCallback.onConnectionFailed");
        }
    }
}
