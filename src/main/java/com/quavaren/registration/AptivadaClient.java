/*
 * Connects the app's registration feature to a remote member API through Retrofit. It signs users
 * in and up, resets passwords and logs out, and keeps the signed-in user's id, email and access
 * token in private shared preferences so a session outlives a restart. The constructor restores
 * any stored user, and startSession then uses the stored token and the stored reminder time to
 * tell the provider whether to prompt for login. The login and loyalty fragments call the
 * package-private methods here, which start network calls, show a shared progress dialog and
 * alerts, and report results to the provider. One sign-in/sign-up call and one reset call may be
 * pending at a time: starting another cancels the earlier one, and endSession cancels both.
 */
package com.quavaren.registration;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.quavaren.wallaby.R;
import com.quavaren.wallaby.WallabyCommonApplication;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.Registration;
import com.talvetix.view.AlertDialogFragment;
import com.talvetix.view.ProgressDialogFragment;
import com.talvetix.view.TextDialogFragment;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class AptivadaClient extends RegistrationClient {

    private static final String TAG = "AptivadaClient";

    /**
     * Bound to the main looper, so dialogs posted through ShowDialogFragmentRunnable are shown on
     * the UI thread after the current callback returns.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final AptivadaService service;
    /**
     * One shared, non-cancelable progress dialog serves every request. Callers check isAdded
     * before show and before dismiss, so overlapping requests never add it twice.
     */
    private final ProgressDialogFragment loading;

    private final String apiKey;
    private final String accountId;
    private final String regAttributeKey;
    private final String regAttributeValue;
    /**
     * Matched as substrings of a link's lowercased host in processWebLink. Null turns link
     * rewriting off entirely.
     */
    private final List<String> domains;
    private final boolean shouldShowOnLaunch;
    /**
     * Holds the user under keys "id", "em" and "at", and under "re" the time in milliseconds
     * before which the launch prompt stays deferred.
     */
    private final SharedPreferences sharedPreferences;

    /**
     * Shared by sign-in and sign-up, so starting either one cancels whichever is still pending.
     * The callbacks set it back to null once a response arrives.
     */
    private Call<AptivadaService.UserResponse> userCall;
    private Call<AptivadaService.ResetPasswordResponse> resetPasswordCall;

    /**
     * Stays 0 until startSession stores a container. showEmailLogin treats 0 as not yet able to
     * add the login fragment.
     */
    private int loginFragmentContainerId;
    private AptivadaLoginFragment loginFragment;
    private AptivadaLoyaltyFragment loyaltyFragment;

    /**
     * Set on the first startSession so that initializeSession runs once per client instance.
     */
    private boolean didStartSession;
    private String id;
    private String email;
    /**
     * A non-null token is the only test isLoggedIn uses. It is restored from preferences in the
     * constructor and set on a successful sign-in or sign-up.
     */
    private String accessToken;

    public AptivadaClient(FragmentActivity activity, RegistrationFeatureProvider provider, Registration feature,
                          String apiKey, String accountId, String regAttributeKey, String regAttributeValue,
                          List<String> domains, boolean shouldShowOnLaunch) {
        super(activity, provider, feature);

        Log.d(TAG, "accountId = " + accountId);

        this.apiKey = apiKey;
        this.accountId = accountId;
        this.regAttributeKey = regAttributeKey;
        this.regAttributeValue = regAttributeValue;
        this.domains = domains;
        this.shouldShowOnLaunch = shouldShowOnLaunch;

        OkHttpClient okHttpClient;
        Application app = activity.getApplication();
        // Reuses the application's shared HTTP client when the application is that common
        // subclass, and otherwise builds a default client.
        if (app instanceof WallabyCommonApplication) {
            okHttpClient = ((WallabyCommonApplication)app).getOkHttpClient();
        } else {
            okHttpClient = new OkHttpClient.Builder().build();
        }

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.aptivada.com/")
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        service = retrofit.create(AptivadaService.class);

        // Created once here and reused for every request, so its show/dismiss state carries over
        // between calls.
        loading = ProgressDialogFragment.newInstance(R.string.triton_loading);
        loading.setIndeterminate(true);
        loading.setCancelable(false);
        sharedPreferences = activity.getSharedPreferences("AptivadaPrefs", Context.MODE_PRIVATE);

        // Runs last, after the preferences field is assigned, because it reads from those
        // preferences.
        loadUserFromPrefs();
    }

    @Override
    public boolean isLoggedIn() {
        return accessToken != null;
    }

    /**
     * Returns true when the back press was handled here. The login fragment gets the first chance
     * to handle it. If it declines, a welcome instance lets the press go on to the caller (false),
     * while any other login screen is closed and the press is consumed.
     */
    @Override
    public boolean onBackPressed() {
        if (loginFragment != null) {
            if (!loginFragment.onBackPressed()) {
                if (loginFragment.isWelcomeInstance()) {
                    return false;
                } else {
                    closeLogin();
                }
            }

            return true;
        }

        return false;
    }

    @Override
    public void startSession(int loginFragmentContainerId) {
        Log.d(TAG, "startSession " + (didStartSession ? "already started" : "first time"));

        this.loginFragmentContainerId = loginFragmentContainerId;

        // The first call decides whether the provider should prompt for login. Later calls report
        // a started session with no prompt.
        if (!didStartSession) {
            didStartSession = true;
            initializeSession();
        } else {
            provider.onSessionStarted(false);
        }
    }

    @Override
    public void showWelcome(int loginFragmentContainerId) {
        // Replaces any earlier login fragment reference. The commit allows state loss, so it does
        // not throw if the activity has already saved its state.
        loginFragment = AptivadaLoginFragment.newWelcomeInstance();
        loginFragment.setAptivadaClient(this);
        activity.getSupportFragmentManager().beginTransaction()
                .add(loginFragmentContainerId, loginFragment)
                .commitAllowingStateLoss();

        provider.loginStarted();
    }

    @Override
    public Fragment getLoyaltyFragment() {
        // Builds a new fragment on every call and keeps only the newest one as the target for
        // login and logout updates.
        loyaltyFragment = new AptivadaLoyaltyFragment();
        loyaltyFragment.setAptivadaClient(this);

        return loyaltyFragment;
    }

    /**
     * Cancelled calls reach onFailure with isCanceled true and do nothing there, so the fields are
     * cleared here instead.
     */
    @Override
    public void endSession() {
        if (userCall != null) {
            userCall.cancel();
            userCall = null;
        }

        if (resetPasswordCall != null) {
            resetPasswordCall.cancel();
            resetPasswordCall = null;
        }
    }

    /**
     * Tags links whose host contains a configured domain. A known user gets their id appended.
     * Otherwise a non-negative remaining play count is encoded as one letter from 'a' upward: 0
     * gives "a" and 3 gives "d". Only the first matching domain is used. A negative count, no
     * match or a missing host returns the link unchanged.
     */
    @Override
    public String processWebLink(String link) {
        if (domains != null) {
            Uri uri = Uri.parse(link);
            String host = uri.getHost();
            if (host != null) {
                host = host.toLowerCase(Locale.US);

                for (String domain : domains) {
                    if (host.contains(domain)) {
                        if (id != null) {
                            return uri.buildUpon()
                                    .appendQueryParameter("aptivada_user_id", id)
                                    .build()
                                    .toString();
                        } else {
                            int plays = getRemainingStreamPlays();
                            if (plays >= 0) {
                                return uri.buildUpon()
                                        .appendQueryParameter("app_user_type", String.valueOf((char)('a' + plays)))
                                        .build()
                                        .toString();
                            }
                        }

                        break;
                    }
                }
            }
        }

        return link;
    }

    public Registration getFeature() {
        return feature;
    }

    String getEmail() {
        return email;
    }

    /* package */void remindLater() {
        remindLater(30);
    }

    /**
     * Same as remindLater, but defers the launch prompt by 60 days.
     */
    void skipLogin() {
        remindLater(60);
    }

    /**
     * Compares by identity so that an older fragment closing does not clear a newer one created
     * later by getLoyaltyFragment.
     */
    void onLoyaltyFragmentClosed(AptivadaLoyaltyFragment fragment) {
        if (loyaltyFragment == fragment) {
            loyaltyFragment = null;
        }
    }

    void showWebsite(String url) {
        FeatureColors colors = feature.getColors();
        provider.showWebsite(url, colors.getForeground(), colors.getBackground());
    }

    /**
     * Opens a text dialog for a reset-password email, prefilled from the login form's email field.
     * A valid address is copied back into that field before the request goes out. Replies are
     * shown through ShowDialogFragmentRunnable, which also dismisses the progress dialog.
     */
    void showRecoverPassword(EditText emailField) {
        TextDialogFragment textFragment = TextDialogFragment.newInstance(
                R.string.aptivada_reset_password_title,
                R.string.aptivada_reset_password_message,
                R.string.triton_send_password_button,
                android.R.string.cancel);
        textFragment.setConfigurator((dialog, textView) -> {
            textView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            textView.setText(emailField.getText().toString());
        });
        textFragment.setListener(new TextDialogFragment.TextDialogFragmentListener() {
            @Override
            public void onTextDialogComplete(TextDialogFragment dialogFragment, String value) {
                // An invalid address shows an alert and sends nothing. The progress dialog is not
                // shown in that case.
                if (!Patterns.EMAIL_ADDRESS.matcher(value).matches()) {
                    AlertDialogFragment.newInstance(R.string.triton_login_invalid_email, false)
                            .show(activity.getSupportFragmentManager(), "alert");
                    return;
                }

                emailField.setText(value);

                if (!loading.isAdded()) {
                    loading.show(activity.getSupportFragmentManager(), "aptivada loading");
                }
                // Cancelling the earlier call makes its onFailure skip all handling, so it cannot
                // clear the field that is assigned next.
                if (resetPasswordCall != null) {
                    resetPasswordCall.cancel();
                }

                resetPasswordCall = service.resetPassword(apiKey, new AptivadaService.ResetPasswordRequest(value, accountId));
                resetPasswordCall.enqueue(new Callback<AptivadaService.ResetPasswordResponse>() {
                    @Override
                    public void onResponse(@NonNull Call<AptivadaService.ResetPasswordResponse> call,
                                           @NonNull Response<AptivadaService.ResetPasswordResponse> response) {
                        resetPasswordCall = null;

                        if (response.isSuccessful()) {
                            AptivadaService.ResetPasswordResponse responseBody = response.body();

                            if (responseBody != null && responseBody.isSuccess()) {
                                new ShowDialogFragmentRunnable(AlertDialogFragment.newInstance(
                                        R.string.triton_recover_sent_title, R.string.triton_recover_sent_message, false)).post();

                            } else if (responseBody != null && responseBody.getMessage() != null) {
                                new ShowDialogFragmentRunnable(AlertDialogFragment.newInstance(
                                        activity.getString(R.string.triton_recover_not_sent),
                                        responseBody.getMessage(), false)).post();

                            } else {
                                new ShowDialogFragmentRunnable(AlertDialogFragment.newInstance(
                                        R.string.triton_recover_not_sent, R.string.triton_recover_failed, false)).post();
                            }

                        } else {
                            Log.w(TAG, "Reset Password Failed: " + response.code() + " " + response.message());
                            new ShowDialogFragmentRunnable(AlertDialogFragment.newInstance(
                                    R.string.triton_recover_not_sent, R.string.triton_recover_failed, false)).post();
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<AptivadaService.ResetPasswordResponse> call, @NonNull Throwable t) {
                        // A cancelled call means a newer request or endSession took over, so this
                        // call leaves the field and the UI alone.
                        if (!call.isCanceled()) {
                            resetPasswordCall = null;
                            Log.w(TAG, "Reset Password Failed", t);
                            new ShowDialogFragmentRunnable(AlertDialogFragment.newInstance(
                                    R.string.triton_recover_not_sent, R.string.triton_recover_failed, false)).post();
                        }
                    }
                });
            }

            @Override
            public void onTextDialogCancelled(TextDialogFragment dialogFragment) {}
        });

        textFragment.show(activity.getSupportFragmentManager(), "dialog");
    }

    /**
     * Tells the provider the login flow has finished. It passes the current login state, so the
     * result is true right after a successful sign-in or sign-up. It runs even when no login
     * fragment is shown.
     */
    private void closeLogin() {
        Log.d(TAG, "closeLogin " + (loginFragment != null ? "had login fragment" : ""));

        if (loginFragment != null) {
            activity.getSupportFragmentManager().beginTransaction()
                    .remove(loginFragment)
                    .commitAllowingStateLoss();
            loginFragment = null;
        }

        provider.loginFinished(isLoggedIn());
    }

    /**
     * Clears the user from memory and from preferences, and also clears the "re" reminder. With
     * show-on-launch enabled, the next session start prompts again.
     */
    void logout() {
        id = null;
        email = null;
        accessToken = null;

        sharedPreferences.edit()
                .remove("re")
                .remove("id")
                .remove("em")
                .remove("at")
                .apply();

        if (loyaltyFragment != null) {
            loyaltyFragment.onUserLoggedOut();
        }

        onUserLevelChanged();
    }

    /**
     * Signs in with email and password. On success it stores the user first, because
     * setUserAttributes needs the new access token. It then closes the progress dialog, updates
     * the loyalty view, reports the level change and closes the login screen. Every failure path
     * dismisses the progress dialog before showing an alert.
     */
    void verifyMemberCredentials(String email, String password) {
        if (userCall != null) {
            userCall.cancel();
        }
        // When an earlier call was just cancelled, its callback does nothing, so the dialog it
        // showed stays up for this call.
        if (!loading.isAdded()) {
            loading.show(activity.getSupportFragmentManager(), "aptivada loading");
        }

        userCall = service.signIn(apiKey, new AptivadaService.UserCredentials(accountId, email, password));
        userCall.enqueue(new Callback<AptivadaService.UserResponse>() {
            @Override
            public void onResponse(@NonNull Call<AptivadaService.UserResponse> call, @NonNull Response<AptivadaService.UserResponse> response) {
                userCall = null;

                if (response.isSuccessful()) {
                    AptivadaService.UserResponse responseBody = response.body();

                    if (responseBody != null && responseBody.isSuccess() && responseBody.getUser() != null) {
                        onUserLoggedIn(responseBody.getUser().getId(), responseBody.getUser().getEmail(), responseBody.getAccessToken());
                        setUserAttributes();

                        if (loading.isAdded()) {
                            loading.dismissAllowingStateLoss();
                        }

                        updateCurrentUserView();
                        onUserLevelChanged();
                        closeLogin();

                    } else if (responseBody != null && responseBody.getMessage() != null) {
                        if (loading.isAdded()) {
                            loading.dismissAllowingStateLoss();
                        }
                        AlertDialogFragment.newInstance(responseBody.getMessage(), false)
                                .show(activity.getSupportFragmentManager(), "alert");

                    } else {
                        if (loading.isAdded()) {
                            loading.dismissAllowingStateLoss();
                        }
                        AlertDialogFragment.newInstance(R.string.aptivada_login_failed, false)
                                .show(activity.getSupportFragmentManager(), "alert");
                    }

                } else {
                    Log.w(TAG, "Verify Credentials Failed: " + response.code() + " " + response.message());
                    if (loading.isAdded()) {
                        loading.dismissAllowingStateLoss();
                    }
                    AlertDialogFragment.newInstance(R.string.aptivada_login_failed, false)
                            .show(activity.getSupportFragmentManager(), "alert");
                }
            }

            @Override
            public void onFailure(@NonNull Call<AptivadaService.UserResponse> call, @NonNull Throwable t) {
                if (!call.isCanceled()) {
                    userCall = null;
                    Log.w(TAG, "Verify Credentials Failed", t);
                    if (loading.isAdded()) {
                        loading.dismissAllowingStateLoss();
                    }
                    AlertDialogFragment.newInstance(R.string.aptivada_login_failed, false)
                            .show(activity.getSupportFragmentManager(), "alert");
                }
            }
        });
    }

    /**
     * Signs up a new member. The optional registration attribute is sent inside the sign-up body,
     * so unlike sign-in no follow-up attribute update is made. The response is handled the same
     * way as in verifyMemberCredentials.
     */
    void createMember(String email, String password, boolean emailOptIn,
                      String countryCode, String zipCode, String firstName, String lastName) {
        if (userCall != null) {
            userCall.cancel();
        }
        if (!loading.isAdded()) {
            loading.show(activity.getSupportFragmentManager(), "aptivada loading");
        }

        // Stays null unless both the attribute key and the value are non-empty.
        Map<String, Object> custom = null;
        if (regAttributeKey != null && !regAttributeKey.isEmpty()
                && regAttributeValue != null && !regAttributeValue.isEmpty()) {
            custom = Collections.singletonMap(regAttributeKey, regAttributeValue);
        }

        userCall = service.signUp(apiKey, new AptivadaService.NewUserRequest(accountId, new AptivadaService.NewUser(
                firstName,
                lastName,
                email,
                password,
                countryCode,
                zipCode,
                emailOptIn,
                custom
        )));
        userCall.enqueue(new Callback<AptivadaService.UserResponse>() {
            @Override
            public void onResponse(@NonNull Call<AptivadaService.UserResponse> call, @NonNull Response<AptivadaService.UserResponse> response) {
                userCall = null;

                if (response.isSuccessful()) {
                    AptivadaService.UserResponse responseBody = response.body();

                    if (responseBody != null && responseBody.isSuccess() && responseBody.getUser() != null) {
                        onUserLoggedIn(responseBody.getUser().getId(), responseBody.getUser().getEmail(), responseBody.getAccessToken());

                        if (loading.isAdded()) {
                            loading.dismissAllowingStateLoss();
                        }

                        updateCurrentUserView();
                        onUserLevelChanged();
                        closeLogin();

                    } else if (responseBody != null && responseBody.getMessage() != null) {
                        if (loading.isAdded()) {
                            loading.dismissAllowingStateLoss();
                        }
                        AlertDialogFragment.newInstance(responseBody.getMessage(), false)
                                .show(activity.getSupportFragmentManager(), "alert");

                    } else {
                        if (loading.isAdded()) {
                            loading.dismissAllowingStateLoss();
                        }
                        AlertDialogFragment.newInstance(R.string.aptivada_login_failed, false)
                                .show(activity.getSupportFragmentManager(), "alert");
                    }

                } else {
                    Log.w(TAG, "Verify Credentials Failed: " + response.code() + " " + response.message());
                    if (loading.isAdded()) {
                        loading.dismissAllowingStateLoss();
                    }
                    AlertDialogFragment.newInstance(R.string.aptivada_login_failed, false)
                            .show(activity.getSupportFragmentManager(), "alert");
                }
            }

            @Override
            public void onFailure(@NonNull Call<AptivadaService.UserResponse> call, @NonNull Throwable t) {
                if (!call.isCanceled()) {
                    userCall = null;
                    Log.w(TAG, "Verify Credentials Failed", t);
                    if (loading.isAdded()) {
                        loading.dismissAllowingStateLoss();
                    }
                    AlertDialogFragment.newInstance(R.string.aptivada_login_failed, false)
                            .show(activity.getSupportFragmentManager(), "alert");
                }
            }
        });
    }

    /**
     * Adds the email login screen only after startSession has stored a container and while no
     * login fragment is showing. This makes repeated calls harmless. Unlike showWelcome, it uses a
     * plain commit.
     */
    void showEmailLogin() {
        if (loginFragmentContainerId != 0 && loginFragment == null) {
            loginFragment = AptivadaLoginFragment.newLoginInstance();
            loginFragment.setAptivadaClient(this);
            activity.getSupportFragmentManager().beginTransaction()
                    .add(loginFragmentContainerId, loginFragment)
                    .commit();

            provider.loginStarted();
        }
    }

    /**
     * Stores noon of the day that lies the given number of days ahead. Example: a call at 9pm on
     * the 1st with 30 days stores noon on the 31st. initializeSession prompts only once that
     * stored time is before noon of the current day, so the prompt first appears on the 32nd.
     */
    private void remindLater(int days) {
        Calendar cal = noonToday();
        cal.add(Calendar.DAY_OF_MONTH, days);
        sharedPreferences.edit()
                .putLong("re", cal.getTimeInMillis())
                .apply();

        closeLogin();
    }

    private void updateCurrentUserView() {
        if (loyaltyFragment != null) {
            loyaltyFragment.onUserLoggedIn(email);
        }
    }

    /**
     * Uses the id from the response when it is non-empty, and otherwise reads it from the access
     * token. It updates the fields and the preferences together so that a restart restores the
     * same user.
     */
    private void onUserLoggedIn(String id, String email, String accessToken) {
        if (id == null || id.isEmpty()) {
            id = idFromAccessToken(accessToken);
        }

        this.id = id;
        this.email = email;
        this.accessToken = accessToken;

        sharedPreferences.edit()
                .putString("id", this.id)
                .putString("em", this.email)
                .putString("at", this.accessToken)
                .apply();
    }

    /**
     * Sends the configured attribute to the user record as a separate request. The call is not
     * kept in a field, so endSession does not cancel it, and its result is only logged.
     */
    private void setUserAttributes() {
        if (accessToken != null
                && regAttributeKey != null && !regAttributeKey.isEmpty()
                && regAttributeValue != null && !regAttributeValue.isEmpty()) {
            service.updateUser(apiKey, AptivadaService.UpdateUserRequest.authorizationHeader(accessToken),
                    new AptivadaService.UpdateUserRequest(accountId, Collections.singletonMap(regAttributeKey, regAttributeValue)))
                    .enqueue(new Callback<AptivadaService.UpdateUserResponse>() {
                        @Override
                        public void onResponse(@NonNull Call<AptivadaService.UpdateUserResponse> call,
                                               @NonNull Response<AptivadaService.UpdateUserResponse> response) {
                            if (response.isSuccessful()) {
                                AptivadaService.UpdateUserResponse responseBody = response.body();

                                if (responseBody != null) {
                                    Log.d(TAG, "setUserAttributes: " + (responseBody.isSuccess() ? "success" : "failed - " + responseBody.getMessage()));
                                } else {
                                    Log.d(TAG, "setUserAttributes: null response");
                                }
                            } else {
                                Log.d(TAG, "setUserAttributes: failed - " + response.code() + " " + response.message());
                            }
                        }

                        @Override
                        public void onFailure(@NonNull Call<AptivadaService.UpdateUserResponse> call, @NonNull Throwable t) {
                            if (!call.isCanceled()) {
                                Log.d(TAG, "setUserAttributes: failed", t);
                            }
                        }
                    });
        }
    }

    /**
     * A stored token starts the session with no prompt and refreshes the loyalty view. Without a
     * token, the prompt is shown only when show-on-launch is on and the stored reminder is before
     * noon today. A missing "re" reads as 0, the epoch, so a user who never deferred is prompted.
     */
    private void initializeSession() {
        if (accessToken != null) {
            updateCurrentUserView();
            provider.onSessionStarted(false);

        } else {
            boolean showDialog = false;

            if (shouldShowOnLaunch) {
                Calendar deferUntil = Calendar.getInstance();
                deferUntil.setTimeInMillis(sharedPreferences.getLong("re", 0));
                if (deferUntil.before(noonToday())) {
                    showDialog = true;
                }
            }

            provider.onSessionStarted(showDialog);
        }
    }

    /**
     * Reads the id and email only when a token is stored, and falls back to an empty email. If the
     * id is missing, it is taken from the token and written back so that later loads find it
     * directly.
     */
    private void loadUserFromPrefs() {
        accessToken = sharedPreferences.getString("at", null);
        if (accessToken != null) {
            id = sharedPreferences.getString("id", null);
            email = sharedPreferences.getString("em", "");

            if (id == null || id.isEmpty()) {
                id = idFromAccessToken(accessToken);
                Log.d(TAG, "id was missing but extracted from access token as " + id);

                if (id != null && !id.isEmpty()) {
                    sharedPreferences.edit().putString("id", id).apply();
                }
            }
        }
    }

    /**
     * Treats the token as a JWT. It base64url-decodes the second dot-separated segment and parses
     * the result as JSON to read the user id. It returns null when the token has no second
     * segment, when the JSON does not parse, or when the payload has no user.
     */
    private static String idFromAccessToken(String accessToken) {
        String[] segments = accessToken.split("\\.");
        if (segments.length > 1) {
            byte[] data = Base64.decode(segments[1], Base64.URL_SAFE);
            String json = new String(data, StandardCharsets.UTF_8);
            try {
                AptivadaService.JwtPayload payload = new Gson().fromJson(json, AptivadaService.JwtPayload.class);
                if (payload != null && payload.getUser() != null) {
                    return payload.getUser().getId();
                }
            } catch (JsonSyntaxException e) {
                // Ignore
            }
        }

        return null;
    }

    /**
     * Gives today's date at 12:00:00.000 local time. Reminder times and the launch check both use
     * this, so their comparisons depend only on the date and not on the time of day.
     */
    private static Calendar noonToday() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 12);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    /**
     * Defers showing an alert to the main looper. When it runs, it dismisses the shared progress
     * dialog and then shows the alert. The dismiss is not guarded by isAdded.
     */
    private class ShowDialogFragmentRunnable implements Runnable {

        private final DialogFragment dialogFragment;

        ShowDialogFragmentRunnable(DialogFragment dialogFragment) {
            this.dialogFragment = dialogFragment;
        }

        void post() {
            handler.post(this);
        }

        @Override
        public void run() {
            loading.dismissAllowingStateLoss();
            dialogFragment.show(activity.getSupportFragmentManager(), "alert");
        }
    }
}
