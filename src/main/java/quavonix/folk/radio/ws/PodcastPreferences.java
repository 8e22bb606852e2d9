/*
 * Reads the "PlaybackSource" default preference, STREAM when unset; a stored name matching no
 * PlaybackSource constant makes valueOf throw IllegalArgumentException.
 */
package quavonix.folk.radio.ws;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlaybackSource getPlaybackSource(Context context) {
        return PlaybackSource.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("PlaybackSource", PlaybackSource.STREAM.name()));
    }
}
