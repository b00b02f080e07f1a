/*
 * Keeps the sleep timer's choice and expiry time in SharedPreferences and hands scheduling to
 * SleepTimerReceiver; selecting the feature opens SleepTimerDialogFragment. Setting 0 means off:
 * it clears both keys and the notification. Settings 1 to 5 store an expiry time that
 * getTimeRemaining and getSecondsRemaining measure against the current clock.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.SleepTimerDialogFragment;
import com.quavaren.wallaby.SleepTimerReceiver;

import java.util.List;

@SuppressLint("ParcelCreator")
public class SleepTimer extends EmptyFeature {

    public static int getSetting(@NonNull SharedPreferences sharedPreferences) {
        // Returns 0 (off) when no setting has been stored.
        return sharedPreferences.getInt("com.quavaren.wallaby.SLEEP_TIMER_SETTING", 0);
    }

    public static void setSleepTimer(@NonNull Context context, @NonNull SharedPreferences sharedPreferences, int newSetting) {
        if (newSetting == 0) {
            sharedPreferences.edit()
                    .putInt("com.quavaren.wallaby.SLEEP_TIMER_SETTING", 0)
                    .putLong("com.quavaren.wallaby.SLEEP_TIMER_EXPIRATION", 0)
                    .apply();
            SleepTimerReceiver.clearNotification(context);
        } else {
            // Example: setting 3 at time t stores t + 3,600,000 ms. A value outside 1 to 5 adds
            // nothing, so the expiry equals the current time and the next getSecondsRemaining call
            // turns the timer off.
            long time = System.currentTimeMillis();
            // Setting values map to 15, 30, 60, 90 and 120 minutes
            switch (newSetting) {
                case 1: time += 15*60*1000; break;
                case 2: time += 30*60*1000; break;
                case 3: time += 60*60*1000; break;
                case 4: time += 90*60*1000; break;
                case 5: time += 120*60*1000; break;
            }

            // Notification channels exist only from Android O, so the channel is created only on
            // those versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                SleepTimerReceiver.createNotificationChannel(context);
            }
            sharedPreferences.edit()
                    .putInt("com.quavaren.wallaby.SLEEP_TIMER_SETTING", newSetting)
                    .putLong("com.quavaren.wallaby.SLEEP_TIMER_EXPIRATION", time)
                    .apply();
            // An explicit broadcast to SleepTimerReceiver, sent after the new setting and expiry
            // have been written.
            Intent sleepTimerIntent = new Intent(context, SleepTimerReceiver.class);
            context.sendBroadcast(sleepTimerIntent);
        }
    }

    public static int getSecondsRemaining(@NonNull Context context, @NonNull SharedPreferences sharedPreferences) {
        long diff = getTimeRemaining(sharedPreferences);
        // Returns whole seconds, truncated: 90,500 ms gives 90. An expired or unset timer (diff
        // zero or below) is reset to off as a side effect.
        if (diff > 0) {
            return (int)(diff / 1000);
        } else {
            setSleepTimer(context, sharedPreferences, 0);
            return 0;
        }
    }

    public static long getTimeRemaining(@NonNull SharedPreferences sharedPreferences) {
        // With no stored expiry, the default of 0 makes the result negative, which
        // getSecondsRemaining treats as no time left.
        long expires = sharedPreferences.getLong("com.quavaren.wallaby.SLEEP_TIMER_EXPIRATION", 0);
        return expires - System.currentTimeMillis();
    }

    public SleepTimer(int id, String title, @NonNull DisplayType displayType, String image, @Nullable List<String> categories, String description, int parent, @Nullable DetailDisplayType detailDisplayType, int position, @NonNull JsonObject settings) {
        super(id, title, FeatureType.SLEEP_TIMER, displayType, image, categories, description, parent, detailDisplayType, position, settings);
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface featureSupportInterface) {
        // Selecting the feature only opens the dialog; the chosen setting is applied elsewhere
        // through setSleepTimer.
        featureSupportInterface.showFeatureDialogFragment(this, new SleepTimerDialogFragment());
    }
}
