// Stand-in for the Triton Digital SDK's com.tritondigital.ads.Interstitial (not served on Maven Central):
// showAd answers on the main thread through InterstitialListener.onInterstitialError with
// the "no inventory" error, so no interstitial is ever shown and no network is used.
package com.tritondigital.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class Interstitial {
    public interface InterstitialListener {
        void onInterstitialClosed(Interstitial interstitial);

        void onInterstitialError(Interstitial interstitial, int errorCode);

        void onInterstitialFinished(Interstitial interstitial);

        void onInterstitialStarted(Interstitial interstitial);
    }

    private final Handler _handler = new Handler(Looper.getMainLooper());
    private InterstitialListener _listener;

    public Interstitial(Context context) {
    }

    public static String debugErrorToStr(int errorCode) {
        return BannerView.debugErrorToStr(errorCode);
    }

    public void setListener(InterstitialListener listener) {
        _listener = listener;
    }

    public void showAd(AdRequestBuilder request) {
        _handler.post(() -> {
            if (_listener != null) {
                _listener.onInterstitialError(this, BannerView.ERROR_NO_INVENTORY);
            }
        });
    }

    public void release() {
        _handler.removeCallbacksAndMessages(null);
        _listener = null;
    }
}
