/*
 * Reads the Gigya registration settings from the configuration and passes them, with the caller's
 * activity, provider and registration feature, into a new GigyaClient whenever a registration
 * client is requested.
 */
package com.quavaren.wallaby.api;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonObject;
import com.quavaren.registration.GigyaClient;
import com.quavaren.registration.RegistrationClient;
import com.quavaren.registration.RegistrationFeatureProvider;
import com.quavaren.wallaby.feature.Registration;

public class Gigya extends Api implements RegistrationApi {
    /**
     * These initializers run after super(...) has stored the settings, so the getters can read
     * them; missing keys leave the fields null.
     */
    private final String _key = getSettingString("api_key");
    private final String _secret = getSettingString("api_secret");
    private final String _dataCenter;
    private final String _redirect;
    private final boolean _showOnLaunch;

    public Gigya(@NonNull JsonObject settings) {
        super(ApiType.GIGYA, settings);
        String value = getSettingString("data_center");
        // A missing or empty data_center falls back to "us1".
        _dataCenter = TextUtils.isEmpty(value) ? "us1" : value;
        _redirect = getSettingString("redirect");
        // Launch display is on unless show_on_launch is explicitly false.
        _showOnLaunch = getSettingsBoolean("show_on_launch", true);
    }

    @NonNull
    @Override
    public RegistrationClient getClient(@NonNull FragmentActivity context, @NonNull RegistrationFeatureProvider provider, Registration registration) {
        return new GigyaClient(context, provider, registration, _key, _secret, _dataCenter, _redirect, _showOnLaunch);
    }
}
