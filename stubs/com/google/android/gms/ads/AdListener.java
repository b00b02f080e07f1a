// Stand-in for the Google Mobile Ads SDK's com.google.android.gms.ads.AdListener (not served on Maven
// Central): the banner callbacks, each empty unless overridden.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClicked() {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }

    public void onAdLoaded() {
    }
}
