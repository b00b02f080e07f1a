// Stand-in for the Google Mobile Ads SDK's com.google.android.gms.ads.AdRequest (not served on Maven
// Central): a request with nothing in it, since no ad server is asked.
package com.google.android.gms.ads;

public class AdRequest {
    // The error codes the app's tables index: 0 internal error, 1 invalid request, 2 network error, 3 no fill
    public static final int ERROR_CODE_NO_FILL = 3;

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
