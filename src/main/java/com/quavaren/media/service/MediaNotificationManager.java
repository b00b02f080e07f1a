/*
 * Builds and keeps up to date the media playback notification for MediaService, keeps the service
 * in the foreground while playback is active, and turns notification button broadcasts into
 * transport-control calls. startNotification must run first: it reads the current metadata and
 * state from the controller, registers the controller callback and this receiver, and starts the
 * foreground service, and stopNotification undoes all three. Once started, the controller callback
 * rebuilds the notification on every state or metadata change, moving the service in and out of
 * the foreground. Artwork comes from an app resource, the shared Volley image cache, or an
 * asynchronous Picasso load that reposts the notification when the image arrives. The session
 * token is checked again when the session is destroyed, which rebuilds the controller.
 */
package com.quavaren.media.service;

import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.quavaren.exomediaservice.R;
import com.quavaren.media.companion.MediaFeatureProvider;
import com.quavaren.volley.QuavaRenVolley;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

class MediaNotificationManager extends BroadcastReceiver {
    private static final String TAG = MediaNotificationManager.class.getSimpleName();

    /**
     * One ID is used for startForeground, notify and cancel, so the foreground notification and
     * every later update replace the same entry.
     */
    private static final int NOTIFICATION_ID = 2;
    /**
     * All PendingIntents share this request code; they stay distinct because their intents carry
     * different actions.
     */
    private static final int REQUEST_CODE = 112;

    /**
     * Action strings that the notification buttons broadcast; the same set is added to the filter
     * in startNotification and matched in onReceive.
     */
    private static final String ACTION_PAUSE = "com.quavaren.media.service.NOTIFICATION_PAUSE";
    private static final String ACTION_PLAY = "com.quavaren.media.service.NOTIFICATION_PLAY";
    private static final String ACTION_STOP = "com.quavaren.media.service.NOTIFICATION_STOP";
    private static final String ACTION_CLOSE = "com.quavaren.media.service.NOTIFICATION_CLOSE";
    private static final String ACTION_NEXT = "com.quavaren.media.service.NOTIFICATION_NEXT";
    private static final String ACTION_PREVIOUS = "com.quavaren.media.service.NOTIFICATION_PREVIOUS";

    private final int _notificationColor;
    private final NotificationManagerCompat _notificationManager;

    /**
     * Built once in the constructor; addPlayPauseStopAction picks one of these three for the
     * single button.
     */
    private final PendingIntent _pauseIntent;
    private final PendingIntent _playIntent;
    private final PendingIntent _stopIntent;

    private final MediaService _mediaService;
    private final String _channelId;

    /**
     * Replaced together by updateSessionToken whenever the service hands out a different token.
     */
    private MediaSessionCompat.Token _sessionToken;
    private MediaServiceController _mediaController;
    private MediaServiceController.TransportControls _transportControls;

    private final int _smallIconResource;
    /**
     * Set once startNotification has attempted the foreground start; setNotificationPlaybackState
     * and updateSessionToken both branch on it.
     */
    private boolean _started = false;

    /**
     * Set by stopNotification so that the next startNotification call does nothing except clear
     * this flag; the call after that proceeds normally.
     */
    private boolean _didStop = false;

    /**
     * True when the app-name fallback notification was used because metadata or state was missing,
     * which lets a later startNotification retry although _started is already true.
     */
    private boolean _forcedForeground = false;

    /**
     * Cached copies read by createNotification, which returns null until both are non-null.
     */
    private PlaybackStateCompat _playbackState;
    private MediaMetadataCompat _mediaMetadata;

    /**
     * Pending artwork request, kept so that a newer build can cancel it; it is cleared when the
     * load succeeds or fails.
     */
    private Target _picassoTarget;

    private final Picasso _picasso;

    private final MediaControllerCompat.Callback _mediaControllerCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onSessionDestroyed() {
            // Fetches the service's token again; a controller is only rebuilt if that token
            // differs from the stored one.
            updateSessionToken();
        }

        @Override
        public void onPlaybackStateChanged(@NonNull PlaybackStateCompat state) {
            _playbackState = state;
            // A null state is treated as STATE_NONE, so it counts as not foreground.
            int stateValue = _playbackState != null ? state.getState() : PlaybackStateCompat.STATE_NONE;
            // Only buffering, playing and connecting keep the service in the foreground; for
            // example STATE_PAUSED makes this false, so the service leaves the foreground but
            // keeps its notification (stopForeground(false)), which is then updated through
            // notify.
            boolean isForeground = stateValue == PlaybackStateCompat.STATE_BUFFERING ||
                    stateValue == PlaybackStateCompat.STATE_PLAYING ||
                    stateValue == PlaybackStateCompat.STATE_CONNECTING;

            if (!isForeground) {
                Log.d(TAG, "STOP FOREGROUND ***************************");
                _mediaService.stopForeground(false);
            }

            Notification notification = createNotification();
            if (notification != null) {
                if (isForeground) {
                    Log.d(TAG, "START FOREGROUND ***************************");
                    // In a foreground state the notification is posted through startForeground,
                    // which also updates the entry with the same ID.
                    tryStartForeground(notification);
                } else {
                    try {
                        // A SecurityException from posting is logged and passed to the media
                        // logger when one exists, so the callback does not throw.
                        _notificationManager.notify(NOTIFICATION_ID, notification);
                    } catch (SecurityException e) {
                        Log.w(TAG, "Failed to show media notification.", e);
                        MediaFeatureProvider.MediaLogger logger = _mediaService.getMediaLogger();
                        if (logger != null) {
                            logger.onHandledException(new Exception("Failed to show media notification.", e));
                        }
                    }
                }
            }
        }

        @Override
        public void onMetadataChanged(@NonNull MediaMetadataCompat metadata) {
            // A metadata change only reposts the notification; it never changes the foreground
            // status.
            _mediaMetadata = metadata;
            Notification notification = createNotification();
            if (notification != null) {
                try {
                    _notificationManager.notify(NOTIFICATION_ID, notification);
                } catch (SecurityException e) {
                    Log.w(TAG, "Failed to show media notification.", e);
                    MediaFeatureProvider.MediaLogger logger = _mediaService.getMediaLogger();
                    if (logger != null) {
                        logger.onHandledException(new Exception("Failed to show media notification.", e));
                    }
                }
            }
        }

    };

    public MediaNotificationManager(MediaService service, Picasso picasso) {
        _mediaService = service;
        _picasso = picasso;
        _channelId = service.getString(R.string.mediaplayer_notification_channel_id);
        // Needs _mediaService assigned first because the token comes from the service; _started is
        // still false here, so no callback is registered yet.
        updateSessionToken();
        _notificationColor = Color.DKGRAY;
        _notificationManager = NotificationManagerCompat.from(service);

        String pkg = service.getPackageName();
        // setPackage limits each broadcast to this package; FLAG_CANCEL_CURRENT replaces any
        // earlier PendingIntent with the same action and request code.
        _pauseIntent = PendingIntent.getBroadcast(service, REQUEST_CODE,
                new Intent(ACTION_PAUSE).setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        _playIntent = PendingIntent.getBroadcast(service, REQUEST_CODE,
                new Intent(ACTION_PLAY).setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        _stopIntent = PendingIntent.getBroadcast(service, REQUEST_CODE,
                new Intent(ACTION_STOP).setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        _smallIconResource = R.drawable.ic_notification_playing;
        // Removes every notification this app has posted, so no entry from an earlier instance
        // stays visible.
        _notificationManager.cancelAll();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action != null) {
            switch (action) {
                case ACTION_NEXT:
                    _transportControls.skipToNext();
                    break;
                case ACTION_PAUSE:
                    _transportControls.pause();
                    break;
                case ACTION_PLAY:
                    _transportControls.play();
                    break;
                case ACTION_PREVIOUS:
                    _transportControls.skipToPrevious();
                    break;
                case ACTION_CLOSE:
                    _transportControls.stop();
                    stopNotification();
                    break;
                case ACTION_STOP:
                    _transportControls.stop();
                    break;
            }
        }
    }

    /**
     * From Android S the media-playback service type is passed, and
     * ForegroundServiceStartNotAllowedException, thrown when the start comes from the background,
     * is logged and reported instead of crashing; older versions use the two-argument call.
     */
    private void tryStartForeground(Notification notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                _mediaService.startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } catch (ForegroundServiceStartNotAllowedException e) {
                Log.d(TAG, "Failed to start media service from background.", e);
                MediaFeatureProvider.MediaLogger logger = _mediaService.getMediaLogger();
                if (logger != null) {
                    logger.onHandledException(new Exception("Failed to start MediaService from background.", e));
                }
            }
        } else {
            _mediaService.startForeground(NOTIFICATION_ID, notification);
        }
    }

    /**
     * The body runs when not yet started, or when started only with the fallback, and no stop is
     * pending. For example, after stopNotification (_started false, _didStop true) the first call
     * is skipped and the second one runs.
     */
    public void startNotification() {
        if ((!_started || _forcedForeground) && !_didStop) {
            // The values are pulled directly because the callback that would normally supply them
            // is not registered yet.
            _mediaMetadata = _mediaController.getMetadata();
            _playbackState = _mediaController.getPlaybackState();

            // The notification must be created before the foreground service is started
            Notification notification = createNotification();
            if (notification != null) {
                // The callback and receiver are registered only on this path; the fallback path
                // registers neither and relies on a later call, which _forcedForeground allows.
                _mediaController.registerCallback(_mediaControllerCallback);
                IntentFilter filter = new IntentFilter();
                filter.addAction(ACTION_PAUSE);
                filter.addAction(ACTION_PLAY);
                filter.addAction(ACTION_STOP);
                filter.addAction(ACTION_CLOSE);
                filter.addAction(ACTION_NEXT);
                filter.addAction(ACTION_PREVIOUS);
                // Registering here is what lets onReceive see the button broadcasts;
                // ContextCompat.registerReceiver requires an explicit exported or not-exported
                // flag.
                ContextCompat.registerReceiver(_mediaService, this, filter, ContextCompat.RECEIVER_EXPORTED);

                Log.d(TAG, "START FOREGROUND ***************************");
                tryStartForeground(notification);
                _started = true;
                _forcedForeground = false;
            } else {
                // The fallback has no actions and shows only the app name, so the foreground start
                // can go ahead before metadata or state exists.
                Notification fallback = createForegroundNotification();
                Log.d(TAG, "START FOREGROUND NOT PLAYING *************");
                tryStartForeground(fallback);
                _started = true;
                _forcedForeground = true;
            }
        }

        // Cleared on every call, including calls whose body was skipped.
        _didStop = false;
    }

    public void stopNotification() {
        Log.d(TAG, "stopNotification started = " + _started);
        // A call that comes before any start, or a second call in a row, does nothing.
        if (_started) {
            _started = false;
            _didStop = true;
            _mediaController.unregisterCallback(_mediaControllerCallback);
            try {
                _notificationManager.cancel(NOTIFICATION_ID);
                // After the fallback path the receiver was never registered, so this throws
                // IllegalArgumentException; cancel comes first so it still runs.
                _mediaService.unregisterReceiver(this);
            } catch (IllegalArgumentException ignored) {
                // ignore if the receiver is not registered.
            }
            // true also removes the notification.
            _mediaService.stopForeground(true);
        }
    }

    /**
     * Returns a PendingIntent for the app's launch activity, or null when the package has no
     * launch intent, in which case tapping the notification does nothing.
     */
    private PendingIntent createContentIntent() {
        Intent openUI = _mediaService.getPackageManager()
                .getLaunchIntentForPackage(_mediaService.getPackageName());
        PendingIntent pendingIntent = null;
        if (openUI != null) {
            openUI.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            pendingIntent = PendingIntent.getActivity(_mediaService.getApplicationContext(), REQUEST_CODE,
                    openUI, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        return pendingIntent;
    }

    private Notification createForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // In Android Oreo & later, the notification must have a channel ID
            createChannel();
        }

        // The title comes from the application label because no metadata is available yet.
        final String appName = _mediaService.getPackageManager().getApplicationLabel(_mediaService.getApplicationInfo()).toString();

        return new NotificationCompat.Builder(_mediaService, _channelId)
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(_sessionToken))
                .setColor(_notificationColor)
                .setSmallIcon(_smallIconResource)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setUsesChronometer(false)
                .setShowWhen(false)
                .setContentIntent(createContentIntent())
                .setContentTitle(appName)
                .build();
    }

    /**
     * Returns null until both metadata and playback state are cached. Otherwise it builds the full
     * notification, and along the way it cancels any earlier artwork request, may call
     * stopForeground through setNotificationPlaybackState, and may start an asynchronous image
     * load.
     */
    private Notification createNotification() {
        if (_mediaMetadata == null || _playbackState == null) {
            return null;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // In Android Oreo & later, the notification must have a channel ID
            createChannel();
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(_mediaService, _channelId);
        // Added first so the button is action index 0, which setShowActionsInCompactView(0) refers
        // to.
        addPlayPauseStopAction(notificationBuilder);

        final MediaDescriptionCompat description = _mediaMetadata.getDescription();

        // Cancel any existing image request
        if (_picassoTarget != null ) {
            // Cancelled so that a load started for earlier metadata does not compete with the one
            // about to be chosen.
            _picasso.cancelRequest(_picassoTarget);
            _picassoTarget = null;
        }
        String asyncUrl = null;
        Bitmap largeIconBitmap = null;
        if (description.getIconUri() != null) {
            Uri iconUri = description.getIconUri();
            // For android.resource URIs the last path segment is parsed as a resource id, for
            // example a segment of 1234 decodes resource 1234; a non-numeric segment is logged and
            // falls back to the app icon.
            if (ContentResolver.SCHEME_ANDROID_RESOURCE.equals(iconUri.getScheme()) && iconUri.getLastPathSegment() != null) {
                try {
                    int resourceId = Integer.parseInt(iconUri.getLastPathSegment());
                    largeIconBitmap = BitmapFactory.decodeResource(_mediaService.getResources(), resourceId);
                } catch (NumberFormatException ex) {
                    Log.w(TAG, "NumberFormatException with Android resource URI: " + iconUri, ex);
                }
            } else {
                // Check if cached
                String imageUrl = iconUri.toString();
                // Any other scheme is looked up in the shared Volley cache; a hit is used
                // directly, and a miss leaves asyncUrl set so Picasso loads it after the build.
                largeIconBitmap = QuavaRenVolley.getSharedImageCache()
                        .getBitmap(QuavaRenVolley.getCacheKey(imageUrl, 0, 0, ImageView.ScaleType.CENTER_INSIDE));
                if (largeIconBitmap == null) {
                    // Not cached, so load it asynchronously below
                    asyncUrl = imageUrl;
                }
            }

        }

        if (largeIconBitmap == null) {
            // Show the app icon until a real image is available
            largeIconBitmap = BitmapFactory.decodeResource(_mediaService.getResources(),
                    R.drawable.ic_launcher);
        }

        notificationBuilder
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(_sessionToken)
                        .setShowActionsInCompactView(0))
                .setColor(_notificationColor)
                .setSmallIcon(_smallIconResource)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setUsesChronometer(false)
                .setShowWhen(false)
                .setContentIntent(createContentIntent())
                .setContentTitle(description.getTitle())
                .setContentText(description.getSubtitle())
                .setLargeIcon(largeIconBitmap);

        // Inside startNotification this runs before _started is set, so stopForeground(true) is
        // called just before tryStartForeground.
        setNotificationPlaybackState(notificationBuilder);

        if (asyncUrl != null) {
            // The builder is handed over so the load can rebuild the same notification with the
            // real bitmap.
            loadImageUrl(asyncUrl, notificationBuilder);
        }

        return notificationBuilder.build();
    }

    /**
     * Requires a non-null _playbackState, which createNotification ensures. Playing or buffering
     * gives Pause if the ACTION_PAUSE bit is set and Stop otherwise; for example, PLAYING without
     * that bit shows Stop. Every other state shows Play.
     */
    private void addPlayPauseStopAction(NotificationCompat.Builder builder) {
        String label;
        int icon;
        PendingIntent intent;
        if (_playbackState.getState() == PlaybackStateCompat.STATE_PLAYING ||
                _playbackState.getState() == PlaybackStateCompat.STATE_BUFFERING) {

            if ((_playbackState.getActions() & PlaybackStateCompat.ACTION_PAUSE) != 0) {
                label = _mediaService.getString(R.string.mediaplayer_notification_label_pause);
                icon = R.drawable.ic_mediaservice_action_pause;
                intent = _pauseIntent;
            } else {
                label = _mediaService.getString(R.string.mediaplayer_notification_label_stop);
                icon = R.drawable.ic_mediaservice_action_stop;
                intent = _stopIntent;
            }
        } else {
            label = _mediaService.getString(R.string.mediaplayer_notification_label_play);
            icon = R.drawable.ic_mediaservice_action_play;
            intent = _playIntent;
        }
        builder.addAction(icon, label, intent);
    }

    private void setNotificationPlaybackState(NotificationCompat.Builder builder) {
        if (_playbackState == null) {
            Log.d(TAG, "STOP FOREGROUND ***************************");
            _mediaService.stopForeground(true);
            return;
        }
        // Once started, the notification is made ongoing while playing or buffering, so the user
        // cannot dismiss it during playback.
        if (_started) {
            builder.setOngoing(_playbackState.getState() == PlaybackStateCompat.STATE_PLAYING ||
                    _playbackState.getState() == PlaybackStateCompat.STATE_BUFFERING);
        } else {
            Log.d(TAG, "STOP FOREGROUND ***************************");
            _mediaService.stopForeground(true);
        }
    }

    private void loadImageUrl(String imageUrl, NotificationCompat.Builder builder) {
        // Cancel any existing request
        if (_picassoTarget != null) {
            // Usually null here because createNotification has already cancelled and cleared the
            // field.
            _picasso.cancelRequest(_picassoTarget);
        }

        _picassoTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                // Cleared so that a later createNotification does not cancel a request that has
                // already finished.
                _picassoTarget = null;
                if (bitmap != null && _mediaMetadata != null && _mediaMetadata.getDescription() != null) {
                    // Make sure still appropriate icon
                    String currentUriString = _mediaMetadata.getDescription().getIconUri().toString();
                    // The bitmap is used only if the current metadata still points at the same
                    // URL, so a late image for an earlier item is dropped.
                    if (imageUrl.equals(currentUriString)) {
                        // Reposts the builder as it stood when the load began, now with the
                        // bitmap, under the same ID.
                        builder.setLargeIcon(bitmap);
                        try {
                            _notificationManager.notify(NOTIFICATION_ID, builder.build());
                        } catch (SecurityException e) {
                            Log.w(TAG, "Failed to show media notification.", e);
                            MediaFeatureProvider.MediaLogger logger = _mediaService.getMediaLogger();
                            if (logger != null) {
                                logger.onHandledException(new Exception("Failed to show media notification.", e));
                            }
                        }
                    }
                }
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                _picassoTarget = null;
                Log.w(TAG, "Error loading image bitmap for " + imageUrl);
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };

        _picasso.load(imageUrl).into(_picassoTarget);
    }

    /**
     * Does nothing if the service's token equals the stored one. Otherwise it detaches the
     * callback from the old controller, builds a new controller and transport controls, and
     * re-registers the callback only if the notification has started. A RemoteException is logged.
     */
    private void updateSessionToken() {
        MediaSessionCompat.Token freshToken = _mediaService.getMediaToken();
        if (_sessionToken == null || !_sessionToken.equals(freshToken)) {
            if (_mediaController != null) {
                _mediaController.unregisterCallback(_mediaControllerCallback);
            }
            _sessionToken = freshToken;
            try {
                _mediaController = new MediaServiceController(_mediaService, _sessionToken);
                _transportControls = _mediaController.getTransportControls();
                if (_started) {
                    _mediaController.registerCallback(_mediaControllerCallback);
                }
            } catch (RemoteException e) {
                Log.e(TAG, "Exception getting media controller: " + e.getMessage(), e);
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createChannel() {
        NotificationManager notificationManager = (NotificationManager) _mediaService
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            NotificationChannel notificationChannel = new NotificationChannel(_channelId,
                    _mediaService.getString(R.string.mediaplayer_notification_channel_name),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setDescription(_mediaService.getString(R.string.mediaplayer_notification_channel_description));
            notificationChannel.setShowBadge(false);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }
}
