/*
 * Handles a finished track-info lookup for the owner: it dismisses dialog 3, clears the pending
 * task and item, fills the owner's track-info fields from the item and the result, and then shows
 * dialog 2.
 */
package com.mivorio.dev455392.app663027;

final class TrackInfoCallback
  implements InfoCallback
{
  final Audio188203 owner;
  final AudioItem item;

  TrackInfoCallback(Audio188203 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.owner.removeDialog(3);
    this.owner.clearTrackInfoTask();
    this.owner.trackInfoTitle = this.item.title;
    // A null result leaves artist, album and year as empty strings, so dialog 2 then shows only
    // the item's title and description.
    if (trackInfo != null)
    {
      this.owner.trackInfoArtist = trackInfo.artist;
      this.owner.trackInfoAlbum = trackInfo.album;
      this.owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.resetTrackInfoScroll();
    this.owner.showingTrackInfo = true;
    this.owner.clearPendingTrackInfoItem();
    this.owner.showDialog(2);
  }
}
