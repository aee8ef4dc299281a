/*
 * Reads audio settings from the default shared preferences through static methods; the private
 * constructor keeps the class from being instantiated.
 */
package com.zenritec.ringtone.dj.gagak.salahapaaku;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's audio settings.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The player type chosen under "player_type"; STREAM by default. */
    public static PlayerType getPlayerType(Context context) {
        // The stored string must be exactly a PlayerType constant name; any other value makes
        // valueOf throw IllegalArgumentException.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
