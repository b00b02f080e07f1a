// Stand-in for the Google Mobile Ads SDK's com.google.android.gms.ads.FullScreenContentCallback (not served
// on Maven Central): the callbacks of a full-screen ad being shown, each empty unless overridden.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdShowedFullScreenContent() {
    }

    public void onAdDismissedFullScreenContent() {
    }
}
