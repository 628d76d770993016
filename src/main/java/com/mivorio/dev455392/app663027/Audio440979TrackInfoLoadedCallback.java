/*
 * Handles finished track-info lookups by copying artist, album and year from the result into the
 * owner's fields, with the title and description from the item. It clears the task and pending
 * item, then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev455392.app663027;

final class Audio440979TrackInfoLoadedCallback implements InfoCallback
{
  final Audio440979 owner;
  final AudioItem item;

  Audio440979TrackInfoLoadedCallback( Audio440979 activity, AudioItem audioItem )
  {
    owner = activity;
    item = audioItem;
  }

  @Override
  public final void onTrackInfo( TrackInfo info )
  {
    owner.removeDialog( 3 );
    owner.trackInfoTask = null;
    owner.trackInfoTitle = item.title;
    // A null result blanks these fields, so values left from an earlier track are not shown.
    if ( info != null )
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
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.pendingTrackInfoItem = null;
    owner.showDialog( 2 );
  }
}
