/*
 * Always answers STREAM whatever the context, so no stored setting is read.
 */
package com.drasaria.chandra.nandini;

import android.content.Context;

/** Podcast settings; episodes are streamed. */
public final class PodcastPreferences {
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
