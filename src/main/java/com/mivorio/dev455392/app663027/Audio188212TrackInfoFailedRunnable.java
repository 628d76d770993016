/*
 * Removes dialog 3 and shows a long toast with the unable-to-get-track-info string.
 */
package com.mivorio.dev455392.app663027;

import android.widget.Toast;

final class Audio188212TrackInfoFailedRunnable implements Runnable {
    final Audio188212 activity;

    Audio188212TrackInfoFailedRunnable(Audio188212 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
