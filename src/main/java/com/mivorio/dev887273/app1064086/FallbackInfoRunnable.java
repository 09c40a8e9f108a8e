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
		// blank and infoReady is set before dialog 2 is shown.
		owner.removeDialog(3);
		owner.resetTrackState();
		owner.clearPendingSeek();
		owner.trackTitle = item.title;
		owner.infoField1 = "";
		owner.infoField2 = "";
		owner.infoField3 = "";
		owner.infoField4 = "";
		owner.trackSource = item.source;
		owner.applyTrackInfo();
		owner.infoReady = true;
		owner.showDialog(2);
	}
}
