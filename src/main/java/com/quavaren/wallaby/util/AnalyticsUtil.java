/*
 * Sends app usage events to up to two analytics back ends: a Google Analytics tracker built from
 * the Google Analytics entry of an AppConfig, and Firebase Analytics, turned on by a boolean
 * resource once initialize runs. logEvent is the single entry point and hands each event type and
 * its string parameters to one translator per back end, which takes the category, action, label or
 * event name from string resources. A back end whose field is still null is skipped, so events
 * logged before setAppConfig or initialize reach only what is already set up.
 */
package com.quavaren.wallaby.util;

import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.quavaren.wallaby.EventTrackerInterface;
import com.quavaren.wallaby.R;
import com.quavaren.wallaby.api.ApiType;
import com.quavaren.wallaby.api.GoogleAnalytics;
import com.quavaren.wallaby.data.AppConfig;

public class AnalyticsUtil {

    /**
     * Used for string and resource lookups and for the SDK singletons; it is the activity or
     * service passed to the constructor.
     */
    private final Context _context;
    private final FragmentActivity _activity;

    /**
     * Null until a config is passed in; isAppConfigSet reports exactly this.
     */
    private AppConfig _appConfig;
    /**
     * Stays null unless a config with a Google Analytics entry has been set, and while null
     * logEvent skips this back end.
     */
    private Tracker _googleAnalytics;
    /**
     * Created by initialize, and only when the firebase analytics flag resource is true.
     */
    private FirebaseAnalytics _firebaseAnalytics;

    public AnalyticsUtil(FragmentActivity activity) {
        // Delegates with a null config, so no tracker exists until setAppConfig is later called
        // with one.
        this(activity, null);
    }

    public AnalyticsUtil(FragmentActivity activity, AppConfig appConfig) {
        _activity = activity;
        _context = activity;
        setAppConfig(appConfig);
    }

    /**
     * Constructor to use in a service.
     * @param service The service in which this class is being used.
     */
    public AnalyticsUtil(Service service) {
        // A service has no activity and takes no config here, so Google Analytics stays off until
        // setAppConfig is called.
        _activity = null;
        _context = service;
    }

    public void setAppConfig(AppConfig appConfig) {
        _appConfig = appConfig;
        // A null config clears the stored config but keeps any tracker from an earlier call, and a
        // config without a Google Analytics entry also keeps it, so events keep going to that
        // tracker.
        if (_appConfig != null) {
            // The lookup yields the app's own config class of the same name, which is why the SDK
            // class below is written fully qualified.
            GoogleAnalytics googleAnalytics = (GoogleAnalytics) _appConfig.getApiOfType(ApiType.GOOGLE_ANALYTICS);
            if (googleAnalytics != null) {
                // Each call with a Google Analytics entry builds a new tracker from that entry's
                // id and replaces the previous one.
                _googleAnalytics = com.google.android.gms.analytics.GoogleAnalytics.getInstance(_context)
                                                                                   .newTracker(googleAnalytics.getId());
            }
		}
    }

    public void initialize(SharedPreferences settings, boolean onResume) {
        // The null check keeps the first instance across repeated calls, such as one per onResume,
        // while the flag is read again on each call until an instance exists.
        if (_firebaseAnalytics == null && _context.getResources().getBoolean(R.bool.settings_firebase_analytics))
            _firebaseAnalytics = FirebaseAnalytics.getInstance(_context);
    }

    public void onResume(SharedPreferences settings) {
        // Lets Firebase be set up on resume if it was not set up earlier.
        initialize(settings, true);
    }

    public boolean isAppConfigSet() {
        return _appConfig != null;
    }

    public void logEvent(EventTrackerInterface.EventType eventType, String... params) {
        // Each back end is checked on its own; with neither set up the call does nothing.
        if (_googleAnalytics != null)
            logToGoogleAnalytics(eventType, params);
        if (_firebaseAnalytics != null)
            logToFirebaseAnalytics(eventType, params);
    }

    /**
     * Params each type reads: one for the four click types, ALARM_SET and DOWNLOAD_CLICK; two for
     * PANEL_CLICK and the three stream types; none for the rest. Passing fewer throws
     * ArrayIndexOutOfBoundsException, in both this method and the Firebase one.
     */
    private void logToGoogleAnalytics(EventTrackerInterface.EventType eventType, String... params) {
    	HitBuilders.EventBuilder event = new HitBuilders.EventBuilder();

    	switch (eventType) {
    	case BUTTON_CLICK:
    		// Click events use the first param unchanged as the action and set no label.
    		event.setCategory(_context.getString(R.string.ga_category_button))
    			 .setAction(params[0]);
    		break;
    	case MENU_CLICK:
    		event.setCategory(_context.getString(R.string.ga_category_menu))
    			 .setAction(params[0]);
    		break;
    	case PANEL_CLICK:
    		// The label is a resource prefix followed by the index, so index "3" gives that prefix
    		// with 3 appended.
    		event.setCategory(_context.getString(R.string.ga_category_panel))
    			 .setAction(params[0])
    			 .setLabel(_context.getString(R.string.ga_label_panel_index) + params[1]);
    		break;
    	case AD_CLICK:
    		event.setCategory(_context.getString(R.string.ga_category_ad))
    			 .setAction(params[0]);
    		break;
    	case STREAM_START:
    		// The label joins name and connection: for params "Jazz" and "wifi" it is the name
    		// prefix, Jazz, a comma and space, the connection prefix, then wifi.
    		event.setCategory(_context.getString(R.string.ga_category_stream))
   			 	 .setAction(_context.getString(R.string.ga_action_stream_play))
   			 	 .setLabel(_context.getString(R.string.ga_label_stream_name) + params[0] + ", " + _context.getString(R.string.ga_label_stream_connection) + params[1]);
    		break;
    	case STREAM_RESTART:
    		// Same label layout as STREAM_START; only the action differs.
    		event.setCategory(_context.getString(R.string.ga_category_stream))
	 			 .setAction(_context.getString(R.string.ga_action_stream_restart))
	 			 .setLabel(_context.getString(R.string.ga_label_stream_name) + params[0] + ", " + _context.getString(R.string.ga_label_stream_connection) + params[1]);
    		break;
    	case STREAM_STOP:
    		event.setCategory(_context.getString(R.string.ga_category_stream))
			 	 .setAction(_context.getString(R.string.ga_action_stream_stop))
			 	 .setLabel(_context.getString(R.string.ga_label_stream_name) + params[0] + ", " + _context.getString(R.string.ga_label_stream_connection) + params[1]);
    		break;
    	case IMAGE_CLICK:
    		event.setCategory(_context.getString(R.string.ga_category_image))
    			 .setAction(params[0]);
    		break;
    	case ALARM_SET:
    		// Alarm and download events share the other category and put their single param in the
    		// label.
    		event.setCategory(_context.getString(R.string.ga_category_other))
	 			 .setAction(_context.getString(R.string.ga_action_set_alarm))
	 			 .setLabel(_context.getString(R.string.ga_label_alarm_time_of_day) + params[0]);
    		break;
    	case DOWNLOAD_CLICK:
    		event.setCategory(_context.getString(R.string.ga_category_other))
	 			 .setAction(_context.getString(R.string.ga_action_download_content))
	 			 .setLabel(_context.getString(R.string.ga_label_download_number_of_downloads) + params[0]);
    		break;
        case REGISTRATION_LOG_IN_EMAIL:
            // Registration, player and Android Auto events take no params; category and action
            // come only from resources.
            event.setCategory(_context.getString(R.string.ga_category_registration))
                 .setAction(_context.getString(R.string.ga_action_registration_log_in_email));
            break;
        case REGISTRATION_LOG_IN_FACEBOOK:
            event.setCategory(_context.getString(R.string.ga_category_registration))
                    .setAction(_context.getString(R.string.ga_action_registration_log_in_facebook));
            break;
        case REGISTRATION_LOG_IN_TWITTER:
            event.setCategory(_context.getString(R.string.ga_category_registration))
                    .setAction(_context.getString(R.string.ga_action_registration_log_in_twitter));
            break;
        case REGISTRATION_LOG_IN_GOOGLE:
            event.setCategory(_context.getString(R.string.ga_category_registration))
                    .setAction(_context.getString(R.string.ga_action_registration_log_in_google));
            break;
        case REGISTRATION_REMIND:
            event.setCategory(_context.getString(R.string.ga_category_registration))
                 .setAction(_context.getString(R.string.ga_action_registration_remind));
            break;
        case REGISTRATION_SKIP:
            event.setCategory(_context.getString(R.string.ga_category_registration))
                 .setAction(_context.getString(R.string.ga_action_registration_skip));
            break;
    	case PLAYER_INFO_BUTTON:
    		event.setCategory(_context.getString(R.string.ga_category_player))
	 			 .setAction(_context.getString(R.string.ga_action_player_tune_genie));
    		break;
        case ANDROID_AUTO_PLAY_STREAM:
            event.setCategory(_context.getString(R.string.ga_category_android_auto))
                 .setAction(_context.getString(R.string.ga_action_android_auto_play_stream));
            break;
        case ANDROID_AUTO_PLAY_AUDIO:
            event.setCategory(_context.getString(R.string.ga_category_android_auto))
                 .setAction(_context.getString(R.string.ga_action_android_auto_play_audio));
            break;
        case ANDROID_AUTO_CONNECTED:
            event.setCategory(_context.getString(R.string.ga_category_android_auto))
                 .setAction(_context.getString(R.string.ga_action_android_auto_connected));
            break;
        case ANDROID_AUTO_DISCONNECTED:
            event.setCategory(_context.getString(R.string.ga_category_android_auto))
                 .setAction(_context.getString(R.string.ga_action_android_auto_disconnected));
            break;
        case ANDROID_AUTO_CREATED:
            event.setCategory(_context.getString(R.string.ga_category_android_auto))
                 .setAction(_context.getString(R.string.ga_action_android_auto_started));
            break;
        case ANDROID_AUTO_DESTROYED:
            event.setCategory(_context.getString(R.string.ga_category_android_auto))
                 .setAction(_context.getString(R.string.ga_action_android_auto_stopped));
            break;
    	}

        // The hit is sent once, after the switch has filled in its fields; the tracker is non-null
        // here because logEvent checks it first.
        _googleAnalytics.send(event.build());
    }

    /**
     * Click types build the event name from a resource prefix plus the first param, while stream,
     * alarm and download events use a fixed name and put their params in a Bundle; the rest log a
     * fixed name with no params.
     */
    private void logToFirebaseAnalytics(EventTrackerInterface.EventType eventType, String... params) {
        String type, item;
        // A capacity of 2 covers the most attributes any case adds; cases that add none pass null
        // instead of this bundle.
        Bundle bundle = new Bundle(2);

        switch (eventType) {
            case BUTTON_CLICK:
                type = _context.getString(R.string.firebase_button_click_event);
                // String.valueOf turns a null param into the text "null", and spaces become
                // underscores, so "Top Hits" is logged as the prefix followed by Top_Hits.
                item = String.valueOf(params[0]).replace(' ', '_');
                _firebaseAnalytics.logEvent(type + item, null);
                break;
            case MENU_CLICK:
                type = _context.getString(R.string.firebase_menu_click_event);
                item = String.valueOf(params[0]).replace(' ', '_');
                _firebaseAnalytics.logEvent(type + item, null);
                break;
            case PANEL_CLICK:
                type = _context.getString(R.string.firebase_panel_click_event);
                item = String.valueOf(params[0]).replace(' ', '_');
                // The panel name goes into the event name, and the index goes in as a separate
                // attribute.
                bundle.putString(_context.getString(R.string.firebase_panel_click_attribute_index), params[1]);
                _firebaseAnalytics.logEvent(type + item, bundle);
                break;
            case AD_CLICK:
                type = _context.getString(R.string.firebase_ad_click_event);
                item = String.valueOf(params[0]).replace(' ', '_');
                _firebaseAnalytics.logEvent(type + item, null);
                break;
            case STREAM_START:
                type = _context.getString(R.string.firebase_stream_start_event);
                // Each stream action keeps one fixed event name and carries name and connection as
                // two attributes, where the Google Analytics label joins them into one string.
                bundle.putString(_context.getString(R.string.firebase_stream_attribute_name), params[0]);
                bundle.putString(_context.getString(R.string.firebase_stream_attribute_connection), params[1]);
                _firebaseAnalytics.logEvent(type, bundle);
                break;
            case STREAM_RESTART:
                type = _context.getString(R.string.firebase_stream_restart_event);
                bundle.putString(_context.getString(R.string.firebase_stream_attribute_name), params[0]);
                bundle.putString(_context.getString(R.string.firebase_stream_attribute_connection), params[1]);
                _firebaseAnalytics.logEvent(type, bundle);
                break;
            case STREAM_STOP:
                type = _context.getString(R.string.firebase_stream_stop_event);
                bundle.putString(_context.getString(R.string.firebase_stream_attribute_name), params[0]);
                bundle.putString(_context.getString(R.string.firebase_stream_attribute_connection), params[1]);
                _firebaseAnalytics.logEvent(type, bundle);
                break;
            case IMAGE_CLICK:
                type = _context.getString(R.string.firebase_image_click_event);
                item = String.valueOf(params[0]).replace(' ', '_');
                _firebaseAnalytics.logEvent(type + item, null);
                break;
            case ALARM_SET:
                type = _context.getString(R.string.firebase_alarm_set_event);
                // The time of day is stored as given, with no underscore substitution, because it
                // is an attribute value and not part of the name.
                bundle.putString(_context.getString(R.string.firebase_alarm_set_attribute_time_of_day), params[0]);
                _firebaseAnalytics.logEvent(type, bundle);
                break;
            case DOWNLOAD_CLICK:
                type = _context.getString(R.string.firebase_download_click_event);
                bundle.putString(_context.getString(R.string.firebase_download_click_attribute_number_of_downloads), params[0]);
                _firebaseAnalytics.logEvent(type, bundle);
                break;
            case REGISTRATION_LOG_IN_EMAIL:
                type = _context.getString(R.string.firebase_registration_log_in_email);
                _firebaseAnalytics.logEvent(type, null);
                break;
            case REGISTRATION_LOG_IN_FACEBOOK:
                type = _context.getString(R.string.firebase_registration_log_in_facebook);
                _firebaseAnalytics.logEvent(type, null);
                break;
            case REGISTRATION_LOG_IN_TWITTER:
                type = _context.getString(R.string.firebase_registration_log_in_twitter);
                _firebaseAnalytics.logEvent(type, null);
                break;
            case REGISTRATION_LOG_IN_GOOGLE:
                type = _context.getString(R.string.firebase_registration_log_in_google);
                _firebaseAnalytics.logEvent(type, null);
                break;
            case REGISTRATION_REMIND:
                type = _context.getString(R.string.firebase_registration_remind);
                _firebaseAnalytics.logEvent(type, null);
                break;
            case REGISTRATION_SKIP:
                type = _context.getString(R.string.firebase_registration_skip);
                _firebaseAnalytics.logEvent(type, null);
                break;
            case PLAYER_INFO_BUTTON:
                type = _context.getString(R.string.firebase_player_tune_genie);
                _firebaseAnalytics.logEvent(type, null);
                break;
            case ANDROID_AUTO_PLAY_STREAM:
                type = _context.getString(R.string.firebase_android_auto_play_stream);
                _firebaseAnalytics.logEvent(type, null);
                break;
            case ANDROID_AUTO_PLAY_AUDIO:
                type = _context.getString(R.string.firebase_android_auto_play_audio);
                _firebaseAnalytics.logEvent(type, null);
                break;
            case ANDROID_AUTO_CONNECTED:
                type = _context.getString(R.string.firebase_android_auto_connected);
                _firebaseAnalytics.logEvent(type, null);
                break;
            case ANDROID_AUTO_DISCONNECTED:
                type = _context.getString(R.string.firebase_android_auto_disconnected);
                _firebaseAnalytics.logEvent(type, null);
                break;
            case ANDROID_AUTO_CREATED:
                type = _context.getString(R.string.firebase_android_auto_started);
                _firebaseAnalytics.logEvent(type, null);
                break;
            case ANDROID_AUTO_DESTROYED:
                type = _context.getString(R.string.firebase_android_auto_stopped);
                _firebaseAnalytics.logEvent(type, null);
                break;
            }
    }

    public void onStop() {

    }
}
