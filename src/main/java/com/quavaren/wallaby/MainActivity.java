/*
 * Adds push-provider hooks to the shared main activity. On start it lets Play Services resolve any
 * error, but only under the URBAN_AIRSHIP provider with the Play Store present. On a new config it
 * applies saved tags through that provider's API.
 */
package com.quavaren.wallaby;

import com.quavaren.wallaby.api.Api;
import com.quavaren.wallaby.api.ApiType;
import com.quavaren.wallaby.api.UrbanAirship;
import com.urbanairship.google.PlayServicesUtils;

public class MainActivity extends MainCommonActivity {
    
    @Override
    protected void onStart() {
        super.onStart();
        // The instanceof test runs first, so the cast never fails when the application lacks the
        // push interface.
        if (getApplication() instanceof PushManagerInterface &&
                ((PushManagerInterface) getApplication()).getPushMessagingProvider() == PushProvider.URBAN_AIRSHIP &&
                PlayServicesUtils.isGooglePlayStoreAvailable(this)) {
            PlayServicesUtils.handleAnyPlayServicesError(this);
        }
    }

    @Override
    protected void onNewAppConfig() {
        Api api = _appConfig.getApiOfType(ApiType.URBAN_AIRSHIP);
        if (api != null) {
            ((UrbanAirship)api).applyTags(_sharedPreferences);
        }
    }
}
