/*
 * Fills the owner's track-info fields from the item alone, with title and description only and the
 * other fields blank. It clears the pending task and item, then replaces dialog 3 with dialog 2,
 * scrolled to the top.
 */
package com.mivorio.dev455392.app663027;

final class Audio440979BasicTrackInfoRunnable implements Runnable
{
  final Audio440979 owner;
  final AudioItem item;

  Audio440979BasicTrackInfoRunnable( Audio440979 activity, AudioItem audioItem )
  {
    owner = activity;
    item = audioItem;
  }

  @Override
  public final void run()
  {
    owner.removeDialog( 3 );
    owner.trackInfoTask = null;
    owner.pendingTrackInfoItem = null;
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.showDialog( 2 );
  }
}
