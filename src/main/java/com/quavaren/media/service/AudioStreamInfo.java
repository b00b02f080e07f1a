/*
 * Describes one stream to play, built either from a media URI plus a Bundle of extras or from a
 * queue item, with defaults for any value that is missing. The Bundle defaults match the no-extras
 * defaults, so a missing key and a null Bundle give the same result. Equality and hashing use
 * initialUrl alone. withNoPreRoll yields a copy that is identical except that preRoll is cleared.
 */
package com.quavaren.media.service;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

class AudioStreamInfo {
    /**
     * The URI actually played. For a queue item with a local file this is the file, while
     * initialUrl and remoteUrl hold the remote URL.
     */
    private Uri _uri;
    public final String initialUrl;
    public final String remoteUrl;
    public final int id;
    public final String name;
    public final String defaultImageUrl;
    public final int type;
    public final String metadataDelimiter;
    public final boolean isArtistFirstInMetadata;
    public final boolean shouldCaptureMetadata;
    public final boolean shouldLoadAlbumArt;
    public final String mediaId;
    public final String tuneGenieUrl;
    public final String subtitle;
    public final String preRoll;
    public final float initialPlaybackSpeed;

    /**
     * getString with a default returns it when the key is absent, and getBoolean yields false, so
     * captureMetadata and loadAlbumArt default to off.
     */
    AudioStreamInfo(Uri mediaUri, Bundle extras) {
        _uri = mediaUri;
        initialUrl = mediaUri.toString();
        if (extras == null) {
            remoteUrl = null;
            id = 0;
            name = "";
            defaultImageUrl = null;
            type = 0;
            metadataDelimiter = " - ";
            isArtistFirstInMetadata = true;
            shouldCaptureMetadata = false;
            shouldLoadAlbumArt = false;
            tuneGenieUrl = null;
            mediaId = null;
            subtitle = null;
            preRoll = null;
            initialPlaybackSpeed = 1.0f;
        } else {
            remoteUrl = extras.getString("remoteUrl");
            id = extras.getInt("id", 0);
            name = extras.getString("name", "");
            defaultImageUrl = extras.getString("imageUrl");
            type = extras.getInt("type", 0);
            metadataDelimiter = extras.getString("metadataDelimiter", " - ");
            isArtistFirstInMetadata = extras.getBoolean("isArtistFirst", true);
            shouldCaptureMetadata = extras.getBoolean("captureMetadata");
            shouldLoadAlbumArt = extras.getBoolean("loadAlbumArt");
            tuneGenieUrl = extras.getString("tuneGenieUrl");
            mediaId = extras.getString("mediaId");
            subtitle = extras.getString("subtitle");
            preRoll = extras.getString("preRoll");
            initialPlaybackSpeed = extras.getFloat("playbackSpeed", 1.0f);
        }
    }

    /**
     * A non-empty file URI means the local file is played and the media URI kept as remote. Both
     * initialUrl and remoteUrl are then the remote URL, so equality matches other infos for that
     * URL.
     */
    AudioStreamInfo(QueueItem item, String subtitle, Float initialPlaybackSpeed) {
        if (!TextUtils.isEmpty(item.getFileUri())) {
            _uri = Uri.parse(item.getFileUri());
            remoteUrl = item.getMediaUri().toString();
            initialUrl = remoteUrl;
        } else {
            _uri = item.getMediaUri();
            initialUrl = _uri.toString();
            remoteUrl = null;
        }

        id = 0;
        name = item.getName();
        defaultImageUrl = item.getImageUri();
        // Queue items always get type 1 and id 0, whatever the item holds.
        type = 1;
        metadataDelimiter = " - ";
        isArtistFirstInMetadata = true;
        shouldCaptureMetadata = false;
        shouldLoadAlbumArt = false;

        mediaId = item.getMediaId();
        tuneGenieUrl = null;
        this.subtitle = subtitle;
        preRoll = null;

        // A null speed falls back to 1.0.
        this.initialPlaybackSpeed = initialPlaybackSpeed != null ? initialPlaybackSpeed.floatValue() : 1.0f;
    }

    /**
     * Takes every field directly; withNoPreRoll uses it to copy an instance.
     */
    private AudioStreamInfo(Uri uri, String remoteUrl, String initialUrl, int id, String name, String defaultImageUrl,
                            int type, String metadataDelimiter, boolean isArtistFirstInMetadata,
                            boolean shouldCaptureMetadata, boolean shouldLoadAlbumArt, String tuneGenieUrl,
                            String mediaId, String subtitle, float initialPlaybackSpeed, String preRoll) {
        _uri = uri;
        this.remoteUrl = remoteUrl;
        this.initialUrl = initialUrl;
        this.id = id;
        this.name = name;
        this.defaultImageUrl = defaultImageUrl;
        this.type = type;
        this.metadataDelimiter = metadataDelimiter;
        this.isArtistFirstInMetadata = isArtistFirstInMetadata;
        this.shouldCaptureMetadata = shouldCaptureMetadata;
        this.shouldLoadAlbumArt = shouldLoadAlbumArt;
        this.tuneGenieUrl = tuneGenieUrl;
        this.mediaId = mediaId;
        this.subtitle = subtitle;
        this.initialPlaybackSpeed = initialPlaybackSpeed;
        this.preRoll = preRoll;
    }

    public Uri getUri() {
        return _uri;
    }

    boolean isTriton() {
        // The scheme comparison is case-sensitive, and a URI with no scheme gives false.
        return "x-triton".equals(_uri.getScheme());
    }

    /**
     * Returns the same instance when there is no pre-roll; otherwise it copies every field with
     * preRoll set to null.
     */
    AudioStreamInfo withNoPreRoll() {
        return preRoll == null ? this : new AudioStreamInfo(_uri, remoteUrl, initialUrl, id, name, defaultImageUrl, type,
                metadataDelimiter, isArtistFirstInMetadata, shouldCaptureMetadata, shouldLoadAlbumArt, tuneGenieUrl, mediaId,
                subtitle, initialPlaybackSpeed, null);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AudioStreamInfo other = (AudioStreamInfo) o;
        // Only initialUrl is compared, so two infos with the same initialUrl but different names
        // or speeds are equal. Both public constructors set it from a Uri's toString.
        return initialUrl.equals(other.initialUrl);
    }

    @Override
    public int hashCode() {
        return initialUrl.hashCode();
    }
}
