/*
 * Persists one repeating wake-up alarm (hour, minute, sound, weekdays, on flag) in the
 * "alarmprefs" preferences and schedules it with the system alarm service. The constructor loads
 * all of this state. Each setter then writes to preferences and, while the alarm is on, calls
 * setAlarmEnabled again so the exact alarm moves to the new time. setAlarmEnabled gets the firing
 * time from getNextAlarm and arms or cancels a single broadcast PendingIntent aimed at
 * AlarmReceiver. updateAfterAlarm re-arms after a firing.
 */
package com.quavaren.wallaby;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.SparseBooleanArray;

import com.quavaren.wallaby.data.AlarmAudio;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmManager {
    private final Context context;

    private final android.app.AlarmManager _alarmManager;
    private final SharedPreferences _sharedPreferences;
    /**
     * Keys 0 to 6 are Calendar days minus one, so 0 is Sunday; each value is stored under "d" plus
     * the key.
     */
    private final SparseBooleanArray _alarmActiveDays;
    private AlarmAudio _sound;
    private boolean _isAlarmOn = false;
    /**
     * Built once with request code 0 and reused, so each setExact replaces the alarm scheduled
     * before it and cancel removes it.
     */
    private final PendingIntent _alarmIntent;
    private int _alarmHour;
    private int _alarmMinutes;

    public AlarmManager(Context context) {
        this.context = context;
        _alarmManager = (android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        _sharedPreferences = context.getSharedPreferences("alarmprefs", Context.MODE_PRIVATE);
        _isAlarmOn = _sharedPreferences.getBoolean("on", false);

        _alarmHour = _sharedPreferences.getInt("hours", 6);
        _alarmMinutes = _sharedPreferences.getInt("minutes", 0);

        // If the stored sound is not valid JSON, the key is dropped and _sound stays null. That
        // keeps setAlarmEnabled from turning the alarm on until setSound is called.
        try {
            //noinspection ConstantConditions
            _sound = new AlarmAudio(new JSONObject(_sharedPreferences.getString("sound", "")));
        } catch (JSONException e) {
            _sharedPreferences.edit().remove("sound").apply();
        }

        _alarmActiveDays = new SparseBooleanArray(7);
        for (int day = 0 ; day < 7 ; day++) {
            _alarmActiveDays.put(day, _sharedPreferences.getBoolean("d" + day, false));
        }

        Intent i = new Intent(context, AlarmReceiver.class);
        _alarmIntent = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public AlarmAudio getSound() {
        return _sound;
    }

    public void setSound(AlarmAudio sound) {
        _sound = sound;
        try {
            _sharedPreferences.edit().putString("sound", _sound.toJson().toString()).apply();
        } catch (JSONException e) {
            // ignore
        }
    }

    public int getAlarmHour() {
        return _alarmHour;
    }

    public int getAlarmMinutes() {
        return _alarmMinutes;
    }

    public void updateAfterAlarm() {
        boolean onAnyDay = false;
        for (int day = 0 ; day < 7 ; day++) {
            if (_alarmActiveDays.get(day)) {
                onAnyDay = true;
                break;
            }
        }
        // With no weekday selected, the alarm was one-shot, so it is switched off; otherwise it is
        // re-armed for the next selected day.
        if (onAnyDay) {
            setAlarmEnabled(true);
        } else {
            setAlarmEnabled(false);
        }
    }

    /**
     * Converts the 24-hour value to 12-hour form; for example, hour 0 gives "12:MM am", and hour
     * 18 with minute 5 gives "6:05 pm".
     */
    @SuppressLint("DefaultLocale")
    public String getAlarmTimeString() {
        if (_alarmHour == 0) {
            return String.format(Locale.US, "%1$d:%2$02d %3$s", 12, _alarmMinutes, "am");
        } else if (_alarmHour == 12) {
            return String.format(Locale.US, "%1$d:%2$02d %3$s", 12, _alarmMinutes, "pm");
        } else if (_alarmHour > 12) {
            return String.format(Locale.US, "%1$d:%2$02d %3$s", _alarmHour - 12, _alarmMinutes, "pm");
        } else {
            return String.format(Locale.US, "%1$d:%2$02d %3$s", _alarmHour, _alarmMinutes, "am");
        }
    }

    public boolean isAlarmEnabled() {
        return _isAlarmOn;
    }

    public boolean setAlarmEnabled(boolean on) {
        // The alarm can only be on when a sound is set; asking for on without one takes the else
        // branch, cancels any scheduled alarm and returns false.
        _isAlarmOn = on && _sound != null;
        if (_isAlarmOn) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // On Android 12 and later, if exact-alarm permission is missing, the settings
                // screen is opened and false is returned before the preferences or the scheduled
                // alarm are touched.
                if (!_alarmManager.canScheduleExactAlarms()) {
                    _isAlarmOn = false;
                    context.startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + context.getPackageName())));
                    return false;
                }
            }
            _sharedPreferences.edit().putBoolean("on", true).apply();
            _alarmManager.setExact(android.app.AlarmManager.RTC_WAKEUP, getNextAlarmTime(), _alarmIntent);
        } else {
            _sharedPreferences.edit().putBoolean("on", false).apply();
            _alarmManager.cancel(_alarmIntent);
        }
        return _isAlarmOn;
    }

    public boolean isAlarmActiveOnDay(int day) {
        return _alarmActiveDays.get(day);
    }

    public void setAlarmActiveDays(List<Integer> days) {
        SharedPreferences.Editor editor = _sharedPreferences.edit();
        for (int day = 0 ; day < 7 ; day++) {
            // Any day missing from the list is cleared, and list values outside 0 to 6 are
            // ignored.
            boolean active = days.contains(day);
            _alarmActiveDays.put(day, active);
            editor.putBoolean("d" + day, active);
        }
        editor.apply();

        // Re-arming while on moves the pending alarm to match the new days; when off, nothing is
        // scheduled.
        if (_isAlarmOn) {
            setAlarmEnabled(true);
        }
    }

    public void setAlarmTime(int hours, int minutes) {
        _alarmHour = hours;
        _alarmMinutes = minutes;
        _sharedPreferences.edit()
                .putInt("hours", hours)
                .putInt("minutes", minutes)
                .apply();

        if (_isAlarmOn) {
            setAlarmEnabled(true);
        }
    }

    // Calendar.DAY_OF_WEEK 1-based
    public Calendar getNextAlarm() {
        Calendar nextAlarm = Calendar.getInstance();
        // Seconds and milliseconds are zeroed so the result lands on a whole minute.
        nextAlarm.set(Calendar.MILLISECOND, 0);
        nextAlarm.set(Calendar.SECOND, 0);

        int day = nextAlarm.get(Calendar.DAY_OF_WEEK) - 1;  // 0-based

        int nowHours = nextAlarm.get(Calendar.HOUR_OF_DAY);
        int nowMinutes = nextAlarm.get(Calendar.MINUTE);

        // find next alarm
        for (int nextDay = day ; nextDay < 7 ; nextDay++) {
            if (_alarmActiveDays.get(nextDay)) {
                // An alarm time equal to the current minute counts as passed, so today is skipped
                // and the search moves on.
                if (nextDay == day && (_alarmHour < nowHours || (_alarmHour == nowHours && _alarmMinutes <= nowMinutes))) {
                    // already passed today
                    continue;
                }
                nextAlarm.add(Calendar.DATE, nextDay - day);
                nextAlarm.set(Calendar.HOUR_OF_DAY, _alarmHour);
                nextAlarm.set(Calendar.MINUTE, _alarmMinutes);
                return nextAlarm;
            }
        }

        // wrap around to start of week
        for (int nextDay = 0 ; nextDay <= day ; nextDay++) {
            // Reached when no active day remains later this week; if today is active but already
            // passed, it gets 7 days added. For example, on Wednesday (day 3) at 07:30 with the
            // alarm at 06:00 and only Monday (1) active, this adds 1 + 7 - 3 = 5 days, giving
            // Monday 06:00.
            if (_alarmActiveDays.get(nextDay)) {
                nextAlarm.add(Calendar.DATE, nextDay + 7 - day);
                nextAlarm.set(Calendar.HOUR_OF_DAY, _alarmHour);
                nextAlarm.set(Calendar.MINUTE, _alarmMinutes);
                return nextAlarm;
            }
        }

        // no active days: next occurrence of the alarm time
        nextAlarm.set(Calendar.HOUR_OF_DAY, _alarmHour);
        nextAlarm.set(Calendar.MINUTE, _alarmMinutes);
        // Uses the same comparison as above, so a time at or before now rolls over to tomorrow.
        if (_alarmHour < nowHours || (_alarmHour == nowHours && _alarmMinutes <= nowMinutes)) {
            nextAlarm.add(Calendar.DATE, 1);
        }

        return nextAlarm;
    }

    private long getNextAlarmTime() {
        return getNextAlarm().getTimeInMillis();
    }
}
