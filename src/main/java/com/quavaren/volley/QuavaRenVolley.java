/*
 * Builds Volley request queues whose HTTP calls run through OkHttp, and holds one process-wide LRU
 * memory cache of decoded bitmaps. newOkHttpRequestQueue wraps an OkHttpClient in OkHttpStack,
 * which turns each Volley request into an OkHttp call and turns the response back into Volley's
 * HttpResponse. Volley.newRequestQueue adds a disk cache and starts the queue. getSharedImageCache
 * creates the memory cache on first use. getCacheKey rebuilds the key format that ImageLoader
 * uses, so callers can look images up in that cache directly.
 */
package com.quavaren.volley;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import androidx.collection.LruCache;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.HttpResponse;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Volley request queues that do their HTTP with OkHttp, and the image memory cache that the app's
 * image loaders share.
 */
public class QuavaRenVolley {
    /**
     * Created lazily, under the class lock, by getSharedImageCache; stays null until the first
     * call.
     */
    private static ImageLoader.ImageCache _sharedImageCache;

    /**
     * Each queue made this way gets its own new default OkHttpClient.
     */
    public static RequestQueue newOkHttpRequestQueue(Context context) {
        return newOkHttpRequestQueue(context, new OkHttpClient());
    }

    /**
     * Creates and starts a request queue with a disk cache that sends its requests with the client.
     *
     * @param context a context
     * @param client  the client for the requests
     * @return the started request queue
     */
    public static RequestQueue newOkHttpRequestQueue(Context context, OkHttpClient client) {
        // Passing the application context keeps the queue from holding on to an activity that was
        // passed in.
        return Volley.newRequestQueue(context.getApplicationContext(), new OkHttpStack(client));
    }

    /**
     * The memory cache of decoded images, an eighth of the app's memory (sized in kilobytes).
     *
     * @return the shared image cache
     */
    public static synchronized ImageLoader.ImageCache getSharedImageCache() {
        if (_sharedImageCache == null) {
            // Sized in kilobytes to match sizeOf: a 256 MB heap limit gives 262144 KB, so the
            // cache holds up to 32768 KB of bitmaps.
            _sharedImageCache = new LruImageCache((int) (Runtime.getRuntime().maxMemory() / 1024 / 8));
        }
        return _sharedImageCache;
    }

    /**
     * The key under which an {@link ImageLoader} keeps an image in its cache.
     *
     * @return the same key as ImageLoader's
     */
    public static String getCacheKey(String url, int maxWidth, int maxHeight, ImageView.ScaleType scaleType) {
        // Example: maxWidth 100, maxHeight 0, a scale type of ordinal 3 and url img.png give
        // '#W100#H0#S3img.png'.
        return "#W" + maxWidth + "#H" + maxHeight + "#S" + scaleType.ordinal() + url;
    }

    private static class LruImageCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

        LruImageCache(int maxKilobytes) {
            super(maxKilobytes);
        }

        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            // Reports each bitmap's size in kilobytes, the same unit as the maximum passed to the
            // constructor.
            return bitmap.getByteCount() / 1024;
        }

        @Override
        public Bitmap getBitmap(String url) {
            return get(url);
        }

        @Override
        public void putBitmap(String url, Bitmap bitmap) {
            put(url, bitmap);
        }
    }

    private static class OkHttpStack extends BaseHttpStack {
        private final OkHttpClient _client;

        OkHttpStack(OkHttpClient client) {
            _client = client;
        }

        @Override
        public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders)
                throws IOException, AuthFailureError {
            long timeoutMs = request.getTimeoutMs();
            // A per-request copy of the shared client applies the Volley request's timeout to
            // connecting, reading and writing. newBuilder leaves the original client unchanged.
            OkHttpClient client = _client.newBuilder()
                    .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                    .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                    .writeTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                    .build();

            okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(request.getUrl());
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                builder.header(header.getKey(), header.getValue());
            }
            // These are added after the request's own headers, and builder.header replaces an
            // earlier value of the same name, so the additional headers win on a clash.
            for (Map.Entry<String, String> header : additionalHeaders.entrySet()) {
                builder.header(header.getKey(), header.getValue());
            }
            setMethod(builder, request);

            // Runs synchronously on the calling network thread; an IOException from a failed
            // connection propagates to Volley.
            Response response = client.newCall(builder.build()).execute();

            Headers responseHeaders = response.headers();
            List<Header> headers = new ArrayList<>(responseHeaders.size());
            // Copies every response header in order and keeps repeated names as separate entries.
            for (int i = 0; i < responseHeaders.size(); i++) {
                headers.add(new Header(responseHeaders.name(i), responseHeaders.value(i)));
            }
            ResponseBody body = response.body();
            if (body == null) {
                return new HttpResponse(response.code(), headers);
            }
            // contentLength is -1 when OkHttp does not know the length; the body stream is handed
            // to Volley to read.
            return new HttpResponse(response.code(), headers, (int) body.contentLength(), body.byteStream());
        }

        @SuppressWarnings("deprecation")
        private static void setMethod(okhttp3.Request.Builder builder, Request<?> request) throws AuthFailureError {
            switch (request.getMethod()) {
                case Request.Method.DEPRECATED_GET_OR_POST:
                    byte[] postBody = request.getPostBody();
                    if (postBody != null) {
                        // The legacy method posts only when getPostBody returns bytes; otherwise
                        // the builder keeps OkHttp's default GET.
                        builder.post(RequestBody.create(postBody, MediaType.parse(request.getPostBodyContentType())));
                    }
                    break;
                case Request.Method.GET:
                    builder.get();
                    break;
                case Request.Method.DELETE:
                    builder.delete();
                    break;
                case Request.Method.POST:
                    builder.post(createBody(request));
                    break;
                case Request.Method.PUT:
                    builder.put(createBody(request));
                    break;
                case Request.Method.HEAD:
                    builder.head();
                    break;
                case Request.Method.OPTIONS:
                    // OPTIONS and TRACE carry no body, so a null body is passed.
                    builder.method("OPTIONS", null);
                    break;
                case Request.Method.TRACE:
                    builder.method("TRACE", null);
                    break;
                case Request.Method.PATCH:
                    builder.patch(createBody(request));
                    break;
                default:
                    // Any method code outside the cases above ends the request with this
                    // exception.
                    throw new IllegalStateException("Unknown method type.");
            }
        }

        private static RequestBody createBody(Request<?> request) throws AuthFailureError {
            byte[] body = request.getBody();
            // A null body becomes an empty one because OkHttp requires a body for POST, PUT and
            // PATCH.
            return RequestBody.create(body != null ? body : new byte[0], MediaType.parse(request.getBodyContentType()));
        }
    }
}
