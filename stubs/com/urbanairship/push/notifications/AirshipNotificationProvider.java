// Stand-in for the Airship (Urban Airship) SDK's com.urbanairship.push.notifications.AirshipNotificationProvider
// (not served on Maven Central): the hook an app overrides to extend the notification of a push; the stand-in's
// PushManager has each push's notification made through createNotification.
package com.urbanairship.push.notifications;

import android.app.Notification;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.urbanairship.AirshipConfigOptions;

public class AirshipNotificationProvider {

    public AirshipNotificationProvider(Context context, AirshipConfigOptions configOptions) {
    }

    public Notification createNotification(Context context, NotificationCompat.Builder builder, NotificationArguments arguments) {
        return onExtendBuilder(context, builder, arguments).build();
    }

    protected NotificationCompat.Builder onExtendBuilder(Context context, NotificationCompat.Builder builder, NotificationArguments arguments) {
        return builder;
    }
}
