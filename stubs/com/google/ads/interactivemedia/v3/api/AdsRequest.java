// Stand-in for the IMA SDK's com.google.ads.interactivemedia.v3.api.AdsRequest (not served on Maven Central):
// keeps the VAST tag URL and the display container that the app sets; nothing plays content, so the content
// player's progress provider is not kept.
package com.google.ads.interactivemedia.v3.api;

import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;

public class AdsRequest {
    private String _adTagUrl;
    private AdDisplayContainer _adDisplayContainer;

    public void setAdTagUrl(String adTagUrl) {
        _adTagUrl = adTagUrl;
    }

    public String getAdTagUrl() {
        return _adTagUrl;
    }

    public void setAdDisplayContainer(AdDisplayContainer adDisplayContainer) {
        _adDisplayContainer = adDisplayContainer;
    }

    public AdDisplayContainer getAdDisplayContainer() {
        return _adDisplayContainer;
    }

    /**
     * Dropped here; the IMA SDK polls it to schedule ads.
     */
    public void setContentProgressProvider(ContentProgressProvider contentProgressProvider) {
    }
}
