/*
 * Checks the sleep timer two ways. Through the UI, choosing fifteen minutes while the stream plays
 * schedules alarms that stop playback when the time runs out. Directly through SleepTimer's static
 * methods, it checks each option's length, the whole minutes shown and expiry. Time moves only
 * when the test advances ShadowSystemClock, so alarm times and remaining times follow the test's
 * own steps.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.ListView;
import android.widget.TextView;

import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.SleepTimer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

// the sleep timer's classes are instrumented so that they read the clock Robolectric moves
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaSessionRelay.Session.class, MediaSessionRelay.Controller.class, MediaSessionRelay.Controls.class},
        instrumentedPackages = {"com.quavaren.wallaby.SleepTimer", "com.quavaren.wallaby.feature.SleepTimer"})
public class SleepTimerTest {

    @Before
    public void setUp() {
        AppRunner.startServer();
    }

    @Test
    public void fifteenMinutesChosenInTheSleepTimerStopThePlayingStreamWhenTheyRunOut() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppRunner.idleUntil(() -> activity._appConfig != null && activity.findViewById(R.id.audioPlayerPlayButton) != null);
        MediaControllerCompat session = AudioPlayerTest.sessionOfMediaService();
        activity.findViewById(R.id.audioPlayerPlayButton).performClick();
        // Playback must already be running before the timer is chosen, so the later stop can be
        // traced to the timer.
        AppRunner.runClockUntil(() -> session.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING);

        activity._appConfig.getFeaturesOfType(Feature.FeatureType.SLEEP_TIMER).get(0).onSelected(activity, activity);
        shadowOf(Looper.getMainLooper()).idle();
        // Reads the clock just before the choice, to measure how long the alarms run.
        long chosenAt = ShadowSystem.currentTimeMillis();
        // Position 1 in the list is the fifteen-minute choice.
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.sleepTimerList)).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();

        // the receiver re-arms its alarm each minute until the time runs out, then stops playback
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        // Each pass jumps the clock to the next alarm's trigger time, fires that alarm and drains
        // the looper so the receiver can arm the next one. The loop ends once no alarm is pending.
        for (ScheduledAlarm alarm; (alarm = alarms.peekNextScheduledAlarm()) != null; ) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(alarm.triggerAtTime - ShadowSystem.currentTimeMillis()));
            alarms.fireAlarm(alarm);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // within a second: the player's threads may move the shared clock on by a few milliseconds
        assertEquals(15 * 60 * 1000, ShadowSystem.currentTimeMillis() - chosenAt, 1000);
        // Delivers service intents started so far before waiting for the session to report
        // stopped.
        AudioPlayerTest.deliverStartedIntents();
        AppRunner.runClockUntil(() -> session.getPlaybackState().getState() == PlaybackStateCompat.STATE_STOPPED);
    }

    @Test
    public void eachOptionSetsItsMinutesTheScreenShowsWholeMinutesLeftAndAnExpiredTimerTurnsOff() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences settings = app.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // Indexed by option number. Index 0 is skipped because the loop starts at 1. For example,
        // option 3 gives 60 × 60 × 1000 = 3 600 000 ms.
        int[] minutes = {0, 15, 30, 60, 90, 120};
        for (int option = 1; option < minutes.length; option++) {
            SleepTimer.setSleepTimer(app, settings, option);
            assertEquals(minutes[option] * 60 * 1000L, SleepTimer.getTimeRemaining(settings));
        }

        SleepTimer.setSleepTimer(app, settings, 1);
        // After 61 s of a 900 s timer, 839 s remain, which is 14 × 60 − 1.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        assertEquals(14 * 60 - 1, SleepTimer.getSecondsRemaining(app, settings));
        Robolectric.buildActivity(SleepTimerActivity.class).setup();
        TextView remaining = ShadowDialog.getLatestDialog().findViewById(R.id.sleepTimerTimeRemaining);
        // 839 s is 13 whole minutes and 59 s, and only whole minutes are shown, so the text reads
        // 13.
        assertEquals("13 minutes remaining", remaining.getText().toString());

        // Fourteen more minutes, 840 s, passes the 839 s left. The time reads 0 and the setting
        // falls back to option 0.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(14));
        assertEquals(0, SleepTimer.getSecondsRemaining(app, settings));
        assertEquals(0, SleepTimer.getSetting(settings));
    }
}
