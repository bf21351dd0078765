package com.evretec.baby.sounds;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads the stored player settings.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * Returns the stored player type, or STREAM when none is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.evretec.baby.sounds.PodcastPreferences",
                Context.MODE_PRIVATE);
        return PlayerType.valueOf(prefs.getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
