/*
 * Turns a duration in milliseconds into a clock-style string, with an int and a long overload that
 * share the same logic. Each splits the value into hours, minutes and seconds, then uses an
 * h:mm:ss layout when there is at least one hour and an mm:ss layout otherwise.
 */
package com.talvetix.util;

import android.annotation.TargetApi;
import android.os.Build;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class Formats {
    @TargetApi(9)
    public static String formatTime(int millis) {
        long hours;
        long minutes;
        long seconds;

        // Both branches give the same split. The TimeUnit path subtracts the whole hours and
        // minutes already counted, so 3,725,000 ms gives 1 hour, 62 - 60 = 2 minutes and 3725 -
        // 120 - 3600 = 5 seconds, printed as 1:02:05.
        if (Build.VERSION.SDK_INT >= 9) {
            hours = TimeUnit.MILLISECONDS.toHours(millis);
            minutes = TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(hours);
            seconds = TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(minutes) - TimeUnit.HOURS.toSeconds(hours);
        } else {
            seconds = millis / 1000 % 60;
            minutes = millis / (60 * 1000) % 60;
            hours = millis / (60 * 60 * 1000);
        }

        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        } else {
            // Minutes are space-padded to width two here, so 125,000 ms yields " 2:05" rather than
            // "02:05".
            return String.format(Locale.US, "%2d:%02d", minutes, seconds);
        }
    }

    @TargetApi(9)
    public static String formatTime(long millis) {
        long hours;
        long minutes;
        long seconds;

        // Same arithmetic as the int overload, but it accepts durations beyond the int range of
        // about 24.8 days.
        if (Build.VERSION.SDK_INT >= 9) {
            hours = TimeUnit.MILLISECONDS.toHours(millis);
            minutes = TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(hours);
            seconds = TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(minutes) - TimeUnit.HOURS.toSeconds(hours);
        } else {
            seconds = (millis / 1000) % 60;
            minutes = (millis / (60 * 1000)) % 60;
            hours = (millis / (60 * 60 * 1000));
        }

        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        } else {
            return String.format(Locale.US, "%2d:%02d", minutes, seconds);
        }
    }
}
