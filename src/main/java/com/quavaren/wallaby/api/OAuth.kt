/*
 * Reads the OAuth configuration from the settings JSON once, when the object is built, and passes
 * it unchanged to a new OAuthClient on each getClient call. The auth endpoint, token endpoint,
 * redirect URI, scope and client ID are required: a null setting throws IllegalArgumentException,
 * so a bad configuration fails at construction rather than at login. The end-session endpoint and
 * post-logout URI treat an empty string the same as null.
 */
package com.quavaren.wallaby.api

import androidx.fragment.app.FragmentActivity
import com.google.gson.JsonObject
import com.quavaren.registration.OAuthClient
import com.quavaren.registration.RegistrationFeatureProvider
import com.quavaren.wallaby.feature.Registration

internal class OAuth(settings: JsonObject) : Api(ApiType.OAUTH, settings), RegistrationApi {

    private val showOnLaunch = getSettingsBoolean("show_on_launch", true)
    private val baseUrl = getSettingString("base_url") ?: "https://content-host.example/"
    private val authEndpoint = getSettingString("auth_endpoint") ?: throw IllegalArgumentException("missing auth endpoint")
    private val tokenEndpoint = getSettingString("token_endpoint") ?: throw IllegalArgumentException("missing token endpoint")
    private val endSessionEndpoint = getSettingString("end_session_endpoint").nullIfEmpty()
    private val redirectUri = getSettingString("redirect_uri") ?: throw IllegalArgumentException("missing redirect uri")
    private val postLogoutUri = getSettingString("post_logout_uri").nullIfEmpty()
    private val scope = getSettingString("scope") ?: throw IllegalArgumentException("missing auth scope")
    private val clientId = getSettingString("client_id") ?: throw IllegalArgumentException("missing client id")
    private val clientSecret = getSettingString("client_secret")
    /**
     * The default depends on the secret: with a secret such as "abc" it is true, and with a null
     * or empty secret it is false, unless "use_client_auth" sets it explicitly.
     */
    private val isClientAuthUsed = getSettingsBoolean("use_client_auth", !clientSecret.isNullOrEmpty())
    private val isPkceUsed = getSettingsBoolean("use_pkce", false)
    private val loggedInMessage = getSettingString("logged_in_message")

    override fun getClient(
        activity: FragmentActivity,
        featureProvider: RegistrationFeatureProvider,
        feature: Registration
    ): OAuthClient {
        // The arguments are positional, so their order must match the OAuthClient constructor's
        // parameter order.
        return OAuthClient(
            activity,
            featureProvider,
            feature,
            showOnLaunch,
            baseUrl,
            authEndpoint,
            tokenEndpoint,
            endSessionEndpoint,
            redirectUri,
            postLogoutUri,
            scope,
            clientId,
            clientSecret,
            isClientAuthUsed,
            isPkceUsed,
            loggedInMessage
        )
    }

    private companion object {
        // Just used to simplify null handling for some properties
        private fun String?.nullIfEmpty(): String? {
            // For null or "" this returns null, and any other string is returned as it is.
            return if (isNullOrEmpty()) {
                null
            } else {
                this
            }
        }
    }
}
