package com.mivorio.dev887273.app1064086;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's podcast settings.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The stored "stream_type" setting, STREAM when none is stored.
     */
    public static StreamType getStreamType(Context context) {
        return StreamType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("stream_type", StreamType.STREAM.name()));
    }
}
