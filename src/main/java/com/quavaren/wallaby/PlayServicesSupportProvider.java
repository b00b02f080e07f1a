/*
 * Lets a fragment ask its host to start the resolution of a Play services ResolvableApiException
 * under a request code.
 */
package com.quavaren.wallaby;

import android.content.IntentSender;

import androidx.fragment.app.Fragment;

import com.google.android.gms.common.api.ResolvableApiException;

public interface PlayServicesSupportProvider {
    void startResolutionForResult(Fragment fragment, ResolvableApiException exception, int requestCode)
            throws IntentSender.SendIntentException;
}
