/*
 * An HttpDataSource that turns a URI into a list of candidate stream URLs on the first open and
 * then hands all reading to a wrapped HttpDataSource. If the last path segment looks like HLS, the
 * URI is used as it is. Otherwise OkHttp fetches it, and the body is parsed as pls or m3u, chosen
 * by response MIME type and then by file extension; an unknown format falls back to the URI
 * itself. Each item is then tried in order through the wrapped source. The item list and the index
 * of the current item survive close, so a later open resumes at the last item that opened.
 */
package com.quavaren.media.exo;

import android.net.Uri;
import android.util.Log;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSourceException;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.CacheControl;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * HttpDataSource that handles m3u and pls playlists, opens the first reachable item
 */
public class PlaylistHttpDataSource extends BaseDataSource implements HttpDataSource {
    private static final String TAG = PlaylistHttpDataSource.class.getSimpleName();

    private static final Pattern PATTERN_PLS = Pattern.compile("^File\\d+=(.*)$", Pattern.CASE_INSENSITIVE);
    /**
     * These are compared exactly against the response's type/subtype only, so parameters such as
     * charset do not affect the match.
     */
    private static final String[] MIME_TYPE_PLS = { "audio/x-scpls" };
    private static final String[] MIME_TYPE_M3U = { "audio/x-mpegurl", "audio/mpegurl",
            "application/x-mpegurl", "application/mpegurl" };

    /**
     * This client is used only to fetch the playlist document; stream bytes always come from
     * _wrappedDataSource.
     */
    private final OkHttpClient _okHttpClient;
    /**
     * Receives each resolved item in turn and serves read, close, getUri and the response code and
     * headers.
     */
    private final HttpDataSource _wrappedDataSource;

    private final String _userAgent;
    private final CacheControl _cacheControl;
    /**
     * May be null. makeRequest applies it before _requestProperties, and header() replaces
     * same-named values, so instance properties win.
     */
    private final RequestProperties _defaultRequestProperties;
    private final RequestProperties _requestProperties;

    /**
     * The last DataSpec given to open; makeDataSpec copies its fields onto every item URI.
     */
    private DataSpec _dataSpec;
    /**
     * -1 means the playlist is not resolved yet. After every item fails, this equals the list
     * size, so later opens skip resolution and throw at once.
     */
    private int _currentItem = -1;
    /**
     * Items are only ever appended, never cleared.
     */
    private final List<String> _playlistItems;

    public PlaylistHttpDataSource(OkHttpClient okHttpClient, String userAgent, CacheControl cacheControl,
                                  HttpDataSource wrappedDataSource, RequestProperties requestProperties) {
        // true marks this source as a network source for transfer listeners.
        super(true);
        _okHttpClient = Assertions.checkNotNull(okHttpClient);
        _userAgent = userAgent;
        _cacheControl = cacheControl;
        _defaultRequestProperties = requestProperties;
        // Holds properties set on this instance so makeRequest can also put them on the playlist
        // fetch.
        _requestProperties = new RequestProperties();

        _wrappedDataSource = Assertions.checkNotNull(wrappedDataSource);

        _playlistItems = new ArrayList<>();
    }

    /**
     * The suffix check is case-sensitive on the whole path, so "list.PLS" and "list.m3u8" both
     * return false.
     */
    public static boolean inferIsPlaylist(@Nullable String path) {
        return path != null && (path.endsWith(".pls") || path.endsWith(".m3u"));
    }

    @Nullable
    @Override
    public Uri getUri() {
        // Delegated, so it reports what the wrapped source opened, which is the chosen item.
        return _wrappedDataSource.getUri();
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return _wrappedDataSource.getResponseHeaders();
    }

    @Override
    public int getResponseCode() {
        return _wrappedDataSource.getResponseCode();
    }

    @Override
    public void setRequestProperty(String name, String value) {
        Assertions.checkNotNull(name);
        Assertions.checkNotNull(value);
        // Stored here for the playlist fetch and forwarded so that stream requests carry the
        // property too.
        _requestProperties.set(name, value);
        _wrappedDataSource.setRequestProperty(name, value);
    }

    @Override
    public void clearRequestProperty(String name) {
        _requestProperties.remove(name);
        _wrappedDataSource.clearRequestProperty(name);
    }

    @Override
    public void clearAllRequestProperties() {
        _requestProperties.clear();
        _wrappedDataSource.clearAllRequestProperties();
    }

    /**
     * Collects the whole reader into a String and encodes it with the platform default charset. It
     * is used only for the body of a non-2xx response.
     */
    private static byte[] readerToByteArray(Reader reader) throws IOException {
        final char[] buffer = new char[8 * 1024];
        int n;
        StringBuilder stringBuilder = new StringBuilder();
        while ((n = reader.read(buffer, 0, buffer.length)) != -1) {
            stringBuilder.append(buffer,0, n);
        }
        return stringBuilder.toString().getBytes();
    }

    @Override
    public long open(DataSpec dataSpec) throws HttpDataSourceException {
        // Must be stored before resolution, because makeDataSpec reads it for every item attempt.
        _dataSpec = dataSpec;

        if (_currentItem == -1) {
            // HLS is recognised from the last segment alone, e.g. "index.m3u8". It is not fetched
            // here and the wrapped source receives it as the only item.
            if (Util.inferContentType(dataSpec.uri.getLastPathSegment()) == C.TYPE_HLS) {
                _playlistItems.add(dataSpec.uri.toString());
                _currentItem = 0;
            } else {
                Request request = makeRequest(dataSpec);
                Response response;
                Reader reader;
                ResponseBody responseBody;
                try {
                    // A synchronous call on the caller's thread.
                    response = _okHttpClient.newCall(request).execute();
                    responseBody = response.body();
                    if (responseBody == null) {
                        throw new IOException("Empty response body.");
                    }
                    reader = responseBody.charStream();
                } catch (IOException e) {
                    // A network failure or a missing body both surface as an open-type exception.
                    throw new HttpDataSourceException("Unable to connect to " + dataSpec.uri.toString(), e, dataSpec,
                            PlaybackException.ERROR_CODE_IO_UNSPECIFIED, HttpDataSourceException.TYPE_OPEN);
                }
                int responseCode = response.code();
                // The error body is read into bytes for the exception and then closed.
                if (!response.isSuccessful()) {
                    byte[] errorResponseBody;
                    try {
                        errorResponseBody = readerToByteArray(Assertions.checkNotNull(reader));
                    } catch (IOException e) {
                        throw new HttpDataSourceException(
                                "Error reading non-2xx response body", e, dataSpec,
                                PlaybackException.ERROR_CODE_IO_UNSPECIFIED, HttpDataSourceException.TYPE_OPEN);
                    }
                    Map<String, List<String>> headers = request.headers().toMultimap();
                    responseBody.close();
                    InvalidResponseCodeException e =
                            new InvalidResponseCodeException(
                                    responseCode, response.message(), null, headers, dataSpec, errorResponseBody);
                    // A 416 gets a cause carrying the read-position-out-of-range code so callers
                    // can tell it apart.
                    if (responseCode == 416) {
                        e.initCause(new DataSourceException(PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE));
                    }
                    throw e;
                }

                // If a parser finds no items, _currentItem is still set to 0, the loop below never
                // runs, and the "any item" exception is thrown.
                switch (inferType(dataSpec, responseBody.contentType())) {
                    case 1:
                        try {
                            parsePls(reader);
                            _currentItem = 0;
                        } catch (IOException e) {
                            responseBody.close();
                            throw new HttpDataSourceException("Error while parsing pls playlist: " + dataSpec.uri, e, dataSpec,
                                    PlaybackException.ERROR_CODE_IO_UNSPECIFIED, HttpDataSourceException.TYPE_OPEN);
                        }
                        break;
                    case 2:
                        try {
                            parseM3u(reader);
                            _currentItem = 0;
                        } catch (IOException e) {
                            responseBody.close();
                            throw new HttpDataSourceException("Error while parsing m3u playlist: " + dataSpec.uri, e, dataSpec,
                                    PlaybackException.ERROR_CODE_IO_UNSPECIFIED, HttpDataSourceException.TYPE_OPEN);
                        }
                        break;
                    default:
                        // Unknown format: the original URI becomes the only item, so the wrapped
                        // source requests the same URL again itself.
                        responseBody.close();
                        Log.d(TAG, "Unknown playlist format at " + dataSpec.uri + ", will try to open as stream.");
                        _playlistItems.add(dataSpec.uri.toString());
                        _currentItem = 0;
                        break;
                }
            }
        }

        // Example: with items [a, b, c], if a throws and b opens, _currentItem stays 1 and b's
        // length is returned; a later open starts again from b.
        while (_currentItem < _playlistItems.size()) {
            try {
                DataSpec itemDataSpec = makeDataSpec();
                return _wrappedDataSource.open(itemDataSpec);
            } catch (HttpDataSourceException e) {
                Log.i(TAG, "Exception opening playlist item " + _currentItem + ": " + _playlistItems.get(_currentItem), e);
                _currentItem++;
            }
        }

        // Reached when the list is empty or every remaining item has failed.
        throw new HttpDataSourceException("Unable to connect to any item in " + dataSpec.uri, dataSpec,
                PlaybackException.ERROR_CODE_IO_UNSPECIFIED, HttpDataSourceException.TYPE_OPEN);
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws HttpDataSourceException {
        // Reads come from whichever item the last open succeeded on.
        return _wrappedDataSource.read(buffer, offset, readLength);
    }

    @Override
    public void close() throws HttpDataSourceException {
        // _currentItem and the list are left as they are, so reopening reuses the same item.
        _wrappedDataSource.close();
    }

    /**
     * Builds the playlist fetch request. As a side effect, every default and instance property is
     * also pushed to the wrapped source.
     */
    private Request makeRequest(DataSpec dataSpec) throws HttpDataSourceException {
        HttpUrl url = HttpUrl.parse(dataSpec.uri.toString());
        // HttpUrl.parse returns null for malformed or non-http(s) URLs.
        if (url == null)
            throw new HttpDataSourceException("Malformed URL", dataSpec,
                    PlaybackException.ERROR_CODE_IO_UNSPECIFIED, HttpDataSourceException.TYPE_OPEN);

        Request.Builder builder = new Request.Builder().url(url);
        if (_cacheControl != null) {
            builder.cacheControl(_cacheControl);
        }
        if (_defaultRequestProperties != null) {
            for (Map.Entry<String, String> entry : _defaultRequestProperties.getSnapshot().entrySet()) {
                builder.header(entry.getKey(), entry.getValue());
                _wrappedDataSource.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }
        for (Map.Entry<String, String> entry : _requestProperties.getSnapshot().entrySet()) {
            builder.header(entry.getKey(), entry.getValue());
            _wrappedDataSource.setRequestProperty(entry.getKey(), entry.getValue());
        }
        if (_userAgent != null) {
            // addHeader appends, so a User-Agent from the properties and _userAgent are both sent.
            builder.addHeader("User-Agent", _userAgent);
        }

        RequestBody requestBody = null;
        if (dataSpec.httpBody != null) {
            requestBody = RequestBody.create(dataSpec.httpBody, null);
        } else if (dataSpec.httpMethod == DataSpec.HTTP_METHOD_POST) {
            requestBody = RequestBody.create(Util.EMPTY_BYTE_ARRAY, null);
        }
        builder.method(dataSpec.getHttpMethodString(), requestBody);
        return builder.build();
    }

    /**
     * Returns null only while unresolved; open calls it only after _currentItem is at least 0.
     */
    private DataSpec makeDataSpec() {
        if (_currentItem == -1) {
            return null;
        } else {
            // Every field except the URI comes from the DataSpec given to open, so a position of
            // 1000 or a length limit applies to each item alike.
            return new DataSpec.Builder()
                    .setUri(Uri.parse(_playlistItems.get(_currentItem)))
                    .setHttpMethod(_dataSpec.httpMethod)
                    .setHttpBody(_dataSpec.httpBody)
                    .setHttpRequestHeaders(_dataSpec.httpRequestHeaders)
                    .setPosition(_dataSpec.position)
                    .setUriPositionOffset(_dataSpec.uriPositionOffset)
                    .setLength(_dataSpec.length)
                    .setKey(_dataSpec.key)
                    .setFlags(_dataSpec.flags)
                    .setCustomData(_dataSpec.customData)
                    .build();
        }
    }

    /**
     * Non-matching lines such as "[playlist]" or "Title1=..." are skipped. Items keep file order,
     * not their File numbers, and "File1=" adds an empty string.
     */
    private void parsePls(Reader reader) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(reader);
        String line;
        while ((line = bufferedReader.readLine()) != null) {
            Matcher matcher = PATTERN_PLS.matcher(line);
            if (matcher.matches()) {
                _playlistItems.add(matcher.group(1));
            }
        }
    }

    /**
     * Any non-empty line that doesn't start with "#" becomes an item. Lines are not trimmed, so a
     * whitespace-only line is added too.
     */
    private void parseM3u(Reader reader) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(reader);
        String line;
        while ((line = bufferedReader.readLine()) != null) {
            if (line.length() > 0 && !line.startsWith("#")) {
                _playlistItems.add(line);
            }
        }
    }

    // Returns 1 for pls, 2 for m3u, 3 when the format is unknown.
    private static int inferType(DataSpec dataSpec, @Nullable MediaType mediaType) {

        // The MIME type takes precedence over the extension; e.g. "list.pls" served as
        // audio/x-mpegurl yields 2.
        if (mediaType != null) {
            String mimeType = mediaType.type() + "/" + mediaType.subtype();
            for (String contentType : MIME_TYPE_PLS) {
                if (contentType.equals(mimeType)) {
                    return 1;
                }
            }
            for (String contentType : MIME_TYPE_M3U) {
                if (contentType.equals(mimeType)) {
                    return 2;
                }
            }
        }

        // Extension fallback, case-sensitive. The segment is null when the URI has no path
        // segments.
        String uri = dataSpec.uri.getLastPathSegment();
        if (uri == null) {
            return 3;
        } else if (uri.endsWith(".pls")) {
            return 1;
        } else if (uri.endsWith(".m3u")) {
            return 2;
        }
        return 3;
    }
}
