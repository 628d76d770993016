package com.mivorio.dev455392.app663027;

/**
 * Forwards track-info download results to the owning screen.
 */
final class AudioInfoDownloadListener
  implements StreamInfoTask.DownloadListener
{
  final Audio188203 owner;
  final AudioItem item;

  AudioInfoDownloadListener(Audio188203 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  public final void onDownloadFailed(String url, int code)
  {
    // Only failures with code -3 or -1 keep their URL on the owner; other codes drop it.
    if ((code == -3) || (code == -1)) {
      this.owner.lastBadUrl = url;
    }
  }
  
  public final void onDownloaded(ShoutcastInfo result)
  {
    this.owner.showTrackInfo(this.item, result);
  }
}
