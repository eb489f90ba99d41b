package com.tordenor.garrysandhusong;

import android.content.Context;

/**
 * Player preferences; there is no settings screen, so the values are fixed.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
