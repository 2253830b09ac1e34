/*
 * Writes each app or user event to the debug log as one line joining category, action, label and
 * value with slashes; a null label or value prints as null.
 */
package org.ralvetra.podcast;

import android.util.Log;

/**
 * Analytics stand-in: events are written to the log and sent nowhere.
 */
public final class AnalyticsUtils {
    private static final String TAG = "AnalyticsUtils";

    public static void trackAndromoEvent(String category, String action, String label, Long value) {
        Log.d(TAG, "app event: " + category + " / " + action + " / " + label + " / " + value);
    }

    public static void trackUserEvent(String category, String action, String label, Long value) {
        Log.d(TAG, "user event: " + category + " / " + action + " / " + label + " / " + value);
    }
}
