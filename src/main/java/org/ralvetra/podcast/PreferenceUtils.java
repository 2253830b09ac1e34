/*
 * Reports a fixed answer to whether app-wide preferences are on, and that answer is always false.
 */
package org.ralvetra.podcast;

/**
 * App-wide preference switches.
 */
public final class PreferenceUtils {
    /**
     * This app has no global preferences screen; each screen offers its own.
     */
    public static boolean areGlobalPrefsEnabled() {
        return false;
    }
}
