/*
 * Shows track info built from the item alone: it dismisses dialog 3, clears the pending task and
 * item, sets the title and description, and leaves artist, album, year and shoutcast empty. The
 * result matches TrackInfoCallback given null info.
 */
package com.mivorio.dev455392.app663027;

final class TrackInfoRunnable
  implements Runnable
{
  final Audio188203 owner;
  final AudioItem item;

  TrackInfoRunnable(Audio188203 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  public final void run()
  {
    this.owner.removeDialog(3);
    this.owner.clearTrackInfoTask();
    // Cleared before dialog 2 is shown, as in TrackInfoCallback, though the order differs.
    this.owner.clearPendingTrackInfoItem();
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.resetTrackInfoScroll();
    // Set before dialog 2 is shown, matching the order used in TrackInfoCallback.
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
