package com.mivorio.dev455392.app663027;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME and registers what it holds under that name. Answers LOADED,
 * FILE_NOT_FOUND, CANCELLED or ERROR with the FILENAME, and MERGE_AND_DELETE echoed.
 */
public class AudioCacheLoader extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        // A load still running when the service is stopped is not registered and reports
        // CANCELLED.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.mivorio.dev455392.app663027.extra.FILENAME");
        String result;
        try {
            AudioCacheMap cache = AudioCacheMap.load(this, filename);
            // Checked only once the file is read, so a stop during the read still costs the read
            // but registers nothing.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCache(filename, cache);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The action ends in the result, e.g. ...AudioCacheLoader.broadcast.LOADED.
        Intent localIntent = new Intent("com.mivorio.dev455392.app663027.AudioCacheLoader.broadcast." + result);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev455392.app663027.extra.FILENAME", filename);
        // Not used here, only echoed back; false when the request had none.
        localIntent.putExtra("com.mivorio.dev455392.app663027.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.mivorio.dev455392.app663027.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}
