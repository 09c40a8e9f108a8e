/*
 * Passes metadata results to owner.showTrackInfo for its item, and keeps the HTML for selected
 * status codes in owner.lastBadHtml.
 */
package com.mivorio.dev887273.app1064086;

final class TrackInfoResultListener implements TrackInfoRequest.ResultListener {
    final Audio618518 owner;

    final AudioItem item;

    TrackInfoResultListener(Audio618518 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackMetadata(TrackMetadata metadata) {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onStatus(String html, int status) {
        // Only statuses -3 and -1 store the HTML; any other status is ignored.
        if (status == -3 || status == -1) {
            owner.lastBadHtml = html;
        }
    }
}
