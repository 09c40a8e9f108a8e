package com.mivorio.dev887273.app1064086;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the metadata of one item off the main thread and tells its listener: the metadata, an
 * error (null metadata), or that the task was cancelled.
 */
public abstract class TrackInfoTask<Source> extends AsyncTask<Source, Void, TrackMetadata> {
    private final AudioItem item;
    private final TrackInfoListener listener;

    protected TrackInfoTask(AudioItem item, TrackInfoListener listener) {
        this.item = item;
        this.listener = listener;
    }

    /**
     * The metadata of the source, or null when it cannot be read.
     */
    protected abstract TrackMetadata read(Source source) throws IOException;

    @SafeVarargs
    @Override
    protected final TrackMetadata doInBackground(Source... sources) {
        try {
            return read(sources[0]);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (metadata == null) {
            listener.onError(item);
        } else {
            listener.onMetadataLoaded(item, metadata);
        }
    }

    @Override
    protected void onCancelled(TrackMetadata metadata) {
        listener.onCancelled();
    }

    /**
     * The title tag that a retriever set to a source finds, as metadata; empty metadata when the
     * source has no title.
     */
    static TrackMetadata readTags(MediaMetadataRetriever retriever) throws IOException {
        try {
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            return title == null || title.isEmpty() ? TrackMetadata.empty() : new TrackMetadata(title);
        } finally {
            retriever.release();
        }
    }
}
