/*
 * Robolectric tests of push messaging through Urban Airship as the app sets it up at start: a
 * received push becomes a notification, the settings switch turns user notifications off and on
 * and stores that choice, and the channel's tags come from saved choices or each tag's default.
 * The airship helper fetches the shared UAirship instance for the checks.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import com.quavaren.wallaby.feature.AppSettingsCommon.SettingType;
import com.quavaren.wallaby.feature.Feature;
import com.urbanairship.UAirship;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class WallabyApplicationTest {

    @Before
    public void setUp() {
        // Started before each test so AppRunner.start can load the app config.
        AppRunner.startServer();
    }

    /**
     * Push is set up at the app's start from assets/airshipconfig.properties and a push shows as a notification
     * that the app's CustomNotificationFactory extends; the settings' switch turns it off and on.
     */
    @Test
    public void theSettingsPushSwitchTurnsAirshipsUserNotificationsOffAndOnAndIsKept() {
        // Android 13 and later need this runtime permission before an app may post notifications.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = AppRunner.start();
        // The application reports Urban Airship as its push provider.
        assertEquals(PushProvider.URBAN_AIRSHIP, ((WallabyApplication) activity.getApplication()).getPushMessagingProvider());
        assertTrue(airship().getPushManager().getUserNotificationsEnabled());
        ShadowNotificationManager notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
        airship().getPushManager().onPushReceived("Win tickets at noon", "KTUZ");
        // Exactly one notification is posted, with the push's text as its text, its title as its
        // title and a large icon.
        assertEquals(1, notifications.size());
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals("Win tickets at noon", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("KTUZ", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertNotNull(notification.getLargeIcon());

        AppRunner.feature(activity, Feature.FeatureType.APP_SETTINGS).onSelected(activity, activity);
        // Runs the fragment transaction the settings feature started, so its view exists.
        shadowOf(Looper.getMainLooper()).idle();
        View view = activity.getSupportFragmentManager().findFragmentById(R.id.mainFullscreenContent).requireView();
        SharedPreferences settings = activity.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // The settings row for push is found by its tag; each click flips the switch.
        view.findViewWithTag(SettingType.PUSH_NOTIFICATIONS).performClick();
        assertFalse(airship().getPushManager().getUserNotificationsEnabled());
        // The default passed to getBoolean is the opposite of the expected value, so the assertion
        // proves a value was stored.
        assertFalse(settings.getBoolean("com.quavaren.wallaby.PUSH_MESSAGING_ENABLED", true));
        // With user notifications off, this push adds nothing and the count stays at 1.
        airship().getPushManager().onPushReceived("Traffic on I-35", null);
        assertEquals(1, notifications.size());
        view.findViewWithTag(SettingType.PUSH_NOTIFICATIONS).performClick();
        assertTrue(airship().getPushManager().getUserNotificationsEnabled());
        // Turned back on, both Airship and the stored setting read true.
        assertTrue(settings.getBoolean("com.quavaren.wallaby.PUSH_MESSAGING_ENABLED", false));
    }

    /** At start the channel gets each configured tag that the member chose, or that opts in by default. */
    @Test
    public void theChannelsTagsAreTheSavedChoicesElseTheTagsDefaultOptIn() {
        // Saved before the app starts so setup reads them: "traffic" opted out, "contests" opted
        // in.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putBoolean("com.quavaren.wallaby.URBAN_AIRSHIP_TAG.traffic", false)
                .putBoolean("com.quavaren.wallaby.URBAN_AIRSHIP_TAG.contests", true).apply();
        AppRunner.start();
        // "contests" comes from its saved choice, "news" has no saved choice and opts in by
        // default, and "traffic" is left out by its saved false.
        assertEquals(new HashSet<>(Arrays.asList("news", "contests")), airship().getChannel().getTags());
    }

    /**
     * UAirship.shared hands the instance to a callback; the reference holds it only if that
     * callback has run before the call returns, otherwise null is returned.
     */
    private static UAirship airship() {
        AtomicReference<UAirship> airship = new AtomicReference<>();
        UAirship.shared(airship::set);
        return airship.get();
    }
}
