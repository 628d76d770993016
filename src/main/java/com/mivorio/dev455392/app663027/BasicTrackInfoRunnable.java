/*
 * Fills the activity's track-info fields from the item alone, with artist, album, year and
 * shoutcast text left blank, then opens dialog 2.
 */
package com.mivorio.dev455392.app663027;

final class BasicTrackInfoRunnable implements Runnable
{
        final Audio188554 activity;
        final AudioItem item;

        BasicTrackInfoRunnable (Audio188554 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run()
        {
            // Dialog 3 is removed and the task and pending item are cleared before the fields are
            // set, so nothing from an earlier lookup stays in place.
            activity.removeDialog(3);
            activity.clearTrackInfoTask();
            activity.clearPendingTrackInfoItem();
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.resetTrackInfoScroll();
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }
    }
