package com.mivorio.dev887273.app1064086;

final class FallbackInfoRunnable implements Runnable
{
	final Audio619524 owner;
	final AudioItem item;
	
	FallbackInfoRunnable(Audio619524 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		// These are the same steps as ItemInfoDialogCallback with null info: all four fields are
		// blank and showingTrackInfo is set before dialog 2 is shown.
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
