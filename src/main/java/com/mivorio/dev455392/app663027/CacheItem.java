package com.mivorio.dev455392.app663027;

/**
 * One cached uri: the name of its file in the cache directory, whether the file is kept, its
 * state and a saved progress.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean downloaded;
    /**
     * "" rather than null while no file is named.
     */
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    public int progress;

    /**
     * Not downloaded, state NONE, progress 0.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
