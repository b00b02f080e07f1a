// Stand-in for Google Analytics' com.google.android.gms.analytics.GoogleAnalytics (play-services-analytics-impl
// is not served on Maven Central): one instance per process, making trackers that record their hits locally;
// the app opt-out stops the recording.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics __instance;

    private boolean _appOptOut;

    private GoogleAnalytics() {}

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (__instance == null) {
            __instance = new GoogleAnalytics();
        }
        return __instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }

    public void setAppOptOut(boolean optOut) {
        _appOptOut = optOut;
    }

    boolean getAppOptOut() {
        return _appOptOut;
    }
}
