/*
 * Handles a finished TrackInfo lookup for one item: copies the item's title and description, plus
 * any returned artist, album and year, into the activity, then opens dialog 2.
 */
package com.mivorio.dev455392.app663027;

final class TrackInfoLoadedCallback implements InfoCallback
{
    final Audio188554 activity;
    final AudioItem item;

    TrackInfoLoadedCallback (Audio188554 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        activity.clearTrackInfoTask();

        activity.trackInfoTitle = item.title;
        // A null result blanks artist, album and year so values from an earlier item do not
        // remain.
        if (trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        }
        else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        // The pending item is cleared only after every field is set, just before dialog 2 opens.
        activity.clearPendingTrackInfoItem();
        activity.showDialog(2);
    }
}
