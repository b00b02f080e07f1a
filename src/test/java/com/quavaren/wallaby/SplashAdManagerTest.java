/*
 * Robolectric tests of the splash ad that ads-splash.json configures: MainActivity shows it as a
 * PrerollDialogFragment tagged "splash ad", and isSplashAdComplete reports false while it shows
 * and runs the callback it was given once the splash completes. One test lets the timeout end it,
 * the other ends it with a tap on its image.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import server.ConfigServer;

@RunWith(RobolectricTestRunner.class)
public class SplashAdManagerTest {

    @Before
    public void setUp() {
        AppRunner.startServer();
        // The activity reads this config at start, so it is chosen before any activity is built.
        ConfigServer.useAppConfig("ads-splash.json");
    }

    @After
    public void tearDown() {
        // Resets the config so other tests get the server's default.
        ConfigServer.useAppConfig(null);
    }

    @Test
    public void theAppHostedSplashImageShowsAtStartAndCompletesAfterItsTimeout() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The splash is added once the config has arrived, so the test waits for its tag.
        AppRunner.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("splash ad") != null);
        PrerollDialogFragment splash = (PrerollDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("splash ad");
        assertTrue(splash.getDialog().isShowing());
        AtomicInteger completed = new AtomicInteger();
        // While the splash shows, the call returns false and holds the callback, which the test
        // then expects to run exactly once.
        assertFalse(activity.isSplashAdComplete(completed::incrementAndGet));

        // Advancing the main looper's clock by five seconds lets the splash's timeout fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, completed.get());
        // Once complete, the call returns true and needs no callback.
        assertTrue(activity.isSplashAdComplete(null));
        // Completion also removes the dialog fragment.
        assertFalse(splash.isAdded());
    }

    @Test
    public void aTapOnTheSplashImageCompletesItOnce() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppRunner.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("splash ad") != null);
        PrerollDialogFragment splash = (PrerollDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("splash ad");
        AtomicInteger completed = new AtomicInteger();
        assertFalse(activity.isSplashAdComplete(completed::incrementAndGet));

        // A tap on the ad image ends the splash without waiting for the timeout.
        splash.getDialog().findViewById(R.id.playerAdImage).performClick();
        // Idling runs the work the tap posted, including the completion callback.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, completed.get());
    }
}
