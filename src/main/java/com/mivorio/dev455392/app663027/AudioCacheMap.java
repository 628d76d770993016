package com.mivorio.dev455392.app663027;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one cache file, keyed by uri. It holds at most maxSize items; the oldest is dropped
 * beyond that and its file deleted, which deleteListener hears of. Every change is told to
 * statusListener. The helper services read and write it on their own threads, so each member
 * locks it.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String fromUri, String toPath, boolean success);
    }

    /**
     * With maxSize 0 any item put in is dropped again at once, so EMPTY stays empty.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    AudioCacheApi.StatusListener statusListener;
    DeleteListener deleteListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // Insertion order: putting an existing key again does not move it, so the eldest is the
        // first added, not the least used.
        this.items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // E.g. maxSize 3: a fourth new key makes size 4, so the first key added is dropped
                // and its file deleted.
                if (size() <= maxSize)
                    return false;
                // Runs inside the caller's lock; a FileDeleteTask removes the file, and
                // deleteListener hears when it ends.
                deleteFile(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void deleteFile(final String key, CacheItem item) {
        final String path = new File(getDirectory(), item.fileName).getAbsolutePath();
        // An item with no file name, or whose file is not on disk, is dropped without a delete and
        // deleteListener is not told.
        if (item.fileName.length() > 0 && new File(path).exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onComplete(boolean success) {
                    if (deleteListener != null)
                        deleteListener.onDeleted(key, path, success);
                }
            }).execute(path);
        }
    }

    /**
     * The item under key, added in state NONE when missing.
     */
    private CacheItem obtain(String key) {
        // Not locked itself: callers hold the lock, or, in load, own a map no other thread has
        // seen.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key, CacheItem item) {
        if (statusListener != null)
            statusListener.onStatusChanged(key, item.state);
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing key yields CacheItem.empty() and is not added, so reads never grow the map.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    /**
     * A file name has been given to the item; the file itself may not be there yet.
     */
    public synchronized boolean hasFile(String key) {
        return getItem(key).fileName.length() > 0;
    }

    public synchronized String getItemName(String key) {
        return getItem(key).fileName;
    }

    /**
     * The path of the item's file in the cache directory; empty when the item has no file name.
     */
    public synchronized String getFilePath(String key) {
        String fileName = getItem(key).fileName;
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getAbsolutePath() : "";
    }

    public String getDirectory() {
        // Reads no items, so it takes no lock; NetworkState.context must be set first.
        return new File(NetworkState.context.getExternalFilesDir(null), "audio_cache").getAbsolutePath();
    }

    /**
     * A file name for the uri: its hash, so that two uris ending alike do not share a file, and
     * the name the uri suggests.
     */
    public String createFilename(String fromUri) {
        // Integer.toHexString prints a negative hash as eight unsigned digits, so no minus sign
        // enters the name.
        return Integer.toHexString(fromUri.hashCode()) + "_" + URLUtil.guessFileName(fromUri, null, null);
    }

    public synchronized void setFilename(String key, String fileName) {
        // Each setter adds a missing key, which may push out the eldest item.
        CacheItem item = obtain(key);
        item.fileName = fileName;
        changed(key, item);
    }

    public synchronized void setState(String key, CacheItem.CacheState state) {
        CacheItem item = obtain(key);
        item.state = state;
        changed(key, item);
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        CacheItem item = obtain(key);
        item.downloaded = downloaded;
        changed(key, item);
    }

    public synchronized void setProgress(String key, int progress) {
        CacheItem item = obtain(key);
        item.progress = progress;
        changed(key, item);
    }

    public synchronized void setProgressAndState(String key, int progress, CacheItem.CacheState state) {
        CacheItem item = obtain(key);
        item.progress = progress;
        item.state = state;
        changed(key, item);
    }

    /**
     * Folds the other cache's items into this one; on a shared key the other's item wins.
     */
    public synchronized void merge(AudioCacheMap other) {
        synchronized (other) {
            // Each new key passes removeEldestEntry, so maxSize still holds; a shared key keeps
            // its place here but takes the other's item.
            items.putAll(other.items);
        }
    }

    /**
     * Writes the items to the app's private file of that name.
     */
    synchronized void save(Context context, String filename) throws IOException {
        // MODE_PRIVATE writes over any existing file of that name.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            // Layout: item count, then per item key, file name, downloaded flag, state name and
            // progress; load reads the same order.
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                out.writeBoolean(item.downloaded);
                // Stored by name, so renaming a CacheState constant makes older files fail in
                // load.
                out.writeUTF(item.state.name());
                out.writeInt(item.progress);
            }
        } finally {
            out.close();
        }
    }

    /**
     * Reads a file written by save; a missing file throws FileNotFoundException. The listeners are
     * left for the service to attach.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        // Loaded under the default size: a file with more items keeps only the last ones read, and
        // the dropped items' files are deleted.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = cache.obtain(in.readUTF());
                item.fileName = in.readUTF();
                item.downloaded = in.readBoolean();
                // An unknown name throws IllegalArgumentException, which is not an IOException.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.progress = in.readInt();
            }
        } finally {
            in.close();
        }
        return cache;
    }
}
