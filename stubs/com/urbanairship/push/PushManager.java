// Stand-in for the Airship (Urban Airship) SDK's com.urbanairship.push.PushManager (not served on Maven
// Central): keeps the user-notifications flag and the notification provider in memory. Airship's servers and
// the device's push service cannot be had here, so a push arrives through onPushReceived, called the way that
// service would (a test calls it); while user notifications are enabled it is shown as a notification that the
// registered provider extends.
package com.urbanairship.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.urbanairship.push.notifications.AirshipNotificationProvider;
import com.urbanairship.push.notifications.NotificationArguments;

public class PushManager {

    private static final String CHANNEL_ID = "com.urbanairship.push";

    private final Context _context;
    private boolean _userNotificationsEnabled;
    private AirshipNotificationProvider _notificationProvider;
    private int _notificationId;

    public PushManager(Context context) {
        _context = context;
    }

    public void setUserNotificationsEnabled(boolean enabled) {
        _userNotificationsEnabled = enabled;
    }

    public boolean getUserNotificationsEnabled() {
        return _userNotificationsEnabled;
    }

    public void setNotificationProvider(AirshipNotificationProvider provider) {
        _notificationProvider = provider;
    }

    /** A push message arrives: its alert text, and its title or null. */
    public void onPushReceived(String alert, String title) {
        if (!_userNotificationsEnabled) {
            return;
        }
        NotificationManager manager = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Push", NotificationManager.IMPORTANCE_DEFAULT));
        NotificationCompat.Builder builder = new NotificationCompat.Builder(_context, CHANNEL_ID)
                .setSmallIcon(_context.getApplicationInfo().icon)
                .setContentTitle(title)
                .setContentText(alert)
                .setAutoCancel(true);
        manager.notify(++_notificationId, _notificationProvider != null
                ? _notificationProvider.createNotification(_context, builder, new NotificationArguments())
                : builder.build());
    }
}
