/*
 * Base for registration clients: subclasses supply the session, login state, loyalty fragment and
 * back-key handling, while this class decides feature availability by user level and counts
 * anonymous stream and podcast plays. Play counts live in a private SharedPreferences file and are
 * cleared by onUserLevelChanged once the user is logged in. checkAndIncrementPlay and
 * getRemainingStreamPlays both depend on isLoggedIn through isPlayLimited, so the limits apply
 * only to anonymous users.
 */
package com.quavaren.registration;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.quavaren.wallaby.data.PlayLimitPrompt;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.Registration;

public abstract class RegistrationClient {

    /**
     * User-level values compared against Feature.getUserLevel in isFeatureAvailable.
     */
    protected final String USER_LEVEL_LOGGED_IN = "loggedin";
    protected final String USER_LEVEL_LOGGED_OUT = "loggedout";

    protected final Registration feature;
    protected final RegistrationFeatureProvider provider;
    protected final FragmentActivity activity;
    private final SharedPreferences sharedPreferences;

    protected RegistrationClient(FragmentActivity activity, RegistrationFeatureProvider provider, Registration feature) {
        this.activity = activity;
        this.provider = provider;
        this.feature = feature;
        // Counters persist across launches in this private preferences file, under the keys
        // stream_plays and podcast_plays.
        this.sharedPreferences = activity.getSharedPreferences("RegistrationClientBasePrefs", Context.MODE_PRIVATE);
    }

    /**
     * Start the registration session.
     *
     * @param welcomeContent The welcome content to display.
     */
    public abstract void startSession(int welcomeContent);

    /**
     * Show the welcome page.
     *
     * @param welcomeContent The welcome content to display.
     */
    public abstract void showWelcome(int welcomeContent);

    /**
     * End the registration session.
     */
    public abstract void endSession();

    /**
     * Whether a "registered" session is active.
     */
    public abstract boolean isLoggedIn();

    public void onActivityResult(int requestCode, int resultCode, Intent data) {}

    /**
     * Get the loyalty fragment to display.
     */
    public abstract Fragment getLoyaltyFragment();

    /**
     * @return true to indicate the back key was handled by the client.
     */
    public abstract boolean onBackPressed();

    /**
     * An empty level means the feature is open to all; loggedin or loggedout must match the
     * current state, and any other level makes it unavailable. For example, a loggedout feature
     * disappears once isLoggedIn returns true.
     */
    public boolean isFeatureAvailable(Feature feature) {
        String userLevel = feature.getUserLevel();
        if (TextUtils.isEmpty(userLevel)) {
            return true;
        }
        if (USER_LEVEL_LOGGED_IN.equals(userLevel)) {
            return isLoggedIn();
        }
        return USER_LEVEL_LOGGED_OUT.equals(userLevel) && !isLoggedIn();
    }

    public PlayLimitPrompt checkAndIncrementPlay(boolean isPodcast) {
        // A prompt is built only for anonymous users and only when limits are enabled for the
        // matching content type; otherwise null is returned.
        if (isPlayLimited() && ((feature.isStreamLimited() && !isPodcast) ||
                (feature.isPodcastLimited() && isPodcast))) {
            Registration.LimitSettings limitSettings = isPodcast ? feature.getPodcastLimitSettings() : feature.getStreamLimitSettings();
            String key = isPodcast ? "podcast_plays" : "stream_plays";
            // The count is incremented ahead of this play. With a max of 3, stored 0 gives plays 1
            // and remaining 2, stored 2 gives plays 3 and remaining 0, and stored 3 gives plays 4
            // and remaining -1.
            int plays = sharedPreferences.getInt(key, 0) + 1;
            String remaining = String.valueOf(limitSettings.getMaxCount() - plays);
            Log.d("RegistrationClient", "checkAndIncrementPlay: isPodcast = " + isPodcast + ", " + plays + "/" + limitSettings.getMaxCount());

            // Past the limit the last prompt is returned with false and the count is not saved, so
            // it stays at the max and every later call lands here again.
            if (plays > limitSettings.getMaxCount()) {
                // Each [LEFT] in the configured text is replaced with the remaining count; the
                // bracket is escaped because replaceAll takes a regex.
                String message = limitSettings.getLastText().replaceAll("\\[LEFT]", remaining);
                return new PlayLimitPrompt(message, limitSettings.getLastSignUp(), limitSettings.getLastNo(), false);
            }

            sharedPreferences.edit().putInt(key, plays).apply();
            String message;
            String signUp;
            String no;
            // The first play uses the first-prompt texts; every later allowed play uses the middle
            // texts.
            if (plays == 1) {
                message = limitSettings.getFirstText();
                signUp = limitSettings.getFirstSignUp();
                no = limitSettings.getFirstSkip();
            } else {
                message = limitSettings.getMiddleText();
                signUp = limitSettings.getMiddleSignUp();
                no = limitSettings.getMiddleSkip();
            }
            return new PlayLimitPrompt(message.replaceAll("\\[LEFT]", remaining),
                    signUp, no, true);
        }
        Log.d("RegistrationClient", "checkAndIncrementPlay: isPodcast = " + isPodcast + ", not limited");
        return null;
    }

    /**
     * Returns -1 when streams are not limited; otherwise the max minus the stored count, e.g. 3 -
     * 1 = 2 after one play.
     */
    public int getRemainingStreamPlays() {
        if (isPlayLimited() && feature.isStreamLimited()) {
            return feature.getStreamLimitSettings().getMaxCount() - sharedPreferences.getInt("stream_plays", 0);
        }
        return -1;
    }

    public void showFeature(Context context, FeatureSupportInterface fsi) {
        feature.onSelected(context, fsi);
    }

    /**
     * Play limits only apply for anonymous users.
     */
    protected boolean isPlayLimited() {
        return !isLoggedIn();
    }

    /**
     * Counters are cleared only on login, before the provider is notified, so anything the
     * provider reads afterwards sees zero counts and anonymous counting restarts after a later
     * logout.
     */
    protected void onUserLevelChanged() {
        if (isLoggedIn()) {
            sharedPreferences.edit()
                    .remove("stream_plays")
                    .remove("podcast_plays")
                    .apply();
        }
        provider.onUserLevelChanged();
    }

    /**
     * Process registration-related intents.
     */
    public boolean handleIntent(Intent intent) {
        // The base class consumes no intents.
        return false;
    }

    /**
     * Process registration-related web links.
     */
    public String processWebLink(String url) {
        // The base class returns the link unchanged.
        return url;
    }
}
