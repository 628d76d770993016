package com.mivorio.dev455392.app663027;

/**
 * Hands a downloaded stream's info to the activity; a failure only records the url.
 */
final class Audio188212TrackInfoDownloadListener implements StreamInfoTask.DownloadListener {
    final Audio188212 activity;
    final AudioItem item;

    Audio188212TrackInfoDownloadListener(Audio188212 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onDownloaded(ShoutcastInfo result) {
        // result goes to the activity's showTrackInfo together with the item looked up.
        Audio188212.showTrackInfo(activity, item, result);
    }

    @Override
    public final void onDownloadFailed(String url, int code) {
        // Only the url from responses with codes -3 and -1 is kept on the activity; other codes
        // are ignored.
        if(code == -3 || code == -1) {
            activity.lastBadUrl = url;
        }

    }
}
