/*
 * Registration client over Gigya's REST API using Volley. Every request goes through call(), which
 * adds the API key and tags the request with this client so endSession can cancel pending ones,
 * and always hands a JSONObject to its listener. The logged-in state is the stored UID: the
 * constructor reads it from shared preferences, onUserLoggedIn writes it with the e-mail and login
 * provider, logout clears it, and isLoggedIn tests it. Login screens are GigyaLoginFragments added
 * to the container id given in startSession or showWelcome, and closeLogin removes them and
 * reports to the provider. E-mail login, registration and social flows all end in onLoginResponse.
 */
package com.quavaren.registration;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.quavaren.wallaby.R;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.Registration;
import com.talvetix.view.AlertDialogFragment;
import com.talvetix.view.ProgressDialogFragment;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registration with Gigya accounts, through Gigya's REST API (https://accounts.DATA_CENTER.gigya.com/).
 * E-mail members log in with accounts.login and sign up with accounts.initRegistration + accounts.register.
 * Social members log in on Gigya's socialize.login page in a Custom Tab, which redirects to the
 * feature's redirect URI; a new social member finishes the registration (regToken) with the social
 * sign-up form.
 */
public class GigyaClient extends RegistrationClient {
    private static final String TAG = GigyaClient.class.getSimpleName();

    /** Request code of the social login; the login and loyalty fragments pass its result back. */
    private static final int SOCIAL_LOGIN_REQUEST = 7474;
    /** Social providers by the index the fragments pass: 1 Facebook, 2 Twitter, 3 Google. */
    private static final String[] SOCIAL_PROVIDERS = {null, "facebook", "twitter", "google"};

    /**
     * Gigya error codes that onLoginResponse treats as a pending registration or pending
     * verification instead of a plain failure.
     */
    private static final int ERROR_PENDING_REGISTRATION = 206001;
    private static final int ERROR_PENDING_VERIFICATION = 206002;

    /**
     * The API key, sent with every call and as client_id of the social login page.
     */
    private final String _key;
    /**
     * Sent only with the logout call.
     */
    private final String _secret;
    /**
     * Inserted into every host name, after the service prefix.
     */
    private final String _dataCenter;
    /**
     * Result URIs starting with this string are treated as social login results in handleIntent.
     */
    private final String _redirect;
    private final boolean _shouldShowOnLaunch;
    private final SharedPreferences _sharedPreferences;
    /**
     * A single progress dialog reused for every request. The isAdded checks keep it from being
     * shown twice.
     */
    private final ProgressDialogFragment _loading;

    /**
     * Non-null means logged in. It is persisted under "UID" so a login survives restarts.
     */
    private String _uid;
    private String _displayEmail;
    /**
     * Only the first startSession restores the stored user and may ask to show the login.
     */
    private boolean _didStartSession = false;
    /**
     * Stays 0 until startSession. showEmailLogin and continueRegistration add nothing while it is
     * 0.
     */
    private int _loginFragmentContainerId;
    private GigyaLoginFragment _loginFragment;
    private GigyaLoyaltyFragment _loyaltyFragment;

    private interface GigyaListener {
        void onResponse(JSONObject response);
    }

    public GigyaClient(FragmentActivity activity, RegistrationFeatureProvider provider, Registration feature,
                       String key, String secret, String dataCenter, String redirect, boolean shouldShowOnLaunch) {
        super(activity, provider, feature);

        _key = key;
        _secret = secret;
        _dataCenter = dataCenter;
        _redirect = redirect;
        _shouldShowOnLaunch = shouldShowOnLaunch;

        // Preference keys used here: UID, Email, LoginProvider and RemindMe.
        _sharedPreferences = activity.getSharedPreferences("GigyaPrefs", Context.MODE_PRIVATE);

        // Not cancelable, so the user cannot dismiss it while a request runs; each outcome path
        // hides it.
        _loading = ProgressDialogFragment.newInstance(R.string.triton_loading);
        _loading.setIndeterminate(true);
        _loading.setCancelable(false);

        _uid = _sharedPreferences.getString("UID", null);
    }

    public Registration getFeature() {
        return feature;
    }

    public String getDisplayEmail() {
        return _displayEmail;
    }

    @Override
    public boolean isLoggedIn() {
        return _uid != null;
    }

    /**
     * While a login screen is shown, back always counts as handled, except on the welcome
     * instance's first page. There false lets the activity handle back and the fragment stays. If
     * the fragment cannot step back further, the login is closed instead.
     */
    @Override
    public boolean onBackPressed() {
        if (_loginFragment != null) {
            if (!_loginFragment.onBackPressed()) {
                if (_loginFragment.isWelcomeInstance()) {
                    return false;
                }
                closeLogin();
            }
            return true;
        }

        return false;
    }

    /**
     * The container id is updated on every call. The first call restores a stored user, or asks
     * the provider to show the login when it is enabled at launch and the reminder time is before
     * today's noon. An unset RemindMe reads 0, which is always before. Later calls always pass
     * false.
     */
    @Override
    public void startSession(int loginFragmentContainerId) {
        Log.d(TAG, "startSession " + (_didStartSession ? "already started" : "first time"));

        _loginFragmentContainerId = loginFragmentContainerId;
        if (!_didStartSession) {
            _didStartSession = true;
            if (_uid != null) {
                updateCurrentUserView(_sharedPreferences.getString("Email", ""), _sharedPreferences.getString("LoginProvider", ""));
                provider.onSessionStarted(false);
            } else {
                Calendar remindMe = Calendar.getInstance();
                remindMe.setTimeInMillis(_sharedPreferences.getLong("RemindMe", 0L));
                provider.onSessionStarted(_shouldShowOnLaunch && remindMe.before(noonToday()));
            }
        } else {
            provider.onSessionStarted(false);
        }
    }

    /**
     * commitAllowingStateLoss lets this run even after the activity saved its state.
     */
    @Override
    public void showWelcome(int loginFragmentContainerId) {
        _loginFragment = GigyaLoginFragment.newWelcomeInstance();
        _loginFragment.setGigyaClient(this);
        activity.getSupportFragmentManager().beginTransaction()
                .add(loginFragmentContainerId, _loginFragment)
                .commitAllowingStateLoss();
        provider.loginStarted();
    }

    /**
     * Opens the login form only when a container is known and no login screen is already shown.
     */
    void showEmailLogin() {
        if (_loginFragmentContainerId != 0 && _loginFragment == null) {
            _loginFragment = GigyaLoginFragment.newLoginInstance();
            _loginFragment.setGigyaClient(this);
            activity.getSupportFragmentManager().beginTransaction()
                    .add(_loginFragmentContainerId, _loginFragment)
                    .commit();
            provider.loginStarted();
        }
    }

    @Override
    public Fragment getLoyaltyFragment() {
        // A new fragment on each call, and it becomes the one that later login and logout updates
        // reach.
        _loyaltyFragment = new GigyaLoyaltyFragment();
        _loyaltyFragment.setGigyaClient(this);
        return _loyaltyFragment;
    }

    void onLoyaltyFragmentClosed(GigyaLoyaltyFragment fragment) {
        // Compared by identity, so a closing older fragment does not clear the reference to a
        // newer one.
        if (_loyaltyFragment == fragment) {
            _loyaltyFragment = null;
        }
    }

    @Override
    public void endSession() {
        // Cancels every request tagged in call(). Volley does not deliver responses for cancelled
        // requests, so their listeners do not run.
        provider.getRequestQueue().cancelAll(this);
    }

    /**
     * The social login page redirects to the feature's redirect URI, which comes back to the activity.
     */
    @Override
    public boolean handleIntent(Intent intent) {
        // Any intent whose data starts with the redirect string is treated as a successful social
        // result. With an empty redirect, nothing matches.
        Uri data = intent.getData();
        if (data != null && !TextUtils.isEmpty(_redirect) && data.toString().startsWith(_redirect)) {
            onSocialLoginResult(Activity.RESULT_OK, intent);
            return true;
        }
        return false;
    }

    void showWebsite(String url) {
        FeatureColors colors = feature.getColors();
        provider.showWebsite(url, colors.getForeground(), colors.getBackground());
    }

    void remindLater() {
        // Remind-later postpones the login prompt by 30 days; skipping postpones it by 60.
        remindLater(30);
    }

    void skipLogin() {
        remindLater(60);
    }

    /**
     * The prompt time is saved as noon on the chosen day. For example, remindLater(30) on day D
     * stores noon of D+30. On day D+30 that equals today's noon, so startSession's before check is
     * false, and the prompt comes back from D+31.
     */
    private void remindLater(int days) {
        Calendar remindMe = noonToday();
        remindMe.add(Calendar.DAY_OF_MONTH, days);
        _sharedPreferences.edit().putLong("RemindMe", remindMe.getTimeInMillis()).apply();
        closeLogin();
    }

    /**
     * Removes the login screen, if shown, and tells the provider whether a member is logged in.
     */
    void closeLogin() {
        // The provider is told the login finished even when no login fragment was shown.
        Log.d(TAG, "closeLogin " + (_loginFragment != null ? "had login fragment" : ""));
        if (_loginFragment != null) {
            activity.getSupportFragmentManager().beginTransaction().remove(_loginFragment).commitAllowingStateLoss();
            _loginFragment = null;
        }
        provider.loginFinished(isLoggedIn());
    }

    /**
     * The logout request is sent without waiting; its answer is only logged. Local state is
     * cleared at once whatever the server says, and RemindMe is reset to 0 so the next launch may
     * prompt again.
     */
    void logout() {
        Map<String, String> params = new HashMap<>();
        params.put("UID", _uid);
        params.put("secret", _secret);
        call("accounts.logout", params, response -> Log.d(TAG, "logout: errorCode " + response.optInt("errorCode")));

        _uid = null;
        _displayEmail = null;
        _sharedPreferences.edit()
                .remove("UID")
                .remove("Email")
                .remove("LoginProvider")
                .putLong("RemindMe", 0L)
                .apply();
        if (_loyaltyFragment != null) {
            _loyaltyFragment.onUserLoggedOut();
        }
        onUserLevelChanged();
    }

    //region E-mail members

    void verifyMemberCridentials(String email, String password) {
        // The e-mail is the loginID. Including the profile gives onLoginResponse the e-mail to
        // store.
        showLoading();
        Map<String, String> params = new HashMap<>();
        params.put("loginID", email);
        params.put("password", password);
        params.put("include", "profile");
        call("accounts.login", params, response -> onLoginResponse(response, R.string.triton_invalid_login));
    }

    /**
     * Two steps: accounts.initRegistration returns a regToken, then accounts.register uses it with
     * finalizeRegistration set to true, so a success logs the member in through onLoginResponse.
     * The profile is built before the first call.
     */
    void createMember(String email, String password, String firstName, String lastName, boolean isFemale,
                      String zipcode, String birthDate) {
        showLoading();
        JSONObject profile = buildProfile(email, firstName, lastName, isFemale, zipcode, birthDate);
        call("accounts.initRegistration", new HashMap<>(), response -> {
            String regToken = response.optString("regToken");
            // The default of -1 makes an answer without errorCode count as a failure, as does an
            // empty regToken.
            if (response.optInt("errorCode", -1) != 0 || regToken.isEmpty()) {
                showError(response, R.string.triton_create_failed);
                return;
            }
            Map<String, String> params = new HashMap<>();
            params.put("regToken", regToken);
            params.put("email", email);
            params.put("password", password);
            params.put("profile", profile.toString());
            params.put("finalizeRegistration", "true");
            params.put("include", "profile");
            call("accounts.register", params, registerResponse -> onLoginResponse(registerResponse, R.string.triton_create_failed));
        });
    }

    /**
     * Show an alert with a field for the e-mail address to send a password reset e-mail to.
     */
    @SuppressLint("ValidFragment")
    void showRecoverPassword(final EditText emailField) {
        // The dialog is prefilled from the login field. A bad address shows an alert and sends
        // nothing. A valid one is written back to the login field before the reset is requested.
        final DialogFragment dialogFragment = new DialogFragment() {
            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState) {
                final EditText text = new EditText(activity);
                if (!TextUtils.isEmpty(emailField.getText())) {
                    text.setText(emailField.getText().toString());
                }
                return new AlertDialog.Builder(activity)
                        .setTitle(R.string.triton_recover_password_title)
                        .setMessage(R.string.triton_recover_password_message)
                        .setView(text)
                        .setPositiveButton(R.string.triton_send_password_button, (dialog, which) -> {
                            final String emailAddress = text.getText().toString();
                            if (!Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches()) {
                                AlertDialogFragment.newInstance(R.string.triton_login_invalid_email, false)
                                        .show(activity.getSupportFragmentManager(), "alert");
                            } else {
                                emailField.setText(emailAddress);
                                resetPassword(emailAddress);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, (dialog, which) -> { })
                        .create();
            }
        };

        dialogFragment.show(activity.getSupportFragmentManager(), "dialog");
    }

    /**
     * Success is errorCode 0. Otherwise Gigya's errorMessage is shown, or a default text when it
     * is empty.
     */
    private void resetPassword(String emailAddress) {
        showLoading();
        Map<String, String> params = new HashMap<>();
        params.put("loginID", emailAddress);
        call("accounts.resetPassword", params, response -> {
            hideLoading();
            if (response.optInt("errorCode", -1) == 0) {
                AlertDialogFragment.newInstance(R.string.triton_recover_sent_title, R.string.triton_recover_sent_message, false)
                        .show(activity.getSupportFragmentManager(), "alert");
            } else {
                String message = response.optString("errorMessage");
                AlertDialogFragment.newInstance(activity.getString(R.string.triton_recover_not_sent),
                        message.isEmpty() ? activity.getString(R.string.triton_recover_failed) : message, false)
                        .show(activity.getSupportFragmentManager(), "alert");
            }
        });
    }

    //endregion

    //region Social members

    void startSocialLogin(int socialProvider) {
        // response_type token makes the page redirect to _redirect with the access token or an
        // error. x_provider is looked up by index, and index 0 maps to null, so callers pass 1 to
        // 3.
        Uri uri = Uri.parse("https://socialize." + _dataCenter + ".gigya.com/socialize.login").buildUpon()
                .appendQueryParameter("client_id", _key)
                .appendQueryParameter("x_provider", SOCIAL_PROVIDERS[socialProvider])
                .appendQueryParameter("redirect_uri", _redirect)
                .appendQueryParameter("response_type", "token")
                .build();
        // The Custom Tab is opened with the login page as its data.
        Intent intent = new CustomTabsIntent.Builder()
                .setShowTitle(true)
                .build()
                .intent;
        intent.setData(uri);

        // Started for a result by the calling fragment, which hears when the page is closed
        Fragment fragment = _loginFragment != null ? _loginFragment : _loyaltyFragment;
        // Whichever fragment is shown starts it, with SOCIAL_LOGIN_REQUEST as its request code.
        fragment.startActivityForResult(intent, SOCIAL_LOGIN_REQUEST);
    }

    /**
     * The result of the social login: the redirect to the feature's redirect URI, with the access
     * token, or the error and, for a new member, the registration token. Anything else means the
     * login page was closed.
     */
    void onSocialLoginResult(int resultCode, Intent data) {
        // A cancelled result or a missing URI only logs. The cases below are tried in order:
        // access token, then registration token, then error.
        Uri uri = data != null ? data.getData() : null;
        if (resultCode != Activity.RESULT_OK || uri == null) {
            Log.d(TAG, "Social login closed without a result");
            return;
        }

        String accessToken = getResultParameter(uri, "access_token");
        String regToken = getResultParameter(uri, "x_regToken");
        // Both status "ok" and an access token are required. The token is then traded for the
        // account through accounts.getAccountInfo.
        if ("ok".equals(getResultParameter(uri, "status")) && accessToken != null) {
            showLoading();
            Map<String, String> params = new HashMap<>();
            params.put("oauth_token", accessToken);
            params.put("include", "profile");
            call("accounts.getAccountInfo", params, response -> onLoginResponse(response, R.string.triton_invalid_login));
        } else if (regToken != null) {
            showLoading();
            continueRegistration(regToken);
        } else {
            // The provider's error_description is shown when present, otherwise a generic
            // invalid-login text.
            String message = getResultParameter(uri, "error_description");
            Log.w(TAG, "Social login failed: " + message);
            AlertDialogFragment.newInstance(TextUtils.isEmpty(message) ? activity.getString(R.string.triton_invalid_login) : message, false)
                    .show(activity.getSupportFragmentManager(), "alert");
        }
    }

    /**
     * Saves the profile on the pending account with setAccountInfo, then finishes with
     * finalizeRegistration using the same regToken. A failure in the first step stops before the
     * second.
     */
    void createSocialMember(String regToken, String email, String firstName, String lastName, boolean isFemale,
                            String zipcode, String birthDate) {
        showLoading();
        Map<String, String> params = new HashMap<>();
        params.put("regToken", regToken);
        params.put("profile", buildProfile(email, firstName, lastName, isFemale, zipcode, birthDate).toString());
        call("accounts.setAccountInfo", params, response -> {
            if (response.optInt("errorCode", -1) != 0) {
                showError(response, R.string.triton_create_failed);
                return;
            }
            Map<String, String> finalizeParams = new HashMap<>();
            finalizeParams.put("regToken", regToken);
            finalizeParams.put("include", "profile");
            call("accounts.finalizeRegistration", finalizeParams, finalizeResponse -> onLoginResponse(finalizeResponse, R.string.triton_create_failed));
        });
    }

    /**
     * A member whose registration is pending fills in the social sign-up form, prefilled with what
     * the account already has.
     */
    private void continueRegistration(String regToken) {
        // Reads the pending account's profile. The birth date is built only when year, month and
        // day are all present; for example 1990, 7, 4 gives "1990-07-04", the format buildProfile
        // splits. An existing login screen switches to the social sign-up form; otherwise a new
        // one is added if a container is known.
        Map<String, String> params = new HashMap<>();
        params.put("regToken", regToken);
        params.put("include", "profile");
        call("accounts.getAccountInfo", params, response -> {
            hideLoading();
            JSONObject profile = response.optJSONObject("profile");
            if (profile == null) {
                profile = new JSONObject();
            }
            String dob = null;
            if (profile.has("birthYear") && profile.has("birthMonth") && profile.has("birthDay")) {
                dob = String.format(Locale.US, "%04d-%02d-%02d",
                        profile.optInt("birthYear"), profile.optInt("birthMonth"), profile.optInt("birthDay"));
            }
            String email = profile.optString("email");
            String firstName = profile.optString("firstName");
            String lastName = profile.optString("lastName");
            String gender = profile.optString("gender");
            String zip = profile.optString("zip");

            if (_loginFragment != null) {
                _loginFragment.showSocialSignup(regToken, email, firstName, lastName, gender, zip, dob);
            } else if (_loginFragmentContainerId != 0) {
                _loginFragment = GigyaLoginFragment.newSocialRegistrationInstance(regToken, email, firstName, lastName, gender, zip, dob);
                _loginFragment.setGigyaClient(this);
                activity.getSupportFragmentManager().beginTransaction()
                        .add(_loginFragmentContainerId, _loginFragment)
                        .commit();
                provider.loginStarted();
            }
        });
    }

    //endregion

    //region Support

    /**
     * Handle the answer of a call that logs the member in (login, register, account info).
     */
    private void onLoginResponse(JSONObject response, int failedMessage) {
        // A missing errorCode reads as -1 and ends in showError.
        int errorCode = response.optInt("errorCode", -1);
        if (errorCode == 0) {
            hideLoading();
            JSONObject profile = response.optJSONObject("profile");
            onUserLoggedIn(response.optString("UID"), profile != null ? profile.optString("email") : "",
                    response.optString("loginProvider"));
        } else if (errorCode == ERROR_PENDING_REGISTRATION && !response.optString("regToken").isEmpty()) {
            continueRegistration(response.optString("regToken"));
        } else if (errorCode == ERROR_PENDING_VERIFICATION) {
            hideLoading();
            closeLogin();
            AlertDialogFragment.newInstance(R.string.gigya_pending_verification, false)
                    .show(activity.getSupportFragmentManager(), "alert");
        } else {
            showError(response, failedMessage);
        }
    }

    /**
     * _uid is set before closeLogin, so the provider is told a member is logged in. Preferences,
     * the display e-mail and the loyalty fragment are all updated before onUserLevelChanged.
     */
    private void onUserLoggedIn(String uid, String email, String loginProvider) {
        Log.d(TAG, "onUserLoggedIn with " + loginProvider);

        _uid = uid;
        _sharedPreferences.edit()
                .putString("UID", uid)
                .putString("Email", email)
                .putString("LoginProvider", loginProvider)
                .apply();

        updateCurrentUserView(email, loginProvider);
        closeLogin();
        onUserLevelChanged();
    }

    /**
     * For the social providers handled here, the e-mail is wrapped in a format naming the provider
     * ("googleplus" shares Google's format). Any other provider, including e-mail login, shows the
     * plain e-mail.
     */
    private void updateCurrentUserView(String email, String loginProvider) {
        if ("facebook".equals(loginProvider)) {
            email = activity.getString(R.string.triton_email_from_facebook_format, email);
        } else if ("twitter".equals(loginProvider)) {
            email = activity.getString(R.string.gigya_email_from_twitter_format, email);
        } else if ("google".equals(loginProvider) || "googleplus".equals(loginProvider)) {
            email = activity.getString(R.string.gigya_email_from_google_format, email);
        }

        _displayEmail = email;
        if (_loyaltyFragment != null) {
            _loyaltyFragment.onUserLoggedIn(email);
        }
    }

    /**
     * Gender becomes "f" or "m". The birth date must be yyyy-mm-dd; for example "1990-07-04" gives
     * 1990, 7 and 4. A JSONException is logged and the profile is returned as far as it was
     * filled.
     */
    private JSONObject buildProfile(String email, String firstName, String lastName, boolean isFemale,
                                    String zipcode, String birthDate) {
        JSONObject profile = new JSONObject();
        try {
            profile.put("email", email);
            profile.put("firstName", firstName);
            profile.put("lastName", lastName);
            profile.put("gender", isFemale ? "f" : "m");
            profile.put("zip", zipcode);
            // The sign-up forms give the birth date as yyyy-mm-dd
            String[] parts = birthDate.split("-");
            profile.put("birthYear", Integer.parseInt(parts[0]));
            profile.put("birthMonth", Integer.parseInt(parts[1]));
            profile.put("birthDay", Integer.parseInt(parts[2]));
        } catch (JSONException e) {
            Log.e(TAG, "Error building profile: " + e.getMessage(), e);
        }
        return profile;
    }

    /**
     * Call a Gigya REST method (e.g. "accounts.login") with the API key. The listener always gets a
     * JSON object: Gigya's answer, or one with errorCode -1 when there was none.
     */
    private void call(String method, final Map<String, String> params, final GigyaListener listener) {
        // The host prefix is the part of the method before its first dot, so "accounts.login" goes
        // to the accounts host of the data center.
        String url = "https://" + method.substring(0, method.indexOf('.')) + "." + _dataCenter + ".gigya.com/" + method;
        // The caller's map is modified, which is why every caller passes a new map.
        params.put("apiKey", _key);
        params.put("format", "json");
        // POSTed as a form; Volley encodes the body from getParams.
        StringRequest request = new StringRequest(Request.Method.POST, url,
                response -> listener.onResponse(parseResponse(response)),
                error -> {
                    Log.w(TAG, method + " failed: " + error.getMessage(), error);
                    // An error response body is still parsed, so Gigya's errorCode and message
                    // reach the listener. With no body, parseResponse gives errorCode -1.
                    listener.onResponse(parseResponse(error.networkResponse != null && error.networkResponse.data != null ?
                            new String(error.networkResponse.data, StandardCharsets.UTF_8) : null));
                }) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };
        // The tag is what endSession cancels by.
        request.setTag(this);
        provider.getRequestQueue().add(request);
    }

    /**
     * Null or malformed text yields an object whose errorCode is -1, so every listener can branch
     * on errorCode alone.
     */
    private static JSONObject parseResponse(String response) {
        if (response != null) {
            try {
                return new JSONObject(response);
            } catch (JSONException e) {
                Log.e(TAG, "Error parsing response: " + e.getMessage());
            }
        }
        JSONObject error = new JSONObject();
        try {
            error.put("errorCode", -1);
        } catch (JSONException e) {
            // Not thrown for a valid name
        }
        return error;
    }

    /**
     * Hides the progress dialog and shows Gigya's errorMessage, or the given default when it is
     * empty.
     */
    private void showError(JSONObject response, int defaultMessage) {
        hideLoading();
        String message = response.optString("errorMessage");
        Log.w(TAG, "Gigya error " + response.optInt("errorCode", -1) + ": " + message + " " + response.optString("errorDetails"));
        AlertDialogFragment.newInstance(message.isEmpty() ? activity.getString(defaultMessage) : message, false)
                .show(activity.getSupportFragmentManager(), "alert");
    }

    private void showLoading() {
        if (!_loading.isAdded()) {
            _loading.show(activity.getSupportFragmentManager(), "gigya loading");
        }
    }

    private void hideLoading() {
        if (_loading.isAdded()) {
            _loading.dismissAllowingStateLoss();
        }
    }

    /**
     * A parameter of the redirect, from its query or its fragment.
     */
    private static String getResultParameter(Uri uri, String name) {
        // The query is tried first, then the fragment. The fragment is parsed as a query by
        // putting "?" in front, so a redirect ending in "#status=ok&access_token=..." is read the
        // same way.
        String value = uri.getQueryParameter(name);
        if (value == null && uri.getEncodedFragment() != null) {
            value = Uri.parse("?" + uri.getEncodedFragment()).getQueryParameter(name);
        }
        return value;
    }

    /**
     * Today at 12:00:00.000 in the default time zone. Reminder times are compared and stored at
     * this hour, so only whole days matter.
     */
    private static Calendar noonToday() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    //endregion
}
