/*
 * Passes track metadata for one item to the owner's showTrackInfo, and keeps the URL of a status
 * report whose result code was -3 or -1.
 */
package com.mivorio.dev887273.app1064086;

final class ItemInfoResultListener implements TrackInfoRequest.ResultListener
{
	final Audio619524 owner;
	final AudioItem item;
	
	ItemInfoResultListener(Audio619524 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackMetadata(TrackMetadata metadata)
	{
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onStatus(String url, int result)
	{
		// Only these two codes write lastBadHtml; any other result leaves it unchanged.
		if (result == -3 || result == -1)
		{
			owner.lastBadHtml = url;
		}
	}
}
