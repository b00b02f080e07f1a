/*
 * Checks that the call, email and text features, each fired through onSelected, start intents
 * carrying the configured number, address, subject or body, and that quit finishes the activity.
 * The stub server is started before the test, and its app config is reset with null afterwards.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.quavaren.wallaby.feature.Feature;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.ConfigServer;

@RunWith(RobolectricTestRunner.class)
public class OneTapFeaturesTest {

    @Before
    public void setUp() {
        AppRunner.startServer();
    }

    @After
    public void tearDown() {
        ConfigServer.useAppConfig(null);
    }

    @Test
    public void callMailAndTextOpenTheirAppsWithTheConfiguredValuesAndQuitLeaves() {
        MainActivity activity = AppRunner.start();

        AppRunner.feature(activity, Feature.FeatureType.CALL_PHONE_NUMBER).onSelected(activity, activity);
        // Each getNextStartedActivity takes the oldest unread started intent, so these checks must
        // follow the order of the selections.
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5551234567", dial.getDataString());

        AppRunner.feature(activity, Feature.FeatureType.SEND_EMAIL).onSelected(activity, activity);
        // The email intent is started inside an outer intent, so the real one is read from its
        // EXTRA_INTENT.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:studio@radio.example", mail.getDataString());
        assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        AppRunner.feature(activity, Feature.FeatureType.SMS_PHONE_NUMBER).onSelected(activity, activity);
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("sms:55555", sms.getDataString());
        // The message text travels in the "sms_body" extra, not in a standard Intent key.
        assertEquals("WIN", sms.getStringExtra("sms_body"));

        AppRunner.feature(activity, Feature.FeatureType.QUIT).onSelected(activity, activity);
        // Quitting only starts finishing, so isFinishing is checked rather than destruction.
        assertTrue(activity.isFinishing());
    }
}
