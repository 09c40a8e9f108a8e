/*
 * Takes the result of an item-info request and fills the owner's track-info fields. It removes
 * dialog 3 first, takes the title and description from the item and the artist, album and year
 * from the info, then shows dialog 2.
 */
package com.mivorio.dev887273.app1064086;

final class ItemInfoDialogCallback implements DialogCallback
{
	final Audio619524 owner;
	final AudioItem item;

	ItemInfoDialogCallback(Audio619524 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onItemInfo(ItemInfo info)
	{
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		// A null info clears artist, album and year. The SHOUTcast field is always cleared.
		if (info != null)
		{
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// prepareTrackInfoDialog is called only after all six text fields are set, so it sees this
		// item's values.
		owner.prepareTrackInfoDialog();
		owner.showingTrackInfo = true;
		owner.hideTrackInfoDialog();
		owner.showDialog(2);
	}
}
