// Stand-in for ExoPlayer's extension-okhttp com.google.android.exoplayer2.ext.okhttp.OkHttpDataSource
// (not served on Maven Central): an HttpDataSource that hands the work to OkHttp. open() executes the request
// built from the DataSpec (request properties, the DataSpec's own headers, position/length as a Range header),
// read() reads the response body, close() closes it.
package com.google.android.exoplayer2.ext.okhttp;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSourceException;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.HttpUtil;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class OkHttpDataSource extends BaseDataSource implements HttpDataSource {

    public static final class Factory implements HttpDataSource.Factory {
        private final Call.Factory _callFactory;
        private final RequestProperties _defaultRequestProperties = new RequestProperties();
        @Nullable
        private String _userAgent;

        public Factory(Call.Factory callFactory) {
            _callFactory = callFactory;
        }

        public Factory setUserAgent(@Nullable String userAgent) {
            _userAgent = userAgent;
            return this;
        }

        @Override
        public Factory setDefaultRequestProperties(Map<String, String> defaultRequestProperties) {
            _defaultRequestProperties.clearAndSet(defaultRequestProperties);
            return this;
        }

        @Override
        public OkHttpDataSource createDataSource() {
            return new OkHttpDataSource(_callFactory, _userAgent, _defaultRequestProperties);
        }
    }

    private final Call.Factory _callFactory;
    @Nullable
    private final String _userAgent;
    private final RequestProperties _defaultRequestProperties;
    private final RequestProperties _requestProperties = new RequestProperties();

    @Nullable
    private DataSpec _dataSpec;
    @Nullable
    private Response _response;
    @Nullable
    private InputStream _responseByteStream;
    private long _bytesToRead;
    private long _bytesRead;

    private OkHttpDataSource(Call.Factory callFactory, @Nullable String userAgent, RequestProperties defaultRequestProperties) {
        super(true);
        _callFactory = callFactory;
        _userAgent = userAgent;
        _defaultRequestProperties = defaultRequestProperties;
    }

    @Nullable
    @Override
    public Uri getUri() {
        return _response == null ? null : Uri.parse(_response.request().url().toString());
    }

    @Override
    public int getResponseCode() {
        return _response == null ? -1 : _response.code();
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return _response == null ? Collections.emptyMap() : _response.headers().toMultimap();
    }

    @Override
    public void setRequestProperty(String name, String value) {
        _requestProperties.set(name, value);
    }

    @Override
    public void clearRequestProperty(String name) {
        _requestProperties.remove(name);
    }

    @Override
    public void clearAllRequestProperties() {
        _requestProperties.clear();
    }

    @Override
    public long open(DataSpec dataSpec) throws HttpDataSourceException {
        _dataSpec = dataSpec;
        _bytesRead = 0;
        transferInitializing(dataSpec);

        Request request = makeRequest(dataSpec);
        Response response;
        try {
            response = _callFactory.newCall(request).execute();
        } catch (IOException e) {
            throw HttpDataSourceException.createForIOException(e, dataSpec, HttpDataSourceException.TYPE_OPEN);
        }
        _response = response;
        ResponseBody responseBody = response.body();
        _responseByteStream = responseBody.byteStream();

        int responseCode = response.code();
        if (!response.isSuccessful()) {
            byte[] errorResponseBody;
            try {
                errorResponseBody = Util.toByteArray(_responseByteStream);
            } catch (IOException e) {
                errorResponseBody = Util.EMPTY_BYTE_ARRAY;
            }
            Map<String, List<String>> headers = response.headers().toMultimap();
            closeConnectionQuietly();
            // This stub throws on every 416, whereas ExoPlayer's OkHttpDataSource first reads the
            // document size from Content-Range and, when dataSpec.position equals it, opens as an
            // empty read that returns dataSpec.length, or 0 if the length is unset.
            IOException cause = responseCode == 416
                    ? new DataSourceException(PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE) : null;
            throw new InvalidResponseCodeException(responseCode, response.message(), cause, headers, dataSpec, errorResponseBody);
        }

        // A server that ignores the Range header answers 200 with the whole resource
        long bytesToSkip = responseCode == 200 && dataSpec.position != 0 ? dataSpec.position : 0;
        if (dataSpec.length != C.LENGTH_UNSET) {
            _bytesToRead = dataSpec.length;
        } else {
            long contentLength = responseBody.contentLength();
            _bytesToRead = contentLength != -1 ? contentLength - bytesToSkip : C.LENGTH_UNSET;
        }

        transferStarted(dataSpec);
        try {
            while (bytesToSkip > 0) {
                long skipped = _responseByteStream.skip(bytesToSkip);
                if (skipped <= 0) {
                    throw new DataSourceException(PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE);
                }
                bytesToSkip -= skipped;
            }
        } catch (IOException e) {
            throw HttpDataSourceException.createForIOException(e, dataSpec, HttpDataSourceException.TYPE_OPEN);
        }
        return _bytesToRead;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws HttpDataSourceException {
        if (readLength == 0) {
            return 0;
        }
        if (_bytesToRead != C.LENGTH_UNSET) {
            long bytesRemaining = _bytesToRead - _bytesRead;
            if (bytesRemaining == 0) {
                return C.RESULT_END_OF_INPUT;
            }
            readLength = (int) Math.min(readLength, bytesRemaining);
        }
        int read;
        try {
            read = _responseByteStream.read(buffer, offset, readLength);
        } catch (IOException e) {
            throw HttpDataSourceException.createForIOException(e, _dataSpec, HttpDataSourceException.TYPE_READ);
        }
        if (read == -1) {
            return C.RESULT_END_OF_INPUT;
        }
        _bytesRead += read;
        bytesTransferred(read);
        return read;
    }

    @Override
    public void close() {
        if (_response != null) {
            transferEnded();
            closeConnectionQuietly();
        }
    }

    private Request makeRequest(DataSpec dataSpec) throws HttpDataSourceException {
        HttpUrl url = HttpUrl.parse(dataSpec.uri.toString());
        if (url == null) {
            throw new HttpDataSourceException("Malformed URL", dataSpec,
                    PlaybackException.ERROR_CODE_FAILED_RUNTIME_CHECK, HttpDataSourceException.TYPE_OPEN);
        }
        Request.Builder builder = new Request.Builder().url(url);

        Map<String, String> headers = new HashMap<>(_defaultRequestProperties.getSnapshot());
        headers.putAll(_requestProperties.getSnapshot());
        headers.putAll(dataSpec.httpRequestHeaders);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        String rangeHeader = HttpUtil.buildRangeRequestHeader(dataSpec.position, dataSpec.length);
        if (rangeHeader != null) {
            builder.addHeader("Range", rangeHeader);
        }
        if (_userAgent != null) {
            builder.addHeader("User-Agent", _userAgent);
        }
        if (!dataSpec.isFlagSet(DataSpec.FLAG_ALLOW_GZIP)) {
            builder.addHeader("Accept-Encoding", "identity");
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

    private void closeConnectionQuietly() {
        if (_response != null) {
            _response.close();
            _response = null;
        }
        _responseByteStream = null;
    }
}
