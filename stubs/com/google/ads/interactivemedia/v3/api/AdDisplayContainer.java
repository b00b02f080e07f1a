// Stand-in for the IMA SDK's com.google.ads.interactivemedia.v3.api.AdDisplayContainer (not served on Maven
// Central): keeps the view group that the app gives for the ad's UI; nothing is drawn in it.
package com.google.ads.interactivemedia.v3.api;

import android.view.ViewGroup;

public class AdDisplayContainer {
    private ViewGroup _adContainer;

    public void setAdContainer(ViewGroup adContainer) {
        _adContainer = adContainer;
    }

    public ViewGroup getAdContainer() {
        return _adContainer;
    }
}
