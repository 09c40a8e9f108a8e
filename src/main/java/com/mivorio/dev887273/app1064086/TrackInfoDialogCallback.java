/*
 * Fills the track-info dialog from an item and the artist, album and year of the lookup result,
 * then shows dialog 2. It removes dialog 3 before it starts. Unlike ShowTrackInfoRunnable, it
 * hides the existing track info only after the new fields are set.
 */
package com.mivorio.dev887273.app1064086;

final class TrackInfoDialogCallback implements DialogCallback {
    final Audio618518 owner;

    final AudioItem item;

    TrackInfoDialogCallback(Audio618518 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onItemInfo(ItemInfo info) {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null info blanks artist, album and year rather than leaving values from an earlier
        // track.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.prepareTrackInfoDialog();
        owner.showingTrackInfo = true;
        owner.hideTrackInfoDialog();
        owner.showDialog(2);
    }
}
