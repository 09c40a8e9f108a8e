package com.mivorio.dev887273.app1064086;

/**
 * Told how a track-info task for an item ended.
 */
public interface TrackInfoListener {
    void onCancelled();

    /**
     * The item's metadata could not be read. A listener that does not handle this shows the item
     * without metadata.
     */
    default void onError(AudioItem item) {
        onMetadataLoaded(item, TrackMetadata.empty());
    }

    void onMetadataLoaded(AudioItem item, TrackMetadata metadata);
}
