// Stand-in for the IMA SDK's com.google.ads.interactivemedia.v3.api.AdsLoader (not served on Maven Central):
// requestAds answers on the main thread through the registered AdErrorListeners: an invalid-arguments error
// for a request whose display container has no ad UI container, else a "no fill" error naming the request's
// tag URL; so no ads manager is ever loaded, no ad plays and no network is used.
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class AdsLoader {
    public interface AdsLoadedListener {
        void onAdsManagerLoaded(AdsManagerLoadedEvent event);
    }

    private final List<AdErrorEvent.AdErrorListener> _errorListeners = new ArrayList<>();

    AdsLoader() {
    }

    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        _errorListeners.add(listener);
    }

    public void addAdsLoadedListener(AdsLoadedListener listener) {
        // no ads manager is ever loaded
    }

    public void requestAds(AdsRequest request) {
        AdDisplayContainer container = request.getAdDisplayContainer();
        AdError error = container == null || container.getAdContainer() == null
                ? new AdError("Invalid arguments: the request has no ad UI container")
                : new AdError("No fill for " + request.getAdTagUrl());
        new Handler(Looper.getMainLooper()).post(() -> {
            for (AdErrorEvent.AdErrorListener listener : _errorListeners) {
                listener.onAdError(new AdErrorEvent(error));
            }
        });
    }
}
