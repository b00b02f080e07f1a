// Stand-in for the Google Mobile Ads SDK's com.google.android.gms.ads.admanager.AdManagerAdView (not served
// on Maven Central): an empty banner view. Each load answers on the main thread through the AdListener's
// onAdFailedToLoad with a "no fill" LoadAdError; it never shows ad content nor uses the network. It keeps the ad
// unit and sizes it was given (getAdUnitId, getAdSizes, as the SDK does).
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
    private String _adUnitId;
    private AdSize[] _adSizes;

    public AdManagerAdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        _adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return _adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        _adSizes = new AdSize[] {adSize};
    }

    public void setAdSizes(AdSize... adSizes) {
        _adSizes = adSizes;
    }

    public AdSize[] getAdSizes() {
        return _adSizes;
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
