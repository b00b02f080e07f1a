/*
 * Runs an OAuth authorization-code login for the registration feature. It opens the provider's
 * authorization page in a Custom Tab, receives the redirect through handleIntent, exchanges the
 * code over Retrofit, and keeps only the refresh token in encrypted preferences. The state value,
 * and the code verifier when PKCE is on, are saved before the browser opens so they can be checked
 * when the redirect arrives. At construction, a stored refresh token marks the user logged in and
 * starts a background refresh. If that refresh fails, a dialog resets login state and may show the
 * welcome fragment again. Login and loading state are exposed as StateFlows for the UI.
 */
package com.quavaren.registration

import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.util.Base64
import android.util.Log
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.edit
import androidx.core.net.toUri
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.security.crypto.EncryptedSharedPreferences
import com.quavaren.wallaby.R
import com.quavaren.wallaby.WallabyCommonApplication
import com.quavaren.wallaby.feature.Registration
import com.talvetix.view.AlertDialogFragment
import java.io.IOException
import java.security.MessageDigest
import java.security.SecureRandom
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * clientSecret is read only when isClientAuthUsed is true. A null endSessionEndpoint means logout
 * never opens a provider page.
 */
class OAuthClient(
    activity: FragmentActivity,
    provider: RegistrationFeatureProvider,
    feature: Registration,
    private val shouldShowOnLaunch: Boolean,
    baseUrl: String,
    private val authEndpoint: String,
    private val tokenEndpoint: String,
    private val endSessionEndpoint: String?,
    private val redirectUri: String,
    private val postLogoutUri: String?,
    private val scope: String,
    private val clientId: String,
    private val clientSecret: String?,
    private val isClientAuthUsed: Boolean,
    private val isPkceUsed: Boolean,
    val loggedInMessage: String?
) : RegistrationClient(activity, provider, feature) {
    /**
     * Holds the state value, the PKCE verifier and the refresh token under the short keys in the
     * companion. The same name serves as both the file name and the master key alias.
     */
    private val sharedPreferences: SharedPreferences = EncryptedSharedPreferences.create(
        PREFERENCES_NAME,
        PREFERENCES_NAME,
        activity.applicationContext,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )
    /**
     * Only the first startSession call may ask the provider to show login automatically.
     */
    private var didStartSession = false
    /**
     * Cached welcome fragment. After activity recreation it is null until findWelcomeFragment
     * finds the restored fragment by its tag.
     */
    private var loginFragment: OAuthLoyaltyFragment? = null
    /**
     * Stays null until startSession runs. handleRefreshFailure needs it to add the welcome
     * fragment again.
     */
    private var loginFragmentContainerId: Int? = null
    /**
     * Uses the application's shared OkHttpClient when the application is a
     * WallabyCommonApplication, and a default client otherwise.
     */
    private val retrofit: Retrofit = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client((activity.application as? WallabyCommonApplication)?.okHttpClient ?: OkHttpClient.Builder().build())
        .addConverterFactory(GsonConverterFactory.create()).build()
    private val service: OAuthService = retrofit.create(OAuthService::class.java)
    /**
     * Parses error bodies into the TokenResponse shape only so they can be logged. It is built on
     * the first failed response.
     */
    private val serviceConverter: Converter<ResponseBody, OAuthService.TokenResponse>
        by lazy { retrofit.responseBodyConverter(OAuthService.TokenResponse::class.java, arrayOf()) }

    /**
     * Turns true as soon as a refresh token is found at init, before the server has accepted it.
     * The refresh result can turn it back to false.
     */
    private val _isUserLoggedIn = MutableStateFlow(false)
    val isUserLoggedIn = _isUserLoggedIn.asStateFlow()

    /**
     * True only while tryRefreshToken or tryGetToken waits for the token endpoint.
     */
    private val _isLoading = MutableStateFlow(false)
    val isLoading = _isLoading.asStateFlow()

    /**
     * Verifier sent with the code exchange when PKCE is on. It is restored from preferences at
     * init so a redirect can still be exchanged after the process is recreated.
     */
    private var lastCodeVerifier: String? = null

    override fun isLoggedIn(): Boolean = _isUserLoggedIn.value

    init {
        Log.d(TAG, "OAuthClient initialized")
        lastCodeVerifier = sharedPreferences.getString(CODE_VERIFIER_KEY, null)
        // A stored refresh token means the user counts as logged in right away. The refresh runs
        // on the activity's lifecycle scope and can reverse that.
        sharedPreferences.getString(REFRESH_TOKEN_KEY, null)?.also { refreshToken ->
            _isUserLoggedIn.value = true
            activity.lifecycleScope.launch { tryRefreshToken(refreshToken) }
        }
        // Picks up a welcome fragment that the FragmentManager restored after recreation.
        findWelcomeFragment()
    }

    /**
     * Returns true, consuming the back press, only when a welcome fragment exists and is being
     * closed. In that case hideWelcome also reports loginFinished.
     */
    override fun onBackPressed(): Boolean {
        // if the login fragment isn't loaded yet, this might be first launch,
        // so check for it
        if (loginFragment == null) {
            findWelcomeFragment()
        }

        return if (loginFragment != null) {
            hideWelcome()
            true
        } else {
            false
        }
    }

    /**
     * The container id is stored on every call, even a repeated one, so later re-shows of login
     * use the latest container.
     */
    override fun startSession(containerId: Int) {
        Log.d(TAG, "startSession ${if (didStartSession) "already started" else "first time"}")
        loginFragmentContainerId = containerId
        if (!didStartSession) {
            didStartSession = true
            // don't automatically show login as result of background token refresh
            provider.onSessionStarted(shouldShowOnLaunch && !isUserLoggedIn.value)
        } else {
            // Any call after the first never shows login automatically.
            provider.onSessionStarted(false)
        }
    }

    override fun showWelcome(containerId: Int) {
        Log.d(TAG, "showWelcome")
        showWelcomeInternal(containerId)
    }

    override fun getLoyaltyFragment() = OAuthLoyaltyFragment()

    /**
     * Only drops the reference. The fragment stays in the FragmentManager, where
     * findWelcomeFragment can find it again by tag.
     */
    override fun endSession() {
        Log.d(TAG, "endSession")
        loginFragment = null
    }

    /**
     * Matches the redirect by prefix. For example, "…/cb?code=abc&state=xyz" with a stored state
     * of "xyz" starts the exchange. A state mismatch, or no stored state, shows a token error and
     * skips the exchange. error=access_denied shows the permission dialog. Any other redirect
     * shows a token error, unless the logout URI equals the redirect URI.
     */
    override fun handleIntent(intent: Intent): Boolean {
        val intentUri = intent.data
        if (intentUri != null) {
            if (intentUri.toString().startsWith(redirectUri)) {
                // intentUri is redirect URI for the login intent, which may or may not have a code (access_denied)
                Log.d(TAG, "Auth result redirect: ${intentUri.forLogging()}")
                val authCode = intentUri.getQueryParameter("code")
                if (authCode != null) {
                    val expectedState = sharedPreferences.getString(STATE_KEY, null)
                    // A code is accepted only when a state was saved by buildAuthorizationUri and
                    // it equals the returned one exactly.
                    if (expectedState == null || intentUri.getQueryParameter("state") != expectedState) {
                        showTokenError()
                        return true
                    }
                    activity.lifecycleScope.launch { tryGetToken(authCode) }
                    return true
                } else if ("access_denied" == intentUri.getQueryParameter("error")) {
                    showAccessDenied()
                    return true
                } else if (postLogoutUri == redirectUri) {
                    // redirectUri may be the same URI as logout.
                    if (intentUri.getQueryParameter("error") != null) {
                        showTokenError()
                        return true
                    }
                    // no return, fall through to postLogoutUri check
                } else {
                    showTokenError()
                    return true
                }
            }

            // Returns true for a logout redirect. Otherwise the intent is left to other handlers.
            if (postLogoutUri?.let { intentUri.toString().startsWith(it) } == true) {
                // intentUri is logout redirect URI
                Log.d(TAG, "Logout redirect: ${intentUri.forLogging()}")
                activity.lifecycleScope.launch {
                    // finishLogOut runs in a coroutine 10 ms later, not inline in handleIntent.
                    delay(10)
                    finishLogOut()
                }
                return true
            }
        }
        return false
    }

    /**
     * Each call makes a new state and verifier that overwrite the saved ones. Only a redirect from
     * the most recent tab then passes the state check and has the matching verifier.
     */
    fun startLogIn() {
        Log.d(TAG, "start log in")
        CustomTabsIntent.Builder()
            .setDefaultColorSchemeParams(
                CustomTabColorSchemeParams.Builder()
                    .setToolbarColor(feature.colors.background)
                    .build())
            .setUrlBarHidingEnabled(true)
            .setShowTitle(true)
            .setShareState(CustomTabsIntent.SHARE_STATE_OFF)
            .build()
            .launchUrl(activity, buildAuthorizationUri())
    }

    /**
     * Without a post-logout URI no redirect will come back, so local state is cleared at once. The
     * end-session page then opens only if an endpoint is configured.
     */
    fun startLogOut() {
        Log.d(TAG, "start log out")
        if (postLogoutUri == null) {
            finishLogOut()
        }
        endSessionEndpoint?.let {
            activity.lifecycleScope.launch {
                // short delay before opening the end session page
                delay(10)
                CustomTabsIntent.Builder()
                    .setDefaultColorSchemeParams(
                        CustomTabColorSchemeParams.Builder()
                            .setToolbarColor(feature.colors.background)
                            .build())
                    .setUrlBarHidingEnabled(true)
                    .setShowTitle(true)
                    .setShareState(CustomTabsIntent.SHARE_STATE_OFF)
                    .build()
                    .launchUrl(activity, buildEndSessionUri(it))
            }
        }
    }

    /**
     * The link opens with the feature's foreground and background colors.
     */
    fun showWebsite(link: String) {
        feature.colors.apply {
            provider.showWebsite(link, foreground, background)
        }
    }

    /**
     * Looks the fragment up by tag and caches it only if it is an OAuthLoyaltyFragment.
     */
    private fun findWelcomeFragment() {
        val welcomeFragment = activity.supportFragmentManager
            .findFragmentByTag(LOYALTY_FRAGMENT_TAG)
        if (welcomeFragment is OAuthLoyaltyFragment) {
            loginFragment = welcomeFragment
        }
    }

    /**
     * Adds a new fragment without checking for an existing one. commitAllowingStateLoss lets this
     * run after the state is saved, but the add can then be lost on restore.
     */
    private fun showWelcomeInternal(containerId: Int) {
        val welcome = OAuthLoyaltyFragment()
        activity.supportFragmentManager.beginTransaction()
            .add(containerId, welcome, LOYALTY_FRAGMENT_TAG)
            .commitAllowingStateLoss()
        loginFragment = welcome
        provider.loginStarted()
    }

    /**
     * Calls loginFinished with the current login state even when no welcome fragment was found.
     */
    private fun hideWelcome() {
        if (loginFragment == null) {
            findWelcomeFragment()
        }

        // if there's a welcome fragment, remove it
        Log.d(TAG, "closeWelcome ${if (loginFragment != null) "had login fragment" else ""}")
        loginFragment?.also { frag ->
            activity.supportFragmentManager.beginTransaction()
                .remove(frag)
                .commitAllowingStateLoss()
            loginFragment = null
        }

        provider.loginFinished(_isUserLoggedIn.value)
    }

    /**
     * Builds the authorization URL with client_id, response_type=code, redirect_uri,
     * response_mode=query and scope. It adds a fresh state and, when PKCE is on, an S256
     * code_challenge.
     */
    private fun buildAuthorizationUri(): Uri {
        val builder = authEndpoint.toUri().buildUpon()
        builder.appendQueryParameter("client_id", clientId)
        builder.appendQueryParameter("response_type", "code")
        builder.appendQueryParameter("redirect_uri", redirectUri)
        builder.appendQueryParameter("response_mode", "query")
        builder.appendQueryParameter("scope", scope)
        // The state uses the same generator as the verifier: 32 random bytes become a 43-character
        // URL-safe string. It is saved so handleIntent can compare it with the redirect.
        val state = getCodeVerifier()
        sharedPreferences.edit {
            putString(STATE_KEY, state)
        }
        builder.appendQueryParameter("state", state)
        if (isPkceUsed) {
            // The PKCE verifier is a second random value, separate from the state. It is kept in
            // memory and in preferences, and only its SHA-256 challenge goes into the URL.
            val codeVerifier = getCodeVerifier()
            sharedPreferences.edit {
                putString(CODE_VERIFIER_KEY, codeVerifier)
            }
            builder.appendQueryParameter("code_challenge", toCodeChallenge(codeVerifier))
            builder.appendQueryParameter("code_challenge_method", "S256")
            lastCodeVerifier = codeVerifier
        }
        val uri: Uri = builder.build()
        Log.d(TAG, "Authorization URI: ${uri.forLogging()}")
        return uri
    }

    /**
     * Adds post_logout_redirect_uri only when a logout URI is configured. Without one, the
     * provider has nowhere to send the user back.
     */
    private fun buildEndSessionUri(endpoint: String): Uri {
        val builder = endpoint.toUri().buildUpon()
        builder.appendQueryParameter("client_id", clientId)
        postLogoutUri?.let {
            builder.appendQueryParameter("post_logout_redirect_uri", it)
        }
        val uri = builder.build()
        Log.d(TAG, "End session URI: ${uri.forLogging()}")
        return uri
    }

    private fun showAccessDenied() {
        Log.d(TAG, "show access denied")
        AlertDialogFragment.newInstance(R.string.oauth_permission_denied, false)
            .show(activity.supportFragmentManager, "oauth alert")
    }

    private fun showTokenError() {
        Log.d(TAG, "show token error")
        AlertDialogFragment.newInstance(R.string.oauth_token_failed, false)
            .show(activity.supportFragmentManager, "oauth alert")
    }

    /**
     * Positive, negative and cancel all lead to handleRefreshFailure, so every way of closing the
     * dialog resets the session the same way.
     */
    private fun showRefreshError() {
        Log.d(TAG, "show refresh error")
        AlertDialogFragment.newInstance(R.string.oauth_refresh_failed, false)
            .apply {
                setAlertDialogFragmentListener(object : AlertDialogFragment.AlertDialogFragmentListener {
                    override fun onAlertDialogPositiveButton(fragment: AlertDialogFragment) {
                        handleRefreshFailure()
                    }

                    override fun onAlertDialogNegativeButton(fragment: AlertDialogFragment) {
                        handleRefreshFailure()
                    }
                })
                setAlertDialogFragmentCancelListener {
                    handleRefreshFailure()
                }
            }
            .show(activity.supportFragmentManager, "oauth alert")
    }

    /**
     * By the time this runs, tryRefreshToken has already set the login state to false. This
     * notifies listeners, then stops if startSession never supplied a container or if login should
     * not show on launch. Otherwise it waits 500 ms and adds the welcome fragment only if none is
     * present.
     */
    private fun handleRefreshFailure() {
        Log.d(TAG, "handle refresh failure")
        activity.lifecycleScope.launch {
            delay(10)

            onUserLevelChanged()

            val containerId = loginFragmentContainerId ?: run {
                return@launch
            }

            if (!shouldShowOnLaunch) {
                return@launch
            }

            // wait before showing the login again
            delay(500)

            if (loginFragment == null) {
                showWelcomeInternal(containerId)
            }
        }
    }

    /**
     * Removes any stored PKCE verifier before calling the token endpoint. Whatever the lambda
     * below returns becomes the new login state.
     */
    private suspend fun tryRefreshToken(currentToken: String) {
        Log.d(TAG, "Start refresh token")
        lastCodeVerifier = null
        sharedPreferences.edit {
            remove(CODE_VERIFIER_KEY)
        }

        _isLoading.value = true
        _isUserLoggedIn.update {
            try {
                val response = service.refreshToken(
                    tokenEndpoint,
                    auth = if (isClientAuthUsed) {
                        OAuthService.buildClientAuth(clientId, clientSecret)
                    } else {
                        null
                    },
                    clientId = if (isClientAuthUsed) {
                        null
                    } else {
                        clientId
                    },
                    grantType = "refresh_token",
                    refreshToken = currentToken
                )
                if (response.isSuccessful) {
                    response.body()?.let { tokenResponse ->
                        Log.d(TAG, "tryRefreshToken Response: $tokenResponse")
                        // A rotated refresh token replaces the stored one. A successful response
                        // without one keeps the existing token and still counts as logged in.
                        tokenResponse.refreshToken?.let { refreshToken ->
                            sharedPreferences.edit {
                                putString(REFRESH_TOKEN_KEY, refreshToken)
                            }
                            true
                        } ?: run {
                            // no rotated token issued, keep the current refresh token
                            true
                        }
                    } ?: run {
                        Log.d(TAG, "tryRefreshToken Empty Response")
                        false
                    }
                } else {
                    // The error body is parsed only for the log line. A parse failure logs and
                    // yields null, and the result is still false.
                    val errorBody = try {
                        response.errorBody()?.let { serviceConverter.convert(it) }
                    } catch (e: IOException) {
                        Log.d(TAG, "Failed converting error response", e)
                        null
                    }
                    Log.d(TAG, "tryRefreshToken Failed: ${response.code()} ${response.message()}: $errorBody")
                    false
                }
            } catch (e: Exception) {
                Log.d(TAG, "tryRefreshToken Failed", e)
                false
            }
        }
        _isLoading.value = false
        // Any failure, including a thrown exception, leaves the user logged out and shows the
        // refresh-failure dialog.
        if (!_isUserLoggedIn.value) {
            showRefreshError()
        }
    }

    /**
     * Works like tryRefreshToken, except that a successful response without a refresh token counts
     * as failure. In that case the stored token is removed, since later launches rely on it.
     */
    private suspend fun tryGetToken(authorizationCode: String) {
        Log.d(TAG, "Start get token")
        _isLoading.value = true
        _isUserLoggedIn.update {
            try {
                val response = service.getToken(
                    tokenEndpoint,
                    auth = if (isClientAuthUsed) {
                        OAuthService.buildClientAuth(clientId, clientSecret)
                    } else {
                        null
                    },
                    clientId = if (isClientAuthUsed) {
                        null
                    } else {
                        clientId
                    },
                    grantType = "authorization_code",
                    redirectUri = redirectUri,
                    code = authorizationCode,
                    codeVerifier = if (isPkceUsed) lastCodeVerifier else null
                )
                if (response.isSuccessful) {
                    response.body()?.let { tokenResponse ->
                        Log.d(TAG, "tryGetToken Response: $tokenResponse")
                        tokenResponse.refreshToken?.let { refreshToken ->
                            sharedPreferences.edit {
                                putString(REFRESH_TOKEN_KEY, refreshToken)
                            }
                            true
                        } ?: run {
                            sharedPreferences.edit {
                                remove(REFRESH_TOKEN_KEY)
                            }
                            false
                        }
                    } ?: run {
                        Log.d(TAG, "tryGetToken Empty Response")
                        false
                    }
                } else {
                    val errorBody = try {
                        response.errorBody()?.let { serviceConverter.convert(it) }
                    } catch (e: IOException) {
                        Log.d(TAG, "Failed converting error response", e)
                        null
                    }
                    Log.d(TAG, "tryGetToken Failed: ${response.code()} ${response.message()}: $errorBody")
                    false
                }
            } catch (e: Exception) {
                Log.d(TAG, "tryGetToken Failed", e)
                false
            }
        }
        _isLoading.value = false
        // On success, listeners are notified before the welcome fragment closes. hideWelcome then
        // reports loginFinished(true).
        if (isUserLoggedIn.value) {
            onUserLevelChanged()
            hideWelcome()
        } else {
            showTokenError()
        }
    }

    /**
     * Clears the verifier and refresh token both in memory and in preferences. Logged-out
     * listeners are notified even if the user was not logged in.
     */
    private fun finishLogOut() {
        Log.d(TAG, "finish log out")
        lastCodeVerifier = null
        sharedPreferences.edit {
            remove(CODE_VERIFIER_KEY)
            remove(REFRESH_TOKEN_KEY)
        }
        _isUserLoggedIn.value = false
        onUserLevelChanged()
    }

    companion object {
        private const val TAG = "OAuthClient"
        private const val LOYALTY_FRAGMENT_TAG = "com.quavaren.registration.OAUTH_WELCOME"
        private const val PREFERENCES_NAME = "OAuthPrefs"
        private const val CODE_VERIFIER_KEY = "cv"
        private const val REFRESH_TOKEN_KEY = "rt"
        private const val STATE_KEY = "st"

        /**
         * 32 bytes from SecureRandom encode to a 43-character base64url string without padding or
         * line breaks. That length meets the PKCE verifier minimum, and the same function also
         * produces the state value.
         */
        private fun getCodeVerifier(): String =
            Base64.encodeToString(
                ByteArray(32).also { SecureRandom().nextBytes(it) },
                Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
            )

        /**
         * Takes the SHA-256 of the verifier's bytes, which is the same in any charset because the
         * verifier is ASCII. The 32-byte digest then encodes to 43 base64url characters.
         */
        private fun toCodeChallenge(codeVerifier: String) =
            Base64.encodeToString(
                MessageDigest.getInstance("SHA-256").digest(codeVerifier.toByteArray()),
                Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
            )

        /**
         * Rebuilds the query with code and code_challenge replaced by their lengths, for example
         * code=abc123 becomes code=HIDDEN(6). Other parameters, including state, are copied as
         * they are. A repeated parameter keeps only its first value.
         */
        private fun Uri.forLogging(): Uri {
            val builder = buildUpon().clearQuery()
            queryParameterNames.forEach { name ->
                when (name) {
                    "code" -> builder.appendQueryParameter(name, "HIDDEN(${getQueryParameter(name)?.length ?: 0})")
                    "code_challenge" -> builder.appendQueryParameter(name, "HIDDEN(${getQueryParameter(name)?.length ?: 0})")
                    else -> builder.appendQueryParameter(name, getQueryParameter(name))
                }
            }
            return builder.build()
        }
    }
}
