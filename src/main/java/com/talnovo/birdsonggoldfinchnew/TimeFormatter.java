/*
 * Pure static formatting of millisecond positions into clock strings; Locale.US keeps the digits
 * independent of the device locale.
 */
package com.talnovo.birdsonggoldfinchnew;

import java.util.Locale;

/**
 * Formats player times for the time labels.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from one hour up; 0 gives "0:00". Negative values count
     * as 0.
     */
    public static String format(long ms) {
        // Fractions of a second are truncated: 62999 ms is 62 s, which is 0 h, 1 min and 2 s, so
        // "1:02"; 3725000 ms gives "1:02:05".
        long totalSeconds = Math.max(0L, ms) / 1000L;
        long hours = totalSeconds / 3600L;
        long minutes = (totalSeconds / 60L) % 60L;
        long seconds = totalSeconds % 60L;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
