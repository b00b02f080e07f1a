/*
 * Fetches the Google Play services advertising ID info as this loader's result, turning any I/O
 * failure or unavailable or repairable Play services install into a logged warning and a null
 * result.
 */
package com.quavaren.loader;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class AdvertisingIdLoader extends CompleteAsyncTaskLoader<AdvertisingIdClient.Info> {

    public AdvertisingIdLoader(Context context) {
        super(context);
    }

    @Override
    public AdvertisingIdClient.Info loadInBackground() {
        AdvertisingIdClient.Info info;
        try {
            info = AdvertisingIdClient.getAdvertisingIdInfo(getContext());
        } catch (IOException|GooglePlayServicesNotAvailableException|GooglePlayServicesRepairableException e) {
            Log.w(AdvertisingIdLoader.class.getSimpleName(), "Unable to get Google Advertising ID Info: " + e.getMessage());
            // Every caught failure ends here with null, so code that uses the result must check
            // for null before reading the ID.
            info = null;
        }
        return info;
    }

}
