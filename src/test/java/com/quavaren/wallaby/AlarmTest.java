/*
 * Checks the alarm feature end to end, from picking a time in the UI through the exact-alarm
 * permission to the fired alarm starting the station stream. It also checks how the next alarm
 * time is chosen from the active weekdays and how the time reads in twelve-hour form.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.quavaren.wallaby.feature.Feature;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaSessionRelay.Session.class, MediaSessionRelay.Controller.class, MediaSessionRelay.Controls.class})
public class AlarmTest {

    @Before
    public void setUp() {
        // Each test needs the config server and the bound services before any activity starts.
        AppRunner.startServer();
    }

    @Test
    public void anAlarmSetForHalfPastSevenStartsTheStationStreamWhenItFires() {
        MainActivity activity = AppRunner.start();
        MediaControllerCompat session = AudioPlayerTest.sessionOfMediaService();

        // Selecting the first alarm feature opens its screen, and the looper has to idle before
        // its views can be found.
        activity._appConfig.getFeaturesOfType(Feature.FeatureType.ALARM).get(0).onSelected(activity, activity);
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.alarmTimeContainer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The time container's click opened a time picker, which is the latest dialog shown.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(7, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the alarm stays off and the app asks for exact alarms, which the user allows
        activity.findViewById(R.id.alarmToggleButton).performClick();
        // While exact alarms are not allowed, the first toggle only sends the user to the system
        // setting that allows them.
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(activity).getNextStartedActivity().getAction());
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        activity.findViewById(R.id.alarmToggleButton).performClick();

        // The name is fully qualified because AlarmManager in this package is the app's own class,
        // which the next test uses.
        ShadowAlarmManager alarms = shadowOf((android.app.AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        Calendar firesAt = Calendar.getInstance();
        firesAt.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(7, firesAt.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, firesAt.get(Calendar.MINUTE));

        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        AudioPlayerTest.deliverStartedIntents();
        // Playback starts asynchronously, so the clock runs until the session reports playing. The
        // title is then the station's name.
        AppRunner.runClockUntil(() -> session.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING);
        assertEquals("WXYZ", session.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE));
    }

    @Test
    public void theNextAlarmIsOnTheNearestChosenDayWhoseTimeHasNotPassedAndItsTimeReadsInTwelveHours() {
        Application app = RuntimeEnvironment.getApplication();
        AlarmManager alarm = new AlarmManager(app);
        Calendar now = Calendar.getInstance();
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so this gives the 0 to 6 index that active days
        // use.
        int today = now.get(Calendar.DAY_OF_WEEK) - 1;
        alarm.setAlarmTime(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));  // a time that has just passed

        // With no active days set, the next alarm is tomorrow at this minute.
        assertEquals(inDays(now, 1), alarm.getNextAlarm().getTimeInMillis());
        alarm.setAlarmActiveDays(List.of(today));
        // When only today is chosen and today's time has passed, the next alarm is a week ahead.
        assertEquals(inDays(now, 7), alarm.getNextAlarm().getTimeInMillis());
        alarm.setAlarmActiveDays(List.of((today + 1) % 7, (today + 3) % 7));
        // Of tomorrow and three days on, the nearer one wins.
        assertEquals(inDays(now, 1), alarm.getNextAlarm().getTimeInMillis());
        alarm.setAlarmActiveDays(List.of((today + 6) % 7));
        // Today plus six, modulo 7, is yesterday's weekday. For a Wednesday (3) that is Tuesday
        // (2), six days ahead.
        assertEquals(inDays(now, 6), alarm.getNextAlarm().getTimeInMillis());

        alarm.setAlarmTime(0, 5);
        // Hour 0 reads as 12 am and hour 12 as 12 pm. Hour 18 reads as 6 pm, with no leading zero.
        assertEquals("12:05 am", alarm.getAlarmTimeString());
        alarm.setAlarmTime(12, 0);
        assertEquals("12:00 pm", alarm.getAlarmTimeString());
        alarm.setAlarmTime(18, 30);
        assertEquals("6:30 pm", alarm.getAlarmTimeString());
    }

    // The expected alarm time some days ahead at the same hour and minute, with seconds and
    // milliseconds zeroed because alarms fall on the minute.
    private static long inDays(Calendar now, int days) {
        Calendar then = (Calendar) now.clone();
        then.add(Calendar.DATE, days);
        then.set(Calendar.SECOND, 0);
        then.set(Calendar.MILLISECOND, 0);
        return then.getTimeInMillis();
    }
}
