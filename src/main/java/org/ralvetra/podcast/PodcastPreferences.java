/*
 * Shows the podcast settings screen from its XML resource and reads the stored default play mode
 * back as a PlayMode.
 */
package org.ralvetra.podcast;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * The podcast settings: the default play mode for episodes not yet downloaded.
 */
public class PodcastPreferences extends PreferenceActivity {
    static final String DEFAULT_PLAY_MODE = "podcast_default_play_mode";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.podcast_preferences);
    }

    public static PlayMode getDefaultPlayMode(Context context) {
        // Falls back to STREAM when nothing is stored; valueOf throws IllegalArgumentException if
        // the stored text names no PlayMode constant.
        String mode = PreferenceManager.getDefaultSharedPreferences(context).getString(DEFAULT_PLAY_MODE, PlayMode.STREAM.name());
        return PlayMode.valueOf(mode);
    }
}
