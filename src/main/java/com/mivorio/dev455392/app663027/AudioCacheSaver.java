package com.mivorio.dev455392.app663027;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache registered under FILENAME to that file. Started as a foreground service by
 * AudioCacheService, it answers SAVED, CANCELLED or ERROR with the FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onDestroy() {
        // A save still running when the service is stopped reports CANCELLED.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Same notification id as AudioCacheUpdater; the "audio_cache" channel must exist for it
        // to show on Android 8 and later.
        startForeground(R.id.audio_cache_save_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.status_saving_cache))
                .setSmallIcon(R.drawable.ic_stat_audio_cache)
                .build());
        final String filename = intent.getStringExtra("com.mivorio.dev455392.app663027.extra.FILENAME");
        String result = "ERROR";
        // A cache no longer registered writes nothing and answers ERROR.
        AudioCacheMap cache = AudioCacheService.findCache(filename);
        if (cache != null) {
            try {
                cache.save(this, filename);
                // A stop during the write still leaves the file written; only the answer says
                // CANCELLED.
                result = cancelled ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // true also removes the notification.
        stopForeground(true);
        Intent localIntent = new Intent("com.mivorio.dev455392.app663027.AudioCacheSaver.broadcast." + result);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev455392.app663027.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}
