package com.mivorio.dev887273.app1064086;

/**
 * A request for a track's info.
 */
final class TrackInfoRequest {

    private TrackInfoRequest() {
    }

    /**
     * Told the metadata of the track, or a status code with the page that the request read.
     */
    interface ResultListener {
        void onTrackMetadata(TrackMetadata metadata);

        void onStatus(String html, int status);
    }
}
