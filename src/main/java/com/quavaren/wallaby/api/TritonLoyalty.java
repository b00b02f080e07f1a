/*
 * Reads the Triton loyalty partner, site and secret settings and builds a TritonClient from them,
 * along with the caller's activity, provider and registration feature, whenever a registration
 * client is requested.
 */
package com.quavaren.wallaby.api;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonObject;
import com.quavaren.registration.RegistrationClient;
import com.quavaren.registration.RegistrationFeatureProvider;
import com.quavaren.registration.TritonClient;
import com.quavaren.wallaby.feature.Registration;

public class TritonLoyalty extends Api implements RegistrationApi {
    /**
     * Initialized after super(...) stores the settings; missing keys leave these null.
     */
    private final String _partnerName = getSettingString("partner_name");
    private final String _secret = getSettingString("secret");
    private final String _siteId = getSettingString("site_id");
    /**
     * Launch display is on unless show_on_launch is explicitly false.
     */
    private final boolean _showOnLaunch = getSettingsBoolean("show_on_launch", true);

    public TritonLoyalty(@NonNull JsonObject settings) {
        super(ApiType.TRITON_LOYALTY, settings);
    }

    @NonNull
    @Override
    public RegistrationClient getClient(@NonNull FragmentActivity context, @NonNull RegistrationFeatureProvider provider, Registration registration) {
        // The constructor takes the site id before the secret, the reverse of the field order
        // above.
        return new TritonClient(context, provider, registration, _partnerName, _siteId, _secret, _showOnLaunch);
    }
}
