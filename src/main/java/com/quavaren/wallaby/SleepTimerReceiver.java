/*
 * Drives the sleep timer in the background. Each broadcast reads the timer from the "settings"
 * preferences. While time remains, it re-arms an exact wake-up alarm aimed back at this receiver
 * and updates an ongoing notification; once time is up, it stops media playback and clears the
 * notification. An intent with the cancel action first resets the setting to 0, which then takes
 * the disabled path: the alarm is cancelled and the notification removed. The notification's
 * cancel button sends that action back here, and tapping its body opens SleepTimerActivity. The
 * notification is posted on the channel whose id createNotificationChannel registers.
 */
package com.quavaren.wallaby;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.quavaren.media.service.MediaService;
import com.quavaren.wallaby.feature.SleepTimer;

public class SleepTimerReceiver extends BroadcastReceiver {

    /**
     * Fixed id, so each notify replaces the same notification and clearNotification removes it.
     */
    private static final int NOTIFICATION_ID = 932;

    public static void clearNotification(Context context) {
        final NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        manager.cancel(NOTIFICATION_ID);
    }

    public static void createNotificationChannel(Context context) {
        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            final NotificationChannel channel = new NotificationChannel(
                    context.getString(R.string.feature_sleep_timer_notification_channel_id),
                    context.getString(R.string.feature_sleep_timer_notification_channel_name),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(context.getString(R.string.feature_sleep_timer_notification_channel_description));
            // Low importance and no badge keep the minute-by-minute updates quiet.
            channel.setShowBadge(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            manager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Get shared preferences and alarm manager
        final SharedPreferences sharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Set up pending intent for later
        final Intent broadcastIntent = new Intent(context, SleepTimerReceiver.class);
        // This intent has no action and uses request code 0, so the cancel call below matches the
        // alarm that setExact armed with an equal intent. The cancel button's intent carries an
        // action, so it stays a separate PendingIntent.
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Check for cancel action
        if ("com.quavaren.wallaby.ACTION_CANCEL".equals(intent.getAction())) {
            SleepTimer.setSleepTimer(context, sharedPreferences, 0);
        }

        // A setting of 0 means the timer is off, either from before or because of the cancel
        // action just handled.
        if (SleepTimer.getSetting(sharedPreferences) == 0) {
            // Stop timer if disabled
            if (alarmManager != null) alarmManager.cancel(pendingIntent);
            clearNotification(context);
            return;
        }

        // Repeat timer
        final long remaining = SleepTimer.getTimeRemaining(sharedPreferences);
        // With more than 100 ms left the timer keeps ticking. For example, 150,000 ms left arms
        // the next alarm 60,000 ms ahead and shows 2 minutes, while 45,000 ms left arms it for the
        // exact end.
        if (remaining > 100L) {
            // Update once a minute, or at the end when less than a minute remains
            long nextAlarm = System.currentTimeMillis() + (remaining < 60000L ? remaining : 60000L);
            // RTC_WAKEUP with setExact fires at that wall-clock time even if the device is asleep.
            if (alarmManager != null) alarmManager.setExact(AlarmManager.RTC_WAKEUP, nextAlarm, pendingIntent);
            showNotification(context, remaining);
        } else if (remaining > -2000L) {
            // Time to stop playback
            SleepTimer.setSleepTimer(context, sharedPreferences, 0);
            // An alarm that lands anywhere from 2 seconds late to 100 ms early counts as the end.
            // The setting is reset, playback is stopped and the notification is cleared.
            MediaService.stop(context);
            clearNotification(context);
        } else {
            // Timer expired a while ago, only clear the notification
            clearNotification(context);
        }
    }

    /**
     * Builds an ongoing, publicly visible notification with a cancel action and a content tap that
     * opens the timer screen.
     */
    private void showNotification(Context context, long remaining) {
        // Set up cancel button
        final PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, SleepTimerReceiver.class).setAction("com.quavaren.wallaby.ACTION_CANCEL"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getString(R.string.feature_sleep_timer_notification_channel_id))
                .setContentTitle(context.getString(R.string.app_name))
                .setSmallIcon(R.drawable.ic_sleeptimer)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setShowWhen(false)
                .setContentIntent(createDialogPendingIntent(context))
                .addAction(R.drawable.ic_action_cancel, context.getString(android.R.string.cancel), cancelPendingIntent);

        // Above one minute, the text shows whole minutes rounded down: 150,000 ms shows 2. At
        // 60,000 ms or less, the less-than-one text is used.
        if (remaining > 60000L)
            builder.setContentText(context.getString(R.string.feature_sleep_timer_notification_format, remaining / 60000L));
        else
            builder.setContentText(context.getString(R.string.feature_sleep_timer_notification_less_than_one));

        final NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        manager.notify(NOTIFICATION_ID, builder.build());

    }

    private PendingIntent createDialogPendingIntent(Context context) {
        final Intent intent = new Intent(context, SleepTimerActivity.class);
        // NEW_TASK lets the activity start from a non-activity context, and CLEAR_TASK clears any
        // existing task first.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        return PendingIntent.getActivity(
                context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
