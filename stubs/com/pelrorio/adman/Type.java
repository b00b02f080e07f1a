// Stand-in for the voice-ad (Adman) SDK's com.pelrorio.adman.Type (not served by any registry): the ad type.
// The app's default is VOICE; other names in the config fail Type.valueOf, which PelrorioUtil catches.
package com.pelrorio.adman;

public enum Type {
    VOICE
}
