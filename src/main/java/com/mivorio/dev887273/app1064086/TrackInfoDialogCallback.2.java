package com.mivorio.dev887273.app1064086;

/**
 * Fills in the owner's track info from the item and itemInfo, then swaps dialog 3 for dialog 2. A
 * null itemInfo leaves artist, album and genre empty rather than null.
 */
final class TrackInfoDialogCallback implements DialogCallback {

    final Audio618520 owner;

    final AudioItem item;

    TrackInfoDialogCallback(Audio618520 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onItemInfoReady(ItemInfo itemInfo) {

        this.owner.removeDialog(3);

        this.owner.resetTrackInfo();

        this.owner.trackTitle = this.item.title;

        if (itemInfo != null) {
            this.owner.trackArtist = itemInfo.artist;
            this.owner.trackAlbum = itemInfo.album;
            this.owner.trackGenre = itemInfo.genre;
        }
        else {
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackGenre = "";
        }

        this.owner.trackLocation = "";

        this.owner.trackUrl = this.item.url;

        // Saved before hasTrackInfo is set and the views are refreshed.
        this.owner.saveTrackInfo();

        this.owner.hasTrackInfo = true;

        this.owner.refreshViews();

        this.owner.showDialog(2);

    }
}
