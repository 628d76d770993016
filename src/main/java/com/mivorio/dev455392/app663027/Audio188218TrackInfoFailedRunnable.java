/*
 * When track info can't be fetched, removes dialog 3 from the owner and shows a long toast.
 */
package com.mivorio.dev455392.app663027;

import android.widget.Toast;

final class Audio188218TrackInfoFailedRunnable implements Runnable
{
	Audio188218TrackInfoFailedRunnable(Audio188218 owner)
	{
		this.owner = owner;
	}

	final Audio188218 owner;

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
