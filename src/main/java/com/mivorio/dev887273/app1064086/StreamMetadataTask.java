/*
 * Reads a remote track's tags by pointing a MediaMetadataRetriever at its uri and handing it to
 * the inherited readTags.
 */
package com.mivorio.dev887273.app1064086;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file.
 */
public class StreamMetadataTask extends TrackInfoTask<String> {

    public StreamMetadataTask(AudioItem item, TrackInfoListener listener) {
        super(item, listener);
    }

    @Override
    protected TrackMetadata read(String uri) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // This overload accepts a network URL, and the empty map adds no request headers.
        retriever.setDataSource(uri, new HashMap<String, String>());
        return readTags(retriever);
    }
}
