/*
 * Dismisses dialog 3 on the owner and shows a long toast saying the track info could not be
 * obtained.
 */
package com.mivorio.dev455392.app663027;

import android.widget.Toast;

final class Audio440979TrackInfoFailedRunnable implements Runnable
{
  final Audio440979 owner;

  Audio440979TrackInfoFailedRunnable( Audio440979 activity )
  {
    owner = activity;
  }

  @Override
  public final void run()
  {
    owner.removeDialog( 3 );
    Toast.makeText( owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
  }
}
