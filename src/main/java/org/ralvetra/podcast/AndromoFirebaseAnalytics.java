/*
 * Writes an event name and two key-value pairs to the debug log as one line; null arguments print
 * as the text null.
 */
package org.ralvetra.podcast;

import android.util.Log;

/**
 * Analytics stand-in: events are written to the log and sent nowhere.
 */
public final class AndromoFirebaseAnalytics {
    private static final String TAG = "AndromoFirebaseAnalytics";

    public static void recordEvent(String event, String key1, String value1, String key2, String value2) {
        Log.d(TAG, event + ": " + key1 + "=" + value1 + ", " + key2 + "=" + value2);
    }
}
