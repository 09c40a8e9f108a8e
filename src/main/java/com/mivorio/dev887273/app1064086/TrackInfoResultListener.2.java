package com.mivorio.dev887273.app1064086;

/**
 * Passes metadata results for one item to the owner. For error types other than the two kept,
 * metadataErrorMessage keeps its earlier value.
 */
final class TrackInfoResultListener implements ItemMetadataTask.ResultListener {

    final Audio618520 owner;

    final AudioItem item;

    TrackInfoResultListener(Audio618520 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata metadata) {
        this.owner.onTrackMetadataLoaded(this.item, metadata);
    }

    @Override
    public final void onError(String errorMessage, int errorType) {
        // Only the messages of these two error types are kept
        if (errorType == -3 ||
                errorType == -1) {
            this.owner.metadataErrorMessage = errorMessage;
        }
    }
}
