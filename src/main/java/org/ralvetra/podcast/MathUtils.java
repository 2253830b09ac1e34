/*
 * Turns durations into clock-style counter text and byte counts into localized size text for the
 * player and download screens. Both size methods format through Android's
 * Formatter.formatShortFileSize and then put the results into a caller-supplied format pattern.
 */
package org.ralvetra.podcast;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Counter and size strings for the players and downloads.
 */
public final class MathUtils {
    public static String formatCounterStringFromMillisecs(int millisecs) {
        // Integer division drops the fraction before formatting, so 1999 ms shows as "0:01".
        return formatCounterString(millisecs / 1000);
    }

    /**
     * "m:ss" below an hour, "h:mm:ss" from an hour on; negative values count as 0.
     */
    public static String formatCounterString(int seconds) {
        int total = Math.max(seconds, 0);
        int hours = total / 3600;
        // Minutes wrap at 60 because whole hours are shown on their own: 3725 s gives 1:02:05, and
        // 125 s gives 2:05.
        int minutes = (total / 60) % 60;
        int secs = total % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /**
     * format takes the progress and total sizes, e.g. "Downloading %1$s of %2$s".
     */
    public static String getProgressSizeString(Context context, long progress, long total, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, progress),
                Formatter.formatShortFileSize(context, total));
    }

    public static String getSizeString(Context context, long size, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, size));
    }

    /**
     * Values past the int range are clamped to it.
     */
    public static int safeLongToInt(long value) {
        // Example: 3000000000L comes back as 2147483647.
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, value));
    }
}
