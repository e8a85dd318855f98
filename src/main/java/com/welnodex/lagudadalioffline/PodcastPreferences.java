/*
 * Reads the chosen player type from the default shared preferences.
 */
package com.welnodex.lagudadalioffline;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The playback settings kept in the app's default preferences.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The player the user chose under "player_type", STREAM when none is set.
     */
    public static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException when the stored string is not exactly the name
        // of a PlayerType constant, so only constant names may be stored under "player_type".
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
