// Stand-in for the IMA SDK's com.google.ads.interactivemedia.v3.api.AdError (not served on Maven Central):
// the message of an ad's error.
package com.google.ads.interactivemedia.v3.api;

public class AdError {
    private final String _message;

    AdError(String message) {
        _message = message;
    }

    public String getMessage() {
        return _message;
    }
}
