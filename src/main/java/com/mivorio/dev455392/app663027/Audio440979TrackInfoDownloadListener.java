/*
 * Forwards a successful download result with its item to owner.showTrackInfo; on failure it
 * changes nothing, except for remembering the URL for certain result codes.
 */
package com.mivorio.dev455392.app663027;

final class Audio440979TrackInfoDownloadListener implements StreamInfoTask.DownloadListener
{
  final Audio440979 owner;
  final AudioItem item;

  Audio440979TrackInfoDownloadListener( Audio440979 activity, AudioItem audioItem )
  {
    owner = activity;
    item = audioItem;
  }

  @Override
  public final void onDownloaded( ShoutcastInfo result )
  {
    owner.showTrackInfo( item, result );
  }

  @Override
  public final void onDownloadFailed( String url, int result )
  {
    // keep the url that failed with result codes -1 and -3
    if ( result == -3 || result == -1 )
    {
      owner.lastBadUrl = url;
    }
  }
}
