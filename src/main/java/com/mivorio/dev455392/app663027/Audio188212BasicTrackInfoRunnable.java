/*
 * Shows the track info dialog using only the item's title and description: it removes dialog 3,
 * clears the pending task and item, blanks the artist, album, year and shoutcast fields, resets
 * the scroll, sets showingTrackInfo and opens dialog 2.
 */
package com.mivorio.dev455392.app663027;

final class Audio188212BasicTrackInfoRunnable implements Runnable {
    final Audio188212 activity;
    final AudioItem item;

    Audio188212BasicTrackInfoRunnable(Audio188212 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio188212.clearTrackInfoTask(activity);
        Audio188212.clearPendingTrackInfoItem(activity);
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        Audio188212.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
