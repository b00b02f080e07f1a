/*
 * Wraps a MediaControllerCompat bound to a session token and reads playback state, metadata and ad
 * data from it. It also offers a TransportControls facade that either forwards to the standard
 * controls or sends named custom commands with Bundle arguments. PlayCommandBuilder collects
 * stream details into a Uri and an extras Bundle, then sends them through
 * TransportControls.playFromUri or as an intent that starts MediaService. Two static helpers read
 * an "x-triton" uri back into its broadcaster, name and mount segments, the inverse of the
 * builder's five-argument constructor. Callers can add their own callbacks to the same controller
 * through registerCallback and unregisterCallback.
 */
package com.quavaren.media.service;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.NonNull;

import com.quavaren.media.DfpAd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MediaServiceController {
    private final MediaControllerCompat _mediaController;

    private List<QueueItem> _queueItems;

    /**
     * The controller is created for the given session token, and the internal callback is
     * registered at once so queue changes are observed from construction on. A RemoteException
     * from the controller propagates to the caller.
     */
    public MediaServiceController(Context context, MediaSessionCompat.Token token) throws RemoteException {
        _mediaController = new MediaControllerCompat(context, token);
        _mediaController.registerCallback(new MediaControllerCallback());
    }

    public MediaMetadataCompat getMetadata() {
        return _mediaController.getMetadata();
    }

    public PlaybackStateCompat getPlaybackState() {
        return _mediaController.getPlaybackState();
    }

    /**
     * Reads the uri from the current playback state's extras, preferring the "remoteUri" key and
     * falling back to "originalUri". Returns null when there is no playback state, no extras, or
     * neither key is set.
     */
    public String getRemoteUri() {
        PlaybackStateCompat playbackState = _mediaController.getPlaybackState();
        Bundle extras = playbackState != null ? playbackState.getExtras() : null;
        if (extras != null) {
            String remoteUri = extras.getString("remoteUri");
            if (remoteUri == null) {
                remoteUri = extras.getString("originalUri");
            }
            return remoteUri;
        }
        return null;
    }

    public MediaSessionCompat.Token getSessionToken() {
        return _mediaController.getSessionToken();
    }

    private TransportControls _transportControls;

    /**
     * Created on the first call around the controller's transport controls and then cached, so
     * later calls return the same wrapper instance.
     */
    public TransportControls getTransportControls() {
        if (_transportControls == null) {
            _transportControls = new TransportControls(_mediaController.getTransportControls());
        }
        return _transportControls;
    }

    /**
     * Scans the current playback state's custom actions for the Triton ad action and returns the
     * cue point Bundle stored in its extras. The loop returns at the first matching action, so if
     * that action has no extras or no cue point Bundle the result is null, even when a later
     * action also matches.
     */
    public Bundle getTritonAd() {
        PlaybackStateCompat playbackState = _mediaController.getPlaybackState();
        if (playbackState != null) {
            List<PlaybackStateCompat.CustomAction> customActions = playbackState.getCustomActions();
            if (customActions != null && !customActions.isEmpty()) {
                for (PlaybackStateCompat.CustomAction action : customActions) {
                    if ("com.quavaren.media.service.TRITON_AD".equals(action.getAction())) {
                        Bundle extras = action.getExtras();
                        return extras != null ? extras.getBundle("com.quavaren.media.service.TRITON_CUE_POINT") : null;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Same lookup as getTritonAd, but for the DFP action: the nested Bundle is converted with
     * DfpAd.fromBundle. Null comes back when there is no state, no matching action, or the first
     * matching action carries no such Bundle.
     */
    public DfpAd getDfpAd() {
        PlaybackStateCompat playbackState = _mediaController.getPlaybackState();
        if (playbackState != null) {
            List<PlaybackStateCompat.CustomAction> customActions = playbackState.getCustomActions();
            if (customActions != null && !customActions.isEmpty()) {
                for (PlaybackStateCompat.CustomAction action : customActions) {
                    if ("com.quavaren.media.service.DFP_AD".equals(action.getAction())) {
                        Bundle dfpBundle = action.getExtras() != null ? action.getExtras().getBundle("com.quavaren.media.service.DFP_AD") : null;
                        return dfpBundle != null ? DfpAd.fromBundle(dfpBundle) : null;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Callbacks added here share the controller with the internal queue callback registered in the
     * constructor. Pass the same instance to unregisterCallback to stop receiving events.
     */
    public void registerCallback(@NonNull MediaControllerCompat.Callback mediaServiceCallback) {
        _mediaController.registerCallback(mediaServiceCallback);
    }

    public void unregisterCallback(@NonNull MediaControllerCompat.Callback mediaServiceCallback) {
        _mediaController.unregisterCallback(mediaServiceCallback);
    }

    /**
     * Internal listener: on any queue change it empties the locally held queue list, if one
     * exists, and does not copy the new session queue into it.
     */
    private class MediaControllerCallback extends MediaControllerCompat.Callback {
        @Override
        public void onQueueChanged(List<MediaSessionCompat.QueueItem> queue) {
            if (null != _queueItems) {
                _queueItems.clear();
            }
        }
    }

    /**
     * A non-static inner class, so the custom-command methods can reach the outer _mediaController
     * while standard actions go through the wrapped MediaControllerCompat.TransportControls.
     */
    public final class TransportControls {
        private final MediaControllerCompat.TransportControls _transportControls;

        private TransportControls(MediaControllerCompat.TransportControls transportControls) {
            _transportControls = transportControls;
        }

        /**
         * Delivers the message to the session as a custom command under the "message" key. No
         * result receiver is passed, so nothing is reported back.
         */
        public void error(String message) {
            Bundle args = new Bundle(1);
            args.putString("message", message);
            _mediaController.sendCommand("com.quavaren.media.service.COMMAND_ERROR", args, null);
        }

        public void pause() {
            _transportControls.pause();
        }

        public void play() {
            _transportControls.play();
        }

        public void playFromUri(Uri name, Bundle extras) {
            _transportControls.playFromUri(name, extras);
        }

        public void seekTo(long pos) {
            _transportControls.seekTo(pos);
        }

        /**
         * Sets the queue and starts playback at the specified item.
         * @param index the index of the item to play.
         * @param items the items to put into the queue.
         */
        public void setQueue(int index, List<? extends QueueItem> items) {
            setQueue(index, items, null);
        }

        /**
         * Sets the queue and starts playback at the specified item.
         *
         * @param index the index of the item to play.
         * @param queueItems the items to put into the queue.
         * @param queueTitle optional title for the new queue.
         */
        public void setQueue(int index, List<? extends QueueItem> queueItems, String queueTitle) {
            // putParcelableArrayList needs an ArrayList, so copy the items into one
            ArrayList<? extends QueueItem> arrayList = new ArrayList<>(queueItems);
            // The session receives the start position under "currentIndex", the list under "queue"
            // and the title under "queueTitle", which is null when the two-argument overload is
            // used. The index is not checked against the list size here.
            Bundle args = new Bundle(3);
            args.putInt("currentIndex", index);
            args.putParcelableArrayList("queue", arrayList);
            args.putString("queueTitle", queueTitle);
            _mediaController.sendCommand("com.quavaren.media.service.COMMAND_SET_QUEUE", args, null);
        }

        /**
         * Starts or stops auto advance of the queue.
         * @param value true to auto advance
         */
        public void setQueueAutoAdvance(boolean value) {
            // The on or off state is encoded in which command name is sent, so no argument Bundle
            // is needed.
            _mediaController.sendCommand(value ?
                    "com.quavaren.media.service.COMMAND_QUEUE_AUTO_ADVANCE_ON" :
                    "com.quavaren.media.service.COMMAND_QUEUE_AUTO_ADVANCE_OFF", null, null);
        }

        public void skipToNext() {
            _transportControls.skipToNext();
        }

        public void skipToPrevious() {
            _transportControls.skipToPrevious();
        }

        public void stop() {
            _transportControls.stop();
        }

        /**
         * Passes the speed unchanged as a float under "playbackSpeed" in a custom command, with no
         * range check here.
         */
        public void setPlaybackSpeed(float value) {
            Bundle args = new Bundle(1);
            args.putFloat("playbackSpeed", value);
            _mediaController.sendCommand("com.quavaren.media.service.COMMAND_PLAYBACK_SPEED", args, null);
        }
    }

    /**
     * Accumulates play arguments in one Bundle. Each setter overwrites its key and returns the
     * builder for chaining, and both execute methods send the same uri and Bundle.
     */
    public static final class PlayCommandBuilder {
        private final Uri _uri;
        private final Bundle _extras = new Bundle(16);

        /**
         * Plays an arbitrary uri and stores the display name under the "name" extra.
         */
        public PlayCommandBuilder(Uri uri, String name) {
            _uri = uri;
            _extras.putString("name", name);
        }

        /**
         * Builds an "x-triton" uri whose three path segments are broadcaster, name and mount, in
         * that order, adding "dist" as a query parameter only when it is non-empty. For example,
         * broadcaster "b", name "n", mount "m" and dist "d" give segments b, n, m with dist=d,
         * which createTritonBundleFromUri reads back. The title, not the name argument, becomes
         * the "name" extra.
         */
        public PlayCommandBuilder(String broadcaster, String name, String mount, String title, String dist) {
            Uri.Builder builder = new Uri.Builder()
                    .scheme("x-triton")
                    .appendPath(broadcaster)
                    .appendPath(name)
                    .appendPath(mount);
            if (dist != null && !dist.isEmpty()) {
                builder.appendQueryParameter("dist", dist);
            }
            _uri = builder.build();
            _extras.putString("name", title);
        }

        public PlayCommandBuilder id(int id) {
            _extras.putInt("id", id);
            return this;
        }

        public PlayCommandBuilder defaultImageUrl(String imageUrl) {
            _extras.putString("imageUrl", imageUrl);
            return this;
        }

        /**
         * Stored as the integer "type" extra; the value is passed through as given.
         */
        public PlayCommandBuilder streamType(int streamType) {
            _extras.putInt("type", streamType);
            return this;
        }

        public PlayCommandBuilder metadataDelimiter(String metadataDelimiter) {
            _extras.putString("metadataDelimiter", metadataDelimiter);
            return this;
        }

        public PlayCommandBuilder isArtistFirstInMetadata(boolean isArtistFirstInMetadata) {
            _extras.putBoolean("isArtistFirst", isArtistFirstInMetadata);
            return this;
        }

        public PlayCommandBuilder captureMetadata(boolean captureMetadata) {
            _extras.putBoolean("captureMetadata", captureMetadata);
            return this;
        }

        public PlayCommandBuilder loadAlbumArt(boolean fetchAlbumArt) {
            _extras.putBoolean("loadAlbumArt", fetchAlbumArt);
            return this;
        }

        public PlayCommandBuilder tuneGenieUrl(String tuneGenieUrl) {
            _extras.putString("tuneGenieUrl", tuneGenieUrl);
            return this;
        }

        public PlayCommandBuilder mediaId(String mediaId) {
            _extras.putString("mediaId", mediaId);
            return this;
        }

        public Uri getUri() {
            return _uri;
        }

        /**
         * Sends the play from uri command.
         * @param transportControls object returned by {@link MediaServiceController#getTransportControls()}
         */
        public void execute(MediaServiceController.TransportControls transportControls) {
            transportControls.playFromUri(_uri, _extras);
        }

        /**
         * Starts MediaService through MediaService.safeStart with an ACTION_VIEW intent. The
         * intent's data is the built uri, and the extras Bundle rides under the AUDIO_STREAM_INFO
         * key.
         */
        public void execute(Context context) {
            MediaService.safeStart(context,
                    new Intent(Intent.ACTION_VIEW, _uri, context, MediaService.class)
                            .putExtra("com.quavaren.media.AUDIO_STREAM_INFO", _extras));
        }
    }

    /**
     * Converts a Triton streaming uri to a Bundle, if the Uri is a valid playable Triton uri.
     * @param playFromUri the Uri
     * @return a Bundle containing a valid stream, or null.
     */
    static Bundle createTritonBundleFromUri(@NonNull Uri playFromUri) {
        // Only uris with scheme "x-triton" and exactly three path segments qualify; anything else
        // returns null. The segments map to broadcaster, name and mount in order, and a non-empty
        // "dist" query value is wrapped in a one-entry HashMap stored as a Serializable under
        // "targeting_params". For example, segments b, n, m with dist=d yield the three station
        // strings plus {dist=d}; without dist the Bundle holds only the three strings.
        if ("x-triton".equals(playFromUri.getScheme())) {
            List<String> paths = playFromUri.getPathSegments();
            if (paths.size() == 3) {
                Bundle streamData = new Bundle(5);
                streamData.putString("station_broadcaster", paths.get(0));
                streamData.putString("station_name", paths.get(1));
                streamData.putString("station_mount", paths.get(2));

                String dist = playFromUri.getQueryParameter("dist");
                if (dist != null && !dist.isEmpty()) {
                    HashMap<String, String> targetingParams = new HashMap<>(1);
                    targetingParams.put("dist", dist);
                    streamData.putSerializable("targeting_params", targetingParams);
                }
                return streamData;
            }
        }
        return null;
    }

    /**
     * @param playFromUri the Uri
     * @return the station mount of an "x-triton" uri with at least three path segments, otherwise null.
     */
    static String tritonMountFromUri(@NonNull Uri playFromUri) {
        // Unlike createTritonBundleFromUri, this accepts more than three segments and returns the
        // third. A four-segment x-triton uri therefore yields a mount here but no stream Bundle
        // there.
        if ("x-triton".equals(playFromUri.getScheme())) {
            List<String> paths = playFromUri.getPathSegments();
            if (paths.size() > 2) {
                return paths.get(2);
            }
        }
        return null;
    }
}
