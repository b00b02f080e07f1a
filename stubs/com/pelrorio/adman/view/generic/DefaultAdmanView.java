// Stand-in for the voice-ad (Adman) SDK's com.pelrorio.adman.view.generic.DefaultAdmanView (not served by any
// registry): the module that shows a voice ad's banner over the Activity; with no ads it shows nothing.
package com.pelrorio.adman.view.generic;

import android.app.Activity;

import com.pelrorio.adman.module.IAdmanModule;

public class DefaultAdmanView implements IAdmanModule {
    public DefaultAdmanView(Activity activity) {
    }

    public void close() {
    }
}
