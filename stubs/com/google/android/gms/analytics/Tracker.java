// Stand-in for Google Analytics' com.google.android.gms.analytics.Tracker (play-services-analytics-impl is not
// served on Maven Central): logs each hit it is sent (no network), unless the app opted out.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private final GoogleAnalytics _analytics;
    private final String _trackingId;

    Tracker(GoogleAnalytics analytics, String trackingId) {
        _analytics = analytics;
        _trackingId = trackingId;
    }

    public void send(Map<String, String> params) {
        if (_analytics.getAppOptOut()) {
            return;
        }
        Map<String, String> hit = new HashMap<>(params);
        hit.put("&tid", _trackingId);
        // Only logged; the real tracker dispatches it.
        Log.d("Tracker", "hit " + hit);
    }
}
