/*
 * Receives a StreamInfoTask result for one item: a successful download goes to the activity's
 * showTrackInfo together with the item, and some failures record the URL.
 */
package com.mivorio.dev455392.app663027;

final class TrackInfoDownloadListener implements StreamInfoTask.DownloadListener
{
	final Audio188554 activity;
    final AudioItem item; 
	
	TrackInfoDownloadListener (Audio188554 activity, AudioItem item)
	{
		this.activity = activity;
        this.item = item;
	}

    @Override
    public final void onDownloaded(ShoutcastInfo downloadResult)
    {
        activity.showTrackInfo(item, downloadResult);
        
    }

    @Override
    public final void onDownloadFailed(String url, int statusCode)
    {
        // Only status codes -3 and -1 store the URL as lastBadUrl; any other failure leaves it
        // unchanged.
        if (statusCode == -3 || statusCode == -1)
        {
            activity.lastBadUrl = url;
        }
    }
}
