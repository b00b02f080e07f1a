// Stand-in for the Google Mobile Ads SDK's com.google.android.gms.ads.LoadAdError (not served on Maven
// Central): the error an ad load reports (the stand-in loads report AdRequest.ERROR_CODE_NO_FILL).
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
