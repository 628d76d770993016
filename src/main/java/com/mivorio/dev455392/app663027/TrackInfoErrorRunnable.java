/*
 * Dismisses the owner's dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.mivorio.dev455392.app663027;

import android.widget.Toast;

final class TrackInfoErrorRunnable
  implements Runnable
{
  final Audio188203 owner;

  TrackInfoErrorRunnable(Audio188203 owner)
  {
    this.owner = owner;
  }
  
  public final void run()
  {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
