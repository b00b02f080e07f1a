// Stand-in for the voice-ad (Adman) SDK's com.pelrorio.adman.Region (not served by any registry): the ad
// server region. The app's default is GLOBAL; other names in the config fail Region.valueOf, which
// PelrorioUtil catches (no Adman, so no voice ad).
package com.pelrorio.adman;

public enum Region {
    GLOBAL
}
