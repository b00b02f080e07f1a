/*
 * Signs members in through OAuth with PKCE and through the Triton e-mail login, each against a
 * local server, and checks the screens and the menu that follow. The OAuth tests register a user
 * with a form POST and open the registration feature through openOAuthLogin. They then act as the
 * browser: signInOnTheLoginPage posts the password to the page the app opened, and the redirect it
 * returns goes back to the activity through newIntent. When signed out, the second menu entry
 * reads Join the club; once logged in, it reads Members area.
 */
package com.quavaren.wallaby;

import static com.quavaren.wallaby.AppRunner.menuNames;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.security.crypto.EncryptedSharedPreferences;

import com.facebook.FacebookSdk;
import com.quavaren.registration.TestAndroidKeyStore;
import com.quavaren.registration.TritonClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import oauth.OAuthServer;
import server.ConfigServer;
import triton.TritonServer;

/** Login and loyalty: one app config per login client, each against its sign-in stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    static {
        // the app's HTTPS client (made with the Application, before @Before) trusts the stand-ins' own certificate
        System.setProperty("javax.net.ssl.trustStore", TritonServer.TLS_STORE.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    @Before
    public void setUp() throws Exception {
        AppRunner.startServer();
        OAuthServer.start();
        // Installed before any activity is built, since the OAuth tokens are kept in
        // EncryptedSharedPreferences, as the refresh-token test shows.
        TestAndroidKeyStore.install();
        TritonServer.start();
    }

    @After
    public void tearDown() {
        // Only the config choice is reset; the servers started in setUp are left running.
        ConfigServer.useAppConfig(null);
    }

    @Test
    public void anOAuthMemberSignsInWithPkceAndTheMenuFollowsTheLoginState() throws IOException {
        // Registers the user with a form POST so that the later sign-in has an account to match.
        post("http://localhost:8093/oauth/register", "username=ann&password=secret1");
        ActivityController<MainActivity> controller = openOAuthLogin();
        MainActivity activity = controller.get();
        assertEquals(Arrays.asList("My account", "Join the club"), menuNames(activity));

        // The login page's redirect comes back as an ACTION_VIEW intent, the way a browser would
        // hand it to the app.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(signInOnTheLoginPage(activity, "secret1"))));
        AppRunner.idleUntil(() -> activity.getRegistrationClient().isLoggedIn());
        // Idling after login lets the loyalty screen update before its views are read.
        shadowOf(Looper.getMainLooper()).idle();

        View logout = activity.findViewById(R.id.button_oauth_loyalty_logout);
        assertEquals(View.VISIBLE, logout.getVisibility());
        // the config's button colour (button_normal) shows, with no theme tint over it
        assertNull(logout.getBackgroundTintList());
        // getCurrent picks the drawable for the button's present state when the background is a
        // state list.
        assertEquals(0xFF1A237E, ((ColorDrawable) logout.getBackground().getCurrent()).getColor());
        assertEquals("You are signed in", ((TextView) activity.findViewById(R.id.text_oauth_loyalty_description)).getText().toString());
        assertEquals(Arrays.asList("My account", "Members area"), menuNames(activity));
    }

    @Test
    public void aWrongOAuthPasswordIsDeniedAndTheUserStaysSignedOut() throws IOException {
        post("http://localhost:8093/oauth/register", "username=ann&password=secret1");
        ActivityController<MainActivity> controller = openOAuthLogin();
        MainActivity activity = controller.get();

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(signInOnTheLoginPage(activity, "wrong"))));
        // The wait accepts any dialog; its message must then be the permission-denied string.
        AppRunner.idleUntil(() -> ShadowDialog.getLatestDialog() != null);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.oauth_permission_denied),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The menu is unchanged, so the failed attempt left the user signed out.
        assertEquals(Arrays.asList("My account", "Join the club"), menuNames(activity));
    }

    @Test
    public void aReturningOAuthMemberIsSignedInByTheRotatedRefreshTokenAndAnUnknownOneAsksToSignInAgain() throws Exception {
        post("http://localhost:8093/oauth/register", "username=ann&password=secret1");
        ActivityController<MainActivity> first = openOAuthLogin();
        first.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(signInOnTheLoginPage(first.get(), "secret1"))));
        AppRunner.idleUntil(() -> first.get().getRegistrationClient().isLoggedIn());
        // The first activity is taken down fully, which leaves only what it stored.
        first.pause().stop().destroy();
        // Opens the same encrypted file with the same key and value schemes, so the stored entries
        // can be read here; rt holds the refresh token.
        SharedPreferences prefs = EncryptedSharedPreferences.create("OAuthPrefs", "OAuthPrefs", first.get(),
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
        String signInToken = prefs.getString("rt", null);

        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The second launch signs in with that token, and the server rotates it, so a changed rt
        // shows that the refresh ran. Passing the old value as the default keeps a missing entry
        // from counting as a change.
        AppRunner.idleUntil(() -> !signInToken.equals(prefs.getString("rt", signInToken)));
        assertTrue(second.getRegistrationClient().isLoggedIn());
        assertEquals(Arrays.asList("My account", "Members area"), menuNames(second));

        // commit writes synchronously, so the next activity reads the unknown token.
        prefs.edit().putString("rt", "unknown-token").commit();
        MainActivity third = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The unknown token is refused, which leads to the refresh-failed message while the app
        // stays signed out.
        AppRunner.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(third.getString(R.string.oauth_refresh_failed),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertFalse(third.getRegistrationClient().isLoggedIn());
    }

    @Test
    public void aTritonMemberSignsInWithEmailAndAWrongPasswordShowsTheServiceError() throws Exception {
        // what the Facebook SDK's FacebookInitProvider does at app start in a manifest-merged build
        FacebookSdk.setApplicationId("1234567890");
        FacebookSdk.setClientToken("test-client-token");
        FacebookSdk.sdkInitialize(RuntimeEnvironment.getApplication());
        // The Triton login uses its own config.
        ConfigServer.useAppConfig("login-triton.json");
        MainActivity activity = AppRunner.start();
        // Waits for the Triton client's site name before opening the feature.
        AppRunner.idleUntil(() -> ((TritonClient) activity.getRegistrationClient()).getSiteName() != null);
        activity._appConfig.getRegistrationFeature().onSelected(activity, activity);
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.tritonLoyaltyLoginEmailButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The first attempt uses a wrong password, and the dialog shows the service's own error
        // text.
        AppRunner.logInByEmail(activity, "wrong");
        // Both the dialog and its message view are awaited before the text is read.
        AppRunner.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null);
        assertEquals("The username or password is incorrect.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // Dismissed so that the retry starts with no dialog showing.
        ShadowDialog.getLatestDialog().dismiss();

        AppRunner.logInByEmail(activity, "secret1");
        AppRunner.idleUntil(() -> activity.getRegistrationClient().isLoggedIn());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ann@example.com", ((TextView) activity.findViewById(R.id.tritonLoyaltyEmail)).getText().toString());
        assertEquals(Arrays.asList("My account", "Members area"), menuNames(activity));
    }

    /** Starts the app on login-oauth.json and opens the REGISTRATION feature. */
    private static ActivityController<MainActivity> openOAuthLogin() {
        // The config is set before the activity is built, and the feature is read only once
        // _appConfig has arrived.
        ConfigServer.useAppConfig("login-oauth.json");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        AppRunner.idleUntil(() -> activity._appConfig != null);
        activity._appConfig.getRegistrationFeature().onSelected(activity, activity);
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Taps the login button and, as the browser, submits the member's password on the page it opens: returns the redirect. */
    private static String signInOnTheLoginPage(MainActivity activity, String password) throws IOException {
        // The login button starts another activity, and its data URI is the authorization page.
        activity.findViewById(R.id.button_oauth_loyalty_login).performClick();
        Uri page = shadowOf(activity).getNextStartedActivity().getData();
        // The password is URL-encoded into the form body; the answer is a redirect whose Location
        // the caller returns.
        HttpURLConnection connection = post(page.toString(), "username=ann&password=" + URLEncoder.encode(password, "UTF-8"));
        return connection.getHeaderField("Location");
    }

    private static HttpURLConnection post(String url, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so a 3xx answer keeps its Location header for the caller.
        connection.setInstanceFollowRedirects(false);
        // Writing a body makes HttpURLConnection send the request as a POST.
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // Sends the request and waits for the status; the connection is returned open so that its
        // headers can still be read.
        connection.getResponseCode();
        return connection;
    }
}
