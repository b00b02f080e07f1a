// Stand-in for the Airship (Urban Airship) SDK's com.urbanairship.push.notifications.NotificationArguments
// (not served on Maven Central): the arguments of a push notification, passed to onExtendBuilder.
package com.urbanairship.push.notifications;

public class NotificationArguments {
}
