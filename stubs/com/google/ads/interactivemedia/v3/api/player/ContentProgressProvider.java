// Stand-in for the IMA SDK's com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider (not served on
// Maven Central): how the app reports its content player's progress; the stand-in plays nothing and never asks.
package com.google.ads.interactivemedia.v3.api.player;

public interface ContentProgressProvider {
    VideoProgressUpdate getContentProgress();
}
