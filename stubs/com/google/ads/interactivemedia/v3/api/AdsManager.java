// Stand-in for the IMA SDK's com.google.ads.interactivemedia.v3.api.AdsManager (not served on Maven Central):
// the members that the app calls; the stand-in's ads loader never loads one.
package com.google.ads.interactivemedia.v3.api;

public interface AdsManager {
    void addAdErrorListener(AdErrorEvent.AdErrorListener listener);

    void addAdEventListener(AdEvent.AdEventListener listener);

    void init();

    void start();

    void pause();

    void resume();

    void destroy();
}
