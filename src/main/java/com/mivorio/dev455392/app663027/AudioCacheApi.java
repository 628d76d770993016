package com.mivorio.dev455392.app663027;

/**
 * What the audio screens hold of the cache service; AudioCacheService implements it.
 */
public interface AudioCacheApi {
    /**
     * Told of every item state change in a cache.
     */
    interface StatusListener {
        /**
         * Called on every change, even of progress or file name alone, so the same state may
         * arrive again.
         */
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
