/*
 * Lists the kinds of user and playback events an app may report, and gives a single method for
 * recording one. Each implementation decides where the events go.
 */
package com.quavaren.wallaby;

/**
 * Defines an interface to be implemented by application specific event trackers.
 */
public interface EventTrackerInterface {

    enum EventType {
        ALARM_SET,
        AD_CLICK,
        BUTTON_CLICK,
        DOWNLOAD_CLICK,
        PANEL_CLICK,
        IMAGE_CLICK,
        STREAM_START,
        STREAM_STOP,
        STREAM_RESTART,
        MENU_CLICK,
        REGISTRATION_LOG_IN_EMAIL,
        REGISTRATION_LOG_IN_FACEBOOK,
        REGISTRATION_LOG_IN_TWITTER,
        REGISTRATION_LOG_IN_GOOGLE,
        REGISTRATION_REMIND,
        REGISTRATION_SKIP,
        PLAYER_INFO_BUTTON,
        ANDROID_AUTO_PLAY_STREAM,
        ANDROID_AUTO_PLAY_AUDIO,
        ANDROID_AUTO_CONNECTED,
        ANDROID_AUTO_DISCONNECTED,
        ANDROID_AUTO_CREATED,
        ANDROID_AUTO_DESTROYED
    }

    /**
     * The string arguments are free-form details for the event. For example, EmptyFeatureFragment
     * passes the feature name with BUTTON_CLICK.
     */
    void logEvent(EventType etype, String... params);
}
