/*
 * Signs members in to Aptivada and Gigya through the app's loyalty screens, each against its own
 * local server. It covers e-mail login with a wrong password and then the right one, Gigya social
 * login for a known member and sign-up for a new one, and the sign-up prompt when no free plays
 * remain. signInByEmail runs both e-mail flows, with the config, the message and the view ids as
 * its parameters. socialLogin acts as the browser: it reads the login page's redirect and hands it
 * to MainActivity as a new intent. ConscryptMode OFF keeps Robolectric from installing Conscrypt
 * as the security provider.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import aptivada.AptivadaApi;
import gigya.GigyaApi;
import server.ConfigServer;

/** Aptivada and Gigya sign-in, each against its stand-in (stubs/aptivada, stubs/gigya) behind the https front. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class LoyaltyLoginTest {

    @Before
    public void setUp() throws Exception {
        AppRunner.startServer();
        AptivadaApi.start();
        GigyaApi.start();
        // Retrofit answers on the main thread only on Android, which it tells by the VM's name when it first loads
        String vm = System.getProperty("java.vm.name");
        // The property is changed only while the class loads.
        System.setProperty("java.vm.name", "Dalvik");
        // Initializing the class here, while the property reads Dalvik, settles its platform
        // choice; the real VM name is then restored for all other code.
        Class.forName("retrofit2.Platform", true, getClass().getClassLoader());
        System.setProperty("java.vm.name", vm);
    }

    @After
    public void tearDown() {
        // Only the config choice is reset between tests.
        ConfigServer.useAppConfig(null);
    }

    @Test
    public void anAptivadaMemberSignsInByEmailAndAWrongPasswordShowsTheLoginError() {
        // The Aptivada error comes from an app string resource rather than from the service.
        signInByEmail("login-aptivada.json", R.id.auth0LoyaltyLoginEmailButton,
                RuntimeEnvironment.getApplication().getString(R.string.aptivada_login_failed),
                R.id.auth0LoyaltyEmail, R.id.auth0LoyaltyLogOutButton);
    }

    @Test
    public void aGigyaMemberSignsInByEmailAndAWrongPasswordShowsTheServiceError() {
        // Gigya's wrong-password error is the service's own message.
        signInByEmail("login-gigya.json", R.id.gigyaLoyaltyLoginEmailButton, "Invalid LoginID",
                R.id.gigyaLoyaltyEmail, R.id.gigyaLoyaltyLogOutButton);
    }

    @Test
    public void aKnownGigyaSocialMemberSignsInAndANewOneSignsUpThroughTheSocialFormPrefilledByTheProvider() throws IOException {
        ConfigServer.useAppConfig("login-gigya.json");
        MainActivity activity = AppRunner.start();
        activity._appConfig.getRegistrationFeature().onSelected(activity, activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("My account", "Join the club"), AppRunner.menuNames(activity));

        // A Facebook login for a member the server knows ends signed in, with the provider shown
        // after the e-mail.
        socialLogin(activity, R.id.gigyaLoyaltyLoginFacebookButton);
        AppRunner.idleUntil(() -> activity.getRegistrationClient().isLoggedIn());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("bob@example.com (Facebook)", ((TextView) activity.findViewById(R.id.gigyaLoyaltyEmail)).getText().toString());
        assertEquals(Arrays.asList("My account", "Members area"), AppRunner.menuNames(activity));
        // Logging out updates the menu at once, with no idle needed.
        activity.findViewById(R.id.gigyaLoyaltyLogOutButton).performClick();
        assertEquals(Arrays.asList("My account", "Join the club"), AppRunner.menuNames(activity));

        // A Google login for an unknown member leads instead to the social sign-up form, prefilled
        // from the provider's profile.
        socialLogin(activity, R.id.gigyaLoyaltyLoginGoogleButton);
        // The form's views can exist before the form is shown, so visibility is awaited as well.
        AppRunner.idleUntil(() -> activity.findViewById(R.id.gigyaSignupSocialEmail) != null
                && activity.findViewById(R.id.gigyaSignupSocialEmail).isShown());
        assertEquals("cat@example.com", ((TextView) activity.findViewById(R.id.gigyaSignupSocialEmail)).getText().toString());
        assertEquals("Kim", ((TextView) activity.findViewById(R.id.gigyaSignupSocialLastName)).getText().toString());
        // The birthday is shown on its button, prefixed with DOB.
        assertEquals("DOB: 1990-05-04", ((TextView) activity.findViewById(R.id.gigyaSignupSocialSetBirthdayButton)).getText().toString());
        // Submitting without a zip code is refused with the invalid-zip message.
        activity.findViewById(R.id.gigyaSignupSocialSubmitButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.triton_signup_invalid_zipcode),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        ((EditText) activity.findViewById(R.id.gigyaSignupSocialZipCode)).setText("55403");
        // With the zip code filled, the sign-up completes and the member is signed in as the
        // Google user.
        activity.findViewById(R.id.gigyaSignupSocialSubmitButton).performClick();
        AppRunner.idleUntil(() -> activity.getRegistrationClient().isLoggedIn());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("cat@example.com (Google)", ((TextView) activity.findViewById(R.id.gigyaLoyaltyEmail)).getText().toString());
        assertEquals(Arrays.asList("My account", "Members area"), AppRunner.menuNames(activity));
    }

    @Test
    public void aListenerWithNoFreePlaysLeftIsAskedToSignUpAndSignUpOpensTheLogin() {
        // Three recorded stream plays are written before the activity starts, which under this
        // config leaves none.
        RuntimeEnvironment.getApplication().getSharedPreferences("RegistrationClientBasePrefs", Context.MODE_PRIVATE)
                .edit().putInt("stream_plays", 3).commit();
        ConfigServer.useAppConfig("login-aptivada.json");
        // Built directly rather than through AppRunner.start; the wait is for the player's play
        // button.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppRunner.idleUntil(() -> activity.findViewById(R.id.audioPlayerPlayButton) != null);

        activity.findViewById(R.id.audioPlayerPlayButton).performClick();
        AppRunner.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("No plays left", ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        // The positive button opens the login screen, recognized by its e-mail button.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.auth0LoyaltyLoginEmailButton).getVisibility());
    }

    /**
     * Opens the registration feature of the config and its e-mail login: a wrong password shows the error, the right
     * one signs the member in and the loyalty screen shows the e-mail and the log-out button.
     */
    private static void signInByEmail(String config, int loginEmailButton, String error, int email, int logOutButton) {
        // Selecting the feature and clicking the e-mail button each need an idle before their
        // fragments show.
        ConfigServer.useAppConfig(config);
        MainActivity activity = AppRunner.start();
        activity._appConfig.getRegistrationFeature().onSelected(activity, activity);
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(loginEmailButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The wrong password goes first, and the helper closes its alert so that the right one can
        // follow.
        assertEquals(error, logInAndAwaitAlert(activity, "wrong"));
        AppRunner.logInByEmail(activity, "secret1");
        AppRunner.idleUntil(() -> activity.getRegistrationClient().isLoggedIn());
        shadowOf(Looper.getMainLooper()).idle();
        // The registered user's e-mail is shown, and the log-out button is visible.
        assertEquals("ann@example.com", ((TextView) activity.findViewById(email)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(logOutButton).getVisibility());
    }

    /**
     * Taps a social login button and, as the Custom Tab, opens the login page and follows its redirect back to the
     * app, which Android hands the launcher activity as a new intent.
     */
    private static void socialLogin(MainActivity activity, int button) throws IOException {
        activity.findViewById(button).performClick();
        // The click starts the browser activity, and its data is the login page.
        URL page = new URL(shadowOf(activity).getNextStartedActivity().getData().toString());
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        // Redirects are not followed, which keeps the Location that points back into the app.
        connection.setInstanceFollowRedirects(false);
        // getHeaderField sends the request; the redirect is wrapped as a browsable VIEW intent, as
        // a browser would send it.
        Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(connection.getHeaderField("Location")))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // the browser hands the redirect to the activity that the manifest registers for it
        assertEquals(MainActivity.class.getName(),
                activity.getPackageManager().resolveActivity(redirect, 0).activityInfo.name);
        // onNewIntent is called directly instead of starting the activity again.
        activity.onNewIntent(redirect);
    }

    /** Logs in with the password and returns the message of the alert that follows, closing it. */
    private static String logInAndAwaitAlert(MainActivity activity, String password) {
        AppRunner.logInByEmail(activity, password);
        // Waits for the fragment tagged alert, then idles so that its dialog exists before
        // requireDialog is called.
        AppRunner.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("alert") != null);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment alert = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("alert");
        String message = ((TextView) alert.requireDialog().findViewById(android.R.id.message)).getText().toString();
        // Dismissed and idled so that the fragment is gone before the next login.
        alert.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }
}
