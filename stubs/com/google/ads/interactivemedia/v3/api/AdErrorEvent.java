// Stand-in for the IMA SDK's com.google.ads.interactivemedia.v3.api.AdErrorEvent (not served on Maven Central):
// the error that an ads loader or ads manager reports to its AdErrorListeners.
package com.google.ads.interactivemedia.v3.api;

public class AdErrorEvent {
    public interface AdErrorListener {
        void onAdError(AdErrorEvent event);
    }

    private final AdError _error;

    AdErrorEvent(AdError error) {
        _error = error;
    }

    public AdError getError() {
        return _error;
    }
}
