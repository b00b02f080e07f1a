package com.quavaren.wallaby.api;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.quavaren.registration.RegistrationClient;
import com.quavaren.registration.RegistrationFeatureProvider;
import com.quavaren.wallaby.feature.Registration;

/**
 * An Api that provides the registration (login) for the Registration feature.
 */
public interface RegistrationApi {

    /**
     * Create the registration client of this Api.
     *
     * @param context The activity the client works in
     * @param provider The provider the client reports to
     * @param registration The Registration feature
     * @return The registration client
     */
    @NonNull
    RegistrationClient getClient(@NonNull FragmentActivity context, @NonNull RegistrationFeatureProvider provider, Registration registration);
}
