/*
 * Builds playlist-aware HTTP data sources: whenever the base factory is asked for a source, this
 * returns a new PlaylistHttpDataSource that shares the stored OkHttp client and user agent and
 * opens the playlist's items through a source from the wrapped factory.
 */
package com.quavaren.media.exo;

import com.google.android.exoplayer2.upstream.HttpDataSource;

import okhttp3.OkHttpClient;

/**
 * Creates {@link PlaylistHttpDataSource}s that open the playlist items with data sources of the wrapped factory.
 */
public class PlaylistHttpDataSourceFactory extends HttpDataSource.BaseFactory {

    private final OkHttpClient _okHttpClient;
    private final String _userAgent;
    private final HttpDataSource.Factory _wrappedFactory;

    public PlaylistHttpDataSourceFactory(OkHttpClient okHttpClient, String userAgent, HttpDataSource.Factory wrappedFactory) {
        _okHttpClient = okHttpClient;
        _userAgent = userAgent;
        _wrappedFactory = wrappedFactory;
    }

    @Override
    protected HttpDataSource createDataSourceInternal(HttpDataSource.RequestProperties defaultRequestProperties) {
        // Each call asks the wrapped factory for a fresh inner source, so no two playlist sources
        // share one, and the factory's default request properties are passed on to each.
        return new PlaylistHttpDataSource(_okHttpClient, _userAgent, null,
                _wrappedFactory.createDataSource(), defaultRequestProperties);
    }
}
