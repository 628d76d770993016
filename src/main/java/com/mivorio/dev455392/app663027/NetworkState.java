package com.mivorio.dev455392.app663027;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Static checks of the network and of the storage that holds the audio cache. Callers have no
 * context at hand, so AudioCacheService's onCreate leaves the application context here.
 */
public final class NetworkState {
    /**
     * Null until AudioCacheService's onCreate, and isConnected needs it set.
     */
    static Context context;

    private NetworkState() {
    }

    /**
     * Downloads may start now.
     */
    public static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The storage of the cache directory is mounted, so files marked downloaded may be kept so.
     */
    public static boolean isCacheAvailable() {
        // Checks the state of external storage, not the cache directory itself.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
