package com.quavaren.registration;

import com.android.volley.RequestQueue;

public interface RegistrationFeatureProvider {

    /**
     * Display a website.
     */
    void showWebsite(String url, int backgroundColor, int textColor);

    /**
     * Get the application Volley request queue.
     */
    RequestQueue getRequestQueue();

    /**
     * Notify the provider that a login started.
     */
    void loginStarted();

    /**
     * Notify the provider that a login ended.
     *
     * @param success Whether it was successful.
     */
    void loginFinished(boolean success);

    /**
     * Notify the provider that a registration session was started. The effective user level
     * can be retrieved using {@link RegistrationClient#isLoggedIn()}.
     */
    void onSessionStarted(boolean firstRun);

    /**
     * Notify the provider that an error occurred.
     *
     * @param error The error message
     */
    void onSessionError(String error);

    /**
     * Called when a logged in / logged out event occurs.
     */
    void onUserLevelChanged();
}
