package com.mivorio.dev887273.app1064086;

final class TrackInfoResultListener implements TrackInfoFetcher.ResultListener
{
	final Audio619524 owner;
	final AudioItem item;
	
	TrackInfoResultListener(Audio619524 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackMetadata metadata)
	{
		owner.updateTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String url, int result)
	{
		// Only result codes -3 and -1 record the URL in lastBadHtml. Any other error code is
		// ignored.
		if (result == -3 || result == -1)
		{
			owner.lastBadHtml = url;
		}
	}
}
