/*
 * Sets up Airship push messaging for the app and keeps Airship's user-notification switch in step
 * with the app's own setting. initializePush builds and validates the Airship config, starts
 * Airship and reports which push provider is active. setPushMessagingEnabled later forwards
 * changes only when that provider is Airship. Notifications are built by a provider that adds the
 * launcher icon as the large image.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;
import com.urbanairship.push.notifications.AirshipNotificationProvider;
import com.urbanairship.push.notifications.NotificationArguments;

public class WallabyApplication extends WallabyCommonApplication {

    @Override
    public void setPushMessagingEnabled(boolean enabled) {
        super.setPushMessagingEnabled(enabled);

        // Changes are forwarded only when Airship was chosen at startup, because otherwise takeOff
        // was never called.
        if (PushProvider.URBAN_AIRSHIP == getPushMessagingProvider()) {
            // The callback form runs once Airship is ready, so it also works while takeOff is
            // still in progress.
            UAirship.shared(airship -> airship.getPushManager().setUserNotificationsEnabled(enabled));
        }
    }

    @Override
    protected PushProvider initializePush(boolean enabled) {
        try {
            AirshipConfigOptions config = new AirshipConfigOptions.Builder()
                    .applyDefaultProperties(this)
                    .setUrlAllowListScopeOpenUrl(new String[]{"*"})
                    .build();
            // An invalid config makes validate throw IllegalArgumentException, which the catch
            // below turns into PushProvider.NONE.
            config.validate();

            UAirship.takeOff(this, config, airship -> {
                PushManager pushManager = airship.getPushManager();

                pushManager.setUserNotificationsEnabled(enabled);
                pushManager.setNotificationProvider(new CustomNotificationFactory(this, config));

                Log.d(WallabyCommonApplication.class.getSimpleName(), "Urban Airship Channel ID: " + airship.getChannel().getId());
            });

            return PushProvider.URBAN_AIRSHIP;
        } catch (IllegalArgumentException e) {
            Log.d(WallabyCommonApplication.class.getSimpleName(), "No Urban Airship: " + e.getMessage());
            return PushProvider.NONE;
        }
    }

    private static class CustomNotificationFactory extends AirshipNotificationProvider {
        CustomNotificationFactory(Context context, AirshipConfigOptions configOptions) {
            super(context, configOptions);
        }

        @Override
        protected NotificationCompat.Builder onExtendBuilder(Context context, NotificationCompat.Builder builder, NotificationArguments arguments) {
            builder = super.onExtendBuilder(context, builder, arguments);
            // The launcher icon is decoded again for each notification and added on top of the
            // builder Airship has already filled in.
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher));
            return builder;
        }
    }
}
