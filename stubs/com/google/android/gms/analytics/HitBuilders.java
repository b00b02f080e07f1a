// Stand-in for Google Analytics' com.google.android.gms.analytics.HitBuilders (play-services-analytics-impl is
// not served on Maven Central): builds the parameter map of an event hit.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class EventBuilder {
        private final Map<String, String> _params = new HashMap<>();

        public EventBuilder() {
            _params.put("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            _params.put("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            _params.put("&ea", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            _params.put("&el", label);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(_params);
        }
    }
}
