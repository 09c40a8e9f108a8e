/*
 * Removes dialog 3 from the owner, then shows a long toast with the unable_to_get_track_info
 * message, using the owner as its context.
 */
package com.mivorio.dev887273.app1064086;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable
{
	final Audio619524 owner;
	
	UnableToGetInfoRunnable(Audio619524 owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
