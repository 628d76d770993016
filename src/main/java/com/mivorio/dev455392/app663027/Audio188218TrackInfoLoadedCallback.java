/*
 * Takes a TrackInfo result and copies its artist, album and year into the owner, using blanks when
 * the result is null. The title and description come from the item. It then clears the task and
 * pending item and opens the track info dialog.
 */
package com.mivorio.dev455392.app663027;

final class Audio188218TrackInfoLoadedCallback implements InfoCallback
{
	Audio188218TrackInfoLoadedCallback(Audio188218 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	final Audio188218 owner;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		owner.removeDialog(3);
		
		Audio188218.clearTrackInfoTask(owner);
		
		owner.trackInfoTitle = item.title;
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
		Audio188218.resetTrackInfoScroll(owner);

		owner.showingTrackInfo = true;
		Audio188218.clearPendingTrackInfoItem(owner);
		owner.showDialog(2); // Track Info dialog
	}
}
