package com.mivorio.dev887273.app1064086;

/**
 * Unlike TrackInfoDialogCallback, this refreshes the views right after the reset, before the new
 * fields are set. Artist, album and genre are always empty here.
 */
final class ShowTrackInfoRunnable implements Runnable {

    final Audio618520 owner;

    final AudioItem item;

    ShowTrackInfoRunnable(Audio618520 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {

        owner.removeDialog(3);

        owner.resetTrackInfo();

        owner.refreshViews();

        owner.trackTitle = this.item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackGenre = "";
        owner.trackLocation = "";
        owner.trackUrl = this.item.url;

        owner.saveTrackInfo();

        owner.hasTrackInfo = true;

        owner.showDialog(2);

    }
}
