/*
 * Contract for receiving advertising ID info and returning an ID string, with a boolean flag
 * passed to the getter.
 */
package com.quavaren.wallaby;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public interface AdvertisingIdInterface {
    void setAdvertisingIdInfo(AdvertisingIdClient.Info advertisingIdInfo);
    String getAdvertisingId(boolean isEdtaEnabled);
}
