/*
 * Shows the track-info dialog for an item using only its title and description. Artist, album,
 * year and shoutcast fields are blanked. It first removes dialog 3 and hides any open track info,
 * then shows dialog 2.
 */
package com.mivorio.dev887273.app1064086;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio618518 owner;

    final AudioItem item;

    ShowTrackInfoRunnable(Audio618518 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.hideTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.prepareTrackInfoDialog();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
