// Stand-in for the Triton Digital SDK's com.tritondigital.ads.AdRequestBuilder (not served on Maven Central):
// the builder of an on-demand ad request. No ad server is asked, so its settings are not kept.
package com.tritondigital.ads;

import android.content.Context;

public class AdRequestBuilder {
    public AdRequestBuilder(Context context) {
    }

    public AdRequestBuilder setHost(String host) {
        return this;
    }

    public AdRequestBuilder addQueryParameter(String name, String value) {
        return this;
    }

    public void enableLocationTracking(boolean enable) {
    }
}
