// Stand-in for the Airship (Urban Airship) SDK's com.urbanairship.push.PushManager (not served on Maven
// Central): keeps the user-notifications flag and the notification provider in memory.
package com.urbanairship.push;

import com.urbanairship.push.notifications.AirshipNotificationProvider;

public class PushManager {

    private boolean _userNotificationsEnabled;
    private AirshipNotificationProvider _notificationProvider;

    public void setUserNotificationsEnabled(boolean enabled) {
        _userNotificationsEnabled = enabled;
    }

    public boolean getUserNotificationsEnabled() {
        return _userNotificationsEnabled;
    }

    public void setNotificationProvider(AirshipNotificationProvider provider) {
        _notificationProvider = provider;
    }
}
