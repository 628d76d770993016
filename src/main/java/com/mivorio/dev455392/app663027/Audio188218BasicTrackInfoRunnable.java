/*
 * Shows track info for an item using only its own title and description. It clears the owner's
 * track-info task and pending item, blanks the other fields, and opens the track info dialog.
 */
package com.mivorio.dev455392.app663027;

final class Audio188218BasicTrackInfoRunnable implements Runnable
{
	Audio188218BasicTrackInfoRunnable(Audio188218 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	final Audio188218 owner;
	final AudioItem item;

	@Override
	public final void run()
	{
		owner.removeDialog(3);

		Audio188218.clearTrackInfoTask(owner);
		Audio188218.clearPendingTrackInfoItem(owner);

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio188218.resetTrackInfoScroll(owner);

		owner.showingTrackInfo = true;
		owner.showDialog(2); // Track Info dialog
	}
}
