/*
 * Fills the activity's track fields from a TrackInfo result plus the item's title and description,
 * then opens dialog 2. Dialog 3 is removed and the task cleared first, and the pending item is
 * cleared only after the fields are set.
 */
package com.mivorio.dev455392.app663027;

final class Audio188212TrackInfoLoadedCallback implements InfoCallback {
    final Audio188212 activity;
    final AudioItem item;

    Audio188212TrackInfoLoadedCallback(Audio188212 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        Audio188212.clearTrackInfoTask(activity);
        activity.trackTitle = item.title;
        // A null info still opens the dialog, with artist, album and year left blank.
        if(info != null) {
            activity.trackArtist = info.artist;
            activity.trackAlbum = info.album;
            activity.trackYear = info.year;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }

        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        Audio188212.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        Audio188212.clearPendingTrackInfoItem(activity);
        activity.showDialog(2);
    }
}
