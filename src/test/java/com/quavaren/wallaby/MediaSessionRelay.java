/*
 * Relays calls between Robolectric media sessions and their controllers within one test process
 * through three static registries keyed by session token. A session's shadowed setCallback records
 * its callback and handler. Controller commands and transport controls look that callback up by
 * their controller's token and post the call to the recorded handler, or to a main-looper handler
 * when none was given. Each controller adds itself to a list when constructed, and a session's
 * setMetadata walks that list to push the new metadata to the controllers that share its token.
 * Because the registries are static, every session and controller created in the process shares
 * them.
 */
package com.quavaren.wallaby;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Test support standing in for the system's media session service, which Robolectric lacks: a MediaController's
 * transport controls and commands reach the session's callback, and the session's metadata reaches the controllers.
 * Use with {@code @Config(shadows = {MediaSessionRelay.Session.class, MediaSessionRelay.Controller.class,
 * MediaSessionRelay.Controls.class})}.
 */
public final class MediaSessionRelay {
    /**
     * Holds the latest callback each session registered. A second setCallback on the same token
     * replaces the first.
     */
    private static final Map<MediaSession.Token, MediaSession.Callback> CALLBACKS = new HashMap<>();
    /**
     * Holds the handler passed with that callback. It may be null, and send then substitutes a
     * main-looper handler.
     */
    private static final Map<MediaSession.Token, Handler> HANDLERS = new HashMap<>();
    /**
     * Holds every controller built under the Controller shadow, in construction order.
     * Session.setMetadata filters it by token.
     */
    private static final List<MediaController> CONTROLLERS = new ArrayList<>();

    private MediaSessionRelay() {
    }

    /**
     * Looks up the callback for token and posts call to it rather than running it inline, so the
     * session callback runs only when the test idles that handler's looper. With no callback
     * registered, or a null one, the call is dropped.
     */
    static void send(MediaSession.Token token, Consumer<MediaSession.Callback> call) {
        MediaSession.Callback callback = CALLBACKS.get(token);
        if (callback != null) {
            Handler handler = HANDLERS.get(token);
            (handler != null ? handler : new Handler(Looper.getMainLooper())).post(() -> call.accept(callback));
        }
    }

    /**
     * Reaches the real MediaSession methods past the shadow, so the framework's own session state
     * is still updated.
     */
    @ForType(MediaSession.class)
    interface SessionReflector {
        @Direct
        void setCallback(MediaSession.Callback callback, Handler handler);

        @Direct
        void setMetadata(MediaMetadata metadata);
    }

    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession {
        @RealObject
        private MediaSession _session;

        @Implementation
        protected void setCallback(MediaSession.Callback callback, Handler handler) {
            // Runs the real setCallback first, then registers the callback under the session's
            // token so controllers can reach it.
            reflector(SessionReflector.class, _session).setCallback(callback, handler);
            CALLBACKS.put(_session.getSessionToken(), callback);
            HANDLERS.put(_session.getSessionToken(), handler);
        }

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            reflector(SessionReflector.class, _session).setMetadata(metadata);
            // Iterates over a copy, so a controller constructed while listeners are notified
            // cannot disturb the loop.
            for (MediaController controller : new ArrayList<>(CONTROLLERS)) {
                // Only controllers attached to this session's token receive the metadata, through
                // the shadow's executeOnMetadataChanged.
                if (controller.getSessionToken().equals(_session.getSessionToken())) {
                    ((ShadowMediaController) Shadow.extract(controller)).executeOnMetadataChanged(metadata);
                }
            }
        }
    }

    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {
        @RealObject
        private MediaController _controller;

        @Implementation
        protected void __constructor__(Context context, MediaSession.Token token) {
            super.__constructor__(context, token);
            // Registers the controller so that Session.setMetadata can find it.
            CONTROLLERS.add(_controller);
        }

        @Implementation
        protected void sendCommand(String command, Bundle args, ResultReceiver cb) {
            // Hands the command, its args and the result receiver unchanged to the session
            // callback's onCommand. cb is answered only if that callback answers it.
            send(_controller.getSessionToken(), c -> c.onCommand(command, args, cb));
        }
    }

    /**
     * Each shadowed method forwards to the session callback method that matches it, with the same
     * arguments.
     */
    @Implements(MediaController.TransportControls.class)
    public static class Controls {
        @RealObject
        private MediaController.TransportControls _controls;

        private void send(Consumer<MediaSession.Callback> call) {
            // Reads the controls' reflective reference to the MediaController that owns them and
            // routes the call by that controller's token.
            MediaSessionRelay.send(((MediaController) ReflectionHelpers.getField(_controls, "this$0")).getSessionToken(), call);
        }

        @Implementation
        protected void play() {
            send(MediaSession.Callback::onPlay);
        }

        @Implementation
        protected void stop() {
            send(MediaSession.Callback::onStop);
        }

        @Implementation
        protected void pause() {
            send(MediaSession.Callback::onPause);
        }

        @Implementation
        protected void playFromUri(Uri uri, Bundle extras) {
            send(c -> c.onPlayFromUri(uri, extras));
        }

        @Implementation
        protected void playFromMediaId(String mediaId, Bundle extras) {
            send(c -> c.onPlayFromMediaId(mediaId, extras));
        }

        @Implementation
        protected void playFromSearch(String query, Bundle extras) {
            send(c -> c.onPlayFromSearch(query, extras));
        }

        @Implementation
        protected void sendCustomAction(String action, Bundle args) {
            send(c -> c.onCustomAction(action, args));
        }
    }
}
