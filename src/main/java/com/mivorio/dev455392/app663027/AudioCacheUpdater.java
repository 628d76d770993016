package com.mivorio.dev455392.app663027;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download (KEY downloaded to PATH) in the cache file AUDIO_CACHE_FILENAME,
 * which is not the current one, and saves that file. Started as a foreground service by
 * AudioCacheService, it answers SAVED, CANCELLED or ERROR with the extras it was given.
 */
public class AudioCacheUpdater extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onDestroy() {
        // An update still running when the service is stopped reports CANCELLED.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(R.id.audio_cache_save_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.status_saving_cache))
                .setSmallIcon(R.drawable.ic_stat_audio_cache)
                .build());
        // This service reads AUDIO_CACHE_FILENAME, not FILENAME as the saver does.
        final String filename = intent.getStringExtra("com.mivorio.dev455392.app663027.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.mivorio.dev455392.app663027.extra.KEY");
        String result = "ERROR";
        try {
            // The cache is still registered when the service switched away from it; else its
            // file is read.
            AudioCacheMap cache = AudioCacheService.findCache(filename);
            if (cache == null)
                cache = AudioCacheMap.load(this, filename);
            // Only the file's name is kept; getFilePath rebuilds the path in the cache directory,
            // so PATH must lie there.
            cache.setFilename(key, new File(intent.getStringExtra("com.mivorio.dev455392.app663027.extra.PATH")).getName());
            // Each setter tells the status listener, so this records three changes.
            cache.setDownloaded(key, true);
            cache.setState(key, CacheItem.CacheState.DOWNLOADED);
            cache.save(this, filename);
            // A stop during the work still leaves the file saved; only the answer says CANCELLED.
            result = cancelled ? "CANCELLED" : "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        stopForeground(true);
        Intent localIntent = new Intent("com.mivorio.dev455392.app663027.AudioCacheUpdater.broadcast." + result);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT go back to the service.
        localIntent.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}
