// Stand-in for the Airship (Urban Airship) SDK's com.urbanairship.UAirship (not served on Maven Central):
// a local push service kept in memory (no network; a push arrives only through PushManager.onPushReceived);
// takeOff makes it ready and runs the callbacks that shared() queued before.
package com.urbanairship;

import android.app.Application;

import com.urbanairship.channel.AirshipChannel;
import com.urbanairship.push.PushManager;

import java.util.ArrayList;
import java.util.List;

public class UAirship {

    public interface OnReadyCallback {
        void onAirshipReady(UAirship airship);
    }

    private static UAirship __instance;
    private static final List<OnReadyCallback> __pending = new ArrayList<>();

    private final PushManager _pushManager;
    private final AirshipChannel _channel = new AirshipChannel();

    private UAirship(Application application) {
        _pushManager = new PushManager(application);
    }

    public static synchronized void takeOff(Application application, AirshipConfigOptions options, OnReadyCallback callback) {
        __instance = new UAirship(application);
        callback.onAirshipReady(__instance);
        for (OnReadyCallback pending : __pending) {
            pending.onAirshipReady(__instance);
        }
        __pending.clear();
    }

    public static synchronized void shared(OnReadyCallback callback) {
        if (__instance != null) {
            callback.onAirshipReady(__instance);
        } else {
            __pending.add(callback);
        }
    }

    public PushManager getPushManager() {
        return _pushManager;
    }

    public AirshipChannel getChannel() {
        return _channel;
    }
}
