// Stand-in for the Triton Digital SDK's com.tritondigital.ads.BannerView (not served on Maven Central): an
// empty banner. Loading a cue point answers on the main thread through BannerListener.onBannerError with
// ERROR_NO_INVENTORY; it never shows ad content nor uses the network.
package com.tritondigital.ads;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class BannerView extends FrameLayout {
    static final int ERROR_NO_INVENTORY = 1;

    public interface BannerListener {
        void onBannerLoaded(BannerView bannerView);

        void onBannerCleared(BannerView bannerView);

        void onBannerError(BannerView bannerView, int errorCode);
    }

    private final Handler _handler = new Handler(Looper.getMainLooper());
    private BannerListener _listener;

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static String debugErrorToStr(int errorCode) {
        return errorCode == ERROR_NO_INVENTORY ? "No inventory" : "Unknown error " + errorCode;
    }

    public void setListener(BannerListener listener) {
        _listener = listener;
    }

    public void setBannerSize(int width, int height, int fallbackWidth, int fallbackHeight) {
    }

    public void loadCuePoint(Bundle cuePoint) {
        _handler.post(() -> {
            if (_listener != null) {
                _listener.onBannerError(this, ERROR_NO_INVENTORY);
            }
        });
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void release() {
        _handler.removeCallbacksAndMessages(null);
        _listener = null;
    }
}
