package com.mivorio.dev887273.app1064086;

/**
 * Told how a track-info task for an item ended.
 */
public interface TrackInfoListener {
    void onCancelled();

    void onError(AudioItem item);

    void onMetadataLoaded(AudioItem item, TrackMetadata metadata);
}
