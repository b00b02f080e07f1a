// Stand-in for the IMA SDK's com.google.ads.interactivemedia.v3.api.AdEvent (not served on Maven Central):
// an ads manager's event and the types that the app reads; the stand-in never sends one.
package com.google.ads.interactivemedia.v3.api;

public interface AdEvent {
    enum AdEventType {
        LOADED, COMPLETED, SKIPPED, ALL_ADS_COMPLETED
    }

    interface AdEventListener {
        void onAdEvent(AdEvent event);
    }

    AdEventType getType();
}
