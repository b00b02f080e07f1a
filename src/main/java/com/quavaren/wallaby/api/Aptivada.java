/*
 * Reads the Aptivada registration settings from the JSON handed to the Api base class and passes
 * them to a new AptivadaClient whenever a registration client is requested.
 */
package com.quavaren.wallaby.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonObject;
import com.quavaren.registration.AptivadaClient;
import com.quavaren.registration.RegistrationClient;
import com.quavaren.registration.RegistrationFeatureProvider;
import com.quavaren.wallaby.feature.Registration;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Aptivada extends Api implements RegistrationApi {
    /**
     * Field initializers run after the super constructor, so the settings they read are already
     * stored.
     */
    private final String apiKey = getSettingString("api_key");
    private final String accountId = getSettingString("account_id");
    private final String regAttributeKey = getSettingString("reg_attr_key");
    private final String regAttributeValue = getSettingString("reg_attr_value");
    private final boolean showOnLaunch = getSettingsBoolean("show_on_launch", true);

    @Nullable
    private final List<String> domains;

    public Aptivada(@NonNull JsonObject settings) {
        super(ApiType.APTIVADA, settings);
        String domainValue = getSettingString("domains");
        if (domainValue != null && !domainValue.isEmpty()) {
            // Splits on a comma plus any following whitespace, so "A.com, b.org" becomes "A.com"
            // and "b.org", then "a.com" after lowercasing.
            String[] arr = domainValue.split(",\\s*");
            domains = new ArrayList<>(arr.length);
            for (String s : arr) {
                // Locale.US keeps lowercasing independent of the device language.
                domains.add(s.trim().toLowerCase(Locale.US));
            }
        } else {
            // A missing or empty setting gives null, not an empty list.
            domains = null;
        }
    }

    @Override
    @NonNull
    public RegistrationClient getClient(@NonNull FragmentActivity context, @NonNull RegistrationFeatureProvider provider, Registration registration) {
        // Each call builds a new client.
        return new AptivadaClient(context, provider, registration, apiKey, accountId, regAttributeKey, regAttributeValue, domains, showOnLaunch);
    }
}
