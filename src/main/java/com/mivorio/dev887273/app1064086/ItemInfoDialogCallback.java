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
	public final void onDialogResult(ItemInfo info)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
		owner.resetTrackState();
		owner.trackTitle = item.title;
		// A null info clears the first three fields. infoField4 is always cleared.
		if (info != null)
		{
			owner.infoField1 = info.primaryInfo;
			owner.infoField2 = info.secondaryInfo;
			owner.infoField3 = info.extraInfo;
		}
		else
		{
			owner.infoField1 = "";
			owner.infoField2 = "";
			owner.infoField3 = "";
		}
		owner.infoField4 = "";
		owner.trackSource = item.source;
		owner.applyTrackInfo();
		owner.infoReady = true;
		owner.clearPendingSeek();
		owner.showDialog(2);
	}
}
