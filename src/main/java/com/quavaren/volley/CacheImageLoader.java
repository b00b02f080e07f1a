package com.quavaren.volley;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;

/**
 * An ImageLoader that loads with {@link CacheImageRequest}s, so that an image cached on disk is
 * still shown when it cannot be downloaded again.
 */
public class CacheImageLoader extends ImageLoader {

    public CacheImageLoader(RequestQueue queue, ImageCache imageCache) {
        super(queue, imageCache);
    }

    @Override
    protected Request<Bitmap> makeImageRequest(String requestUrl, int maxWidth, int maxHeight,
                                               ImageView.ScaleType scaleType, final String cacheKey) {
        return new CacheImageRequest(requestUrl, response -> onGetImageSuccess(cacheKey, response),
                maxWidth, maxHeight, scaleType, Bitmap.Config.RGB_565, error -> {
                    if (error instanceof CacheImageVolleyError) {
                        onGetImageSuccess(cacheKey, (Bitmap) ((CacheImageVolleyError) error).response);
                    } else {
                        onGetImageError(cacheKey, error);
                    }
                });
    }
}
