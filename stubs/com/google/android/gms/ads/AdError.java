// Stand-in for the Google Mobile Ads SDK's com.google.android.gms.ads.AdError (play-services-ads is not
// served on Maven Central): an error code and its message.
package com.google.android.gms.ads;

public class AdError {
    private final int _code;
    private final String _message;

    public AdError(int code, String message) {
        _code = code;
        _message = message;
    }

    public int getCode() {
        return _code;
    }

    public String getMessage() {
        return _message;
    }
}
