// Stand-in for the Google Mobile Ads SDK's com.google.android.gms.ads.admanager.AdManagerAdView (not served
// on Maven Central): an empty banner view. Each load answers on the main thread through the AdListener's
// onAdFailedToLoad with a "no fill" LoadAdError; it never shows ad content nor uses the network.
package com.google.android.gms.ads.admanager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;

public class AdManagerAdView extends FrameLayout {
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private AdListener _adListener;

    public AdManagerAdView(Context context) {
        super(context);
    }

    // No ad server is asked, so the ad unit and sizes are not kept
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdSizes(AdSize... adSizes) {
    }

    public void setAdListener(AdListener adListener) {
        _adListener = adListener;
    }

    public void loadAd(AdManagerAdRequest request) {
        _handler.post(() -> {
            if (_adListener != null) {
                _adListener.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill: ads are not served in this build"));
            }
        });
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
        _handler.removeCallbacksAndMessages(null);
        _adListener = null;
    }
}
