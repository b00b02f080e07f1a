// Stand-in for the voice-ad (Adman) SDK's com.pelrorio.adman.voice.AdmanVoice (not served by any registry):
// the module that listens for the user's spoken answer to a voice ad; with no ads it never listens.
package com.pelrorio.adman.voice;

import android.content.Context;

import com.pelrorio.adman.module.IAdmanModule;

public class AdmanVoice implements IAdmanModule {
    public AdmanVoice(Context context) {
    }
}
