package com.quavaren.media.companion;

import androidx.annotation.Nullable;

import com.squareup.picasso.Picasso;

import okhttp3.OkHttpClient;

/**
 * Implemented by the Application to configure the MediaService.
 * A null result (or false) means the MediaService uses its own default.
 */
public interface MediaFeatureProvider {

    /**
     * Logger for exceptions the MediaService handles itself.
     */
    interface MediaLogger {
        void onHandledException(Exception e);
    }

    @Nullable
    OkHttpClient provideOkHttpClient();

    @Nullable
    MediaLogger provideMediaLogger();

    /**
     * @return timeout in milliseconds to keep http redirects (0 keeps them indefinitely), null to not cache them
     */
    @Nullable
    default Long cacheHttpRedirects() {
        return null;
    }

    default boolean preventCachingOfHttpRangeRequests() {
        return false;
    }

    @Nullable
    default String provideUserAgent() {
        return null;
    }

    @Nullable
    default Picasso providePicasso() {
        return null;
    }
}
