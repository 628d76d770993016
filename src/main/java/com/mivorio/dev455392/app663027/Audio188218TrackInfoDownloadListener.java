package com.mivorio.dev455392.app663027;

/**
 * Reports track info for item once the download has finished.
 */
final class Audio188218TrackInfoDownloadListener implements StreamInfoTask.DownloadListener
{
	final Audio188218 owner;
	final AudioItem item;

	Audio188218TrackInfoDownloadListener(Audio188218 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onDownloaded(ShoutcastInfo result)
	{
		Audio188218.showTrackInfo(owner, item, result);
	}
	
	@Override
	public final void onDownloadFailed(String url, int errCode)
	{
		// Code -2 is deliberately ignored. For -1 and -3, the url is kept on the owner as
		// lastBadUrl.
		switch (errCode)
		{		
		case -2:
			break;
		// Codes -1 and -3 share one branch; a code other than -1, -2 or -3 matches no case and
		// changes nothing.
		case -1:
		case -3:
			owner.lastBadUrl = url;
			break;			
		}
	}
}
