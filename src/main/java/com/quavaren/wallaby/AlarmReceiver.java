/*
 * Handles the alarm broadcast. It resolves the app's launch intent and gives up if there is none.
 * Otherwise it takes a wake lock with a 30-second timeout, reads the stored sound and calls
 * updateAfterAlarm. Unless no sound is set or the device is in car UI mode, it sends a play
 * command to the media service and brings the launch activity forward.
 */
package com.quavaren.wallaby;

import android.annotation.SuppressLint;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.PowerManager;

import com.quavaren.media.service.MediaServiceController;
import com.quavaren.wallaby.data.AlarmAudio;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent launchIntent;
        try {
            launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        } catch (Exception e) {
            // can't find the app for some reason
            return;
        }

        if (launchIntent == null) {
            // can't find launch activity for some reason
            return;
        }

        AlarmWakeLock.acquire(context);

        AlarmManager alarmManager = new AlarmManager(context);
        // The sound is read before updateAfterAlarm. updateAfterAlarm runs even when the no-sound
        // or car-mode check then exits early.
        AlarmAudio sound = alarmManager.getSound();
        alarmManager.updateAfterAlarm();

        if (sound == null || sound.name == null || isCarUiMode(context)) {
            return;
        }

        MediaServiceController.PlayCommandBuilder builder = new MediaServiceController.PlayCommandBuilder(Uri.parse(sound.link), sound.name);
        // Streams pass type 0 plus their id; any other audio passes type 1 and no id.
        if (sound.isStream) {
            builder.streamType(0).id(sound.id);
        } else {
            builder.streamType(1);
        }
        builder.execute(context);

        // CLEAR_TOP clears any activities above an existing instance of the launch activity, so
        // that instance comes to the front.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(launchIntent);
    }

    private static boolean isCarUiMode(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;
    }

    @SuppressLint("MissingPermission")
    static class AlarmWakeLock {
        /**
         * Static, so one reference is shared by every receiver call; isHeld reports only that a
         * lock object is stored, and release clears it.
         */
        private static PowerManager.WakeLock __wakeLock;

        static void acquire(Context context) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                __wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                        AlarmWakeLock.class.getSimpleName());
                long TIMEOUT = 30 * 1000L;
                __wakeLock.acquire(TIMEOUT);
            }
        }

        static boolean isHeld() {
            return __wakeLock != null;
        }

        static void release() {
            if (__wakeLock != null) {
                __wakeLock.release();
                __wakeLock = null;
            }
        }
    }
}
