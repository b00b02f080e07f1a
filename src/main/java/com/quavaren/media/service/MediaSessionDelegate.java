/*
 * Base class of hooks that a session can delegate to. Every method has a default body, so a
 * subclass overrides only what it handles. By default the play hooks return false, the prepare
 * hooks do nothing, getSupportedActions returns 0, and addCustomActions leaves the given
 * PlaybackStateCompat.Builder unchanged.
 */
package com.quavaren.media.service;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public abstract class MediaSessionDelegate {

    public boolean onPlayFromUri(@NonNull Uri uri, @Nullable Bundle extras) { return false; }
    public void onPrepareFromUri(@NonNull Uri uri, @Nullable Bundle extras) {}

    public boolean onPlayAnything() { return false; }
    public void onPrepareAnything() {}

    public boolean onPlayFromSearch(@NonNull String query, @Nullable Bundle extras) { return false; }
    public void onPrepareFromSearch(@NonNull String query, @Nullable Bundle extras) {}

    public boolean onPlayFromMediaId(@NonNull String mediaId, @Nullable Bundle extras) { return false; }
    public void onPrepareFromMediaId(@NonNull String mediaId, @Nullable Bundle extras) {}

    public long getSupportedActions() { return 0; }

    public void onCustomAction(@NonNull String action, @Nullable Bundle extras) {}
    public void addCustomActions(@NonNull PlaybackStateCompat.Builder builder) {}
}
