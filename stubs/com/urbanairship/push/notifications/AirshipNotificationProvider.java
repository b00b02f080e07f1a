// Stand-in for the Airship (Urban Airship) SDK's com.urbanairship.push.notifications.AirshipNotificationProvider
// (not served on Maven Central): the hook an app overrides to extend the notification of a push.
package com.urbanairship.push.notifications;

import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.urbanairship.AirshipConfigOptions;

public class AirshipNotificationProvider {

    public AirshipNotificationProvider(Context context, AirshipConfigOptions configOptions) {
    }

    protected NotificationCompat.Builder onExtendBuilder(Context context, NotificationCompat.Builder builder, NotificationArguments arguments) {
        return builder;
    }
}
