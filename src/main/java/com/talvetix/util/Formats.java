package com.talvetix.util;

import java.util.Locale;

public class Formats {

    /**
     * Formats a duration as "m:ss", or "h:mm:ss" from one hour on.
     *
     * @param millis the duration in milliseconds
     * @return the formatted duration
     */
    public static String formatTime(long millis) {
        long seconds = millis / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds / 60) % 60;
        seconds %= 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
