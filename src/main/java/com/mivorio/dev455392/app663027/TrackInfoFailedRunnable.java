/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched, without touching
 * any track-info fields.
 */
package com.mivorio.dev455392.app663027;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable
{
        final Audio188554 activity;

        TrackInfoFailedRunnable (Audio188554 activity)
        {
            this.activity = activity;
        }

        @Override
        public final void run()
        {
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
