/*
 * Runs as an Android service that keeps a map of audio URIs to cached files, starts downloads into
 * it, loads and saves that map through helper services, and reports changes as local broadcasts.
 * Requests arrive either as onStartCommand intents or as direct calls from bound clients, and each
 * one acts on currentCache, the map for currentFilename. Results come back asynchronously to four
 * receivers registered in onCreate, for FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater broadcasts, which update the map, the activeDownloads counter and the
 * foreground notification. Maps for every cache file are kept in a static registry shared across
 * service instances. Comparing lastChangeTime with lastSaveTime decides whether a save is still
 * owed.
 */
package com.mivorio.dev455392.app663027;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Both start as empty strings, so length and equals checks work before any file is chosen. An
     * empty currentFilename means no cache file has been picked yet, which setCurrent treats as
     * the case for merging.
     */
    private String currentFilename = "";
    private String pendingFilename = "";
    /**
     * Milliseconds from System.currentTimeMillis. lastChangeTime moves on every status change,
     * load or merge, while lastSaveTime moves only on a confirmed save. For example, a change at
     * 2000 after a save at 1500 leaves a save owed.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    /**
     * Name of the file whose save or load is in flight. startSaving and startLoading drop a second
     * request for the same name, and the receivers reset it to "" when the matching result
     * arrives.
     */
    private String savingFilename;
    private String loadingFilename;
    /**
     * Goes up once for each download started by requestDownload and down once for each matching
     * DOWNLOADED, CANCELLED or ERROR result. It is clamped at zero, and the foreground
     * notification is removed when it reaches zero.
     */
    private int activeDownloads;
    /**
     * Built lazily and reused, so progress updates only change the text and progress bar of one
     * notification.
     */
    private NotificationCompat.Builder notificationBuilder;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheApi.StatusListener statusListener;
    /**
     * URIs with a download started or reported here. It is null rather than empty when nothing is
     * in flight, so readers go through isDownloading, which handles null.
     */
    private Set<String> downloadingUris;

    /**
     * Static, so the registry of maps keyed by cache filename outlives any one service instance.
     * ConcurrentHashMap tolerates access from more than one thread.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Every broadcast this service sends or receives goes through this in-process manager, so none
     * of them leaves the app's process.
     */
    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;

    /**
     * Reports an error with an empty FILE extra. It is used for save, load and download failures
     * that carry no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev455392.app663027.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev455392.app663027.extra.FILE", "");

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by requestDownload instead of a download when the file for fromUri already exists on
     * disk.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev455392.app663027.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev455392.app663027.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev455392.app663027.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev455392.app663027.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev455392.app663027.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev455392.app663027.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev455392.app663027.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev455392.app663027.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev455392.app663027.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev455392.app663027.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev455392.app663027.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev455392.app663027.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev455392.app663027.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev455392.app663027.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev455392.app663027.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev455392.app663027.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev455392.app663027.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev455392.app663027.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the same ERROR action as broadcastError, so listeners tell the two apart by the
     * ERROR_MESSAGE extra and a non-empty FILE.
     */
    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev455392.app663027.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev455392.app663027.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.mivorio.dev455392.app663027.extra.FILE", fromUri);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Both times start at 0, so a fresh service owes no save until some change is recorded. Equal
     * times also count as saved.
     */
    private boolean hasPendingChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Creates the set on first use. This pairs with the receivers, which set it back to null once
     * it empties.
     */
    private void addDownloading(String fromUri) {
        if (downloadingUris == null)
            downloadingUris = new ArraySet<>();
        downloadingUris.add(fromUri);
    }

    /**
     * The channel id "audio_cache" must match the channel created in onCreate for the notification
     * to appear on Android 8 and later. setOnlyAlertOnce keeps repeated progress updates from
     * alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(
                getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
            ;
        return notificationBuilder;
    }

    /**
     * Each call counts one more active download. Using the same id as the progress notify calls
     * makes those updates replace this notification rather than add new ones.
     */
    private void showForegroundNotification(Notification notification) {
        this.activeDownloads++;
        this.startForeground(
            R.id.audio_download_notification,
            notification
        );
    }

    /**
     * Shortcut for a plain download: an existing cached file is not overwritten and nothing
     * autoplays.
     */
    public final boolean download(String fromUri) {
        return requestDownload(fromUri, false, false, null);
    }

    /**
     * Ignores null, empty, and the file already being loaded, so repeated requests start the
     * loader only once, and the result comes back to AudioCacheLoaderReceiver. Clearing
     * pendingFilename here stops the saver receiver from starting the same load a second time.
     */
    final void startLoading(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev455392.app663027.extra.FILENAME", filename);
            this.loadingFilename = filename;
            this.startService(intent);
            if (filename.equals(pendingFilename))
                pendingFilename = "";
        }
    }

    /**
     * Stores the current map under its filename and starts saving it. setCurrent calls this before
     * switching, so the outgoing file is written and findCache can still return its map.
     */
    private void saveCurrent() {
        registerCache(currentFilename, currentCache);
        saveCache(currentFilename);
    }

    /**
     * Reads the flag that markNotFound writes, from the private preferences file, under the key
     * "notfound_" plus the filename. A null, empty or unflagged name gives false.
     */
    private static boolean isNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
                return prefs.getBoolean("notfound_"+filename, false);
        }
        return false;
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so
     * isNotFound sees the flag straight away. Nothing in this class clears the flag, so mergeCache
     * keeps skipping that filename.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + filename, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * A second request for the file already being saved is dropped until AudioCacheSaverReceiver
     * clears savingFilename. A request for another file replaces savingFilename, so only the
     * latest save is tracked. Registering first makes findCache return this map for the filename.
     * ContextCompat.startForegroundService uses startForegroundService on Android 8 and later and
     * startService before that.
     */
    private void startSaving(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null) {
            if (! filename.equals(savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCache(filename, cache);
                intent.putExtra("com.mivorio.dev455392.app663027.extra.FILENAME", filename);
                savingFilename = filename;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Always saves the current map, whatever name it is given. A name other than currentFilename
     * therefore gets the current items and is registered to the current map as well.
     */
    private void saveCache(String filename) {
        startSaving(filename, currentCache);
    }

    /**
     * Called when the last download ends and from onDestroy, so changes are written once rather
     * than after every item.
     */
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            startSaving(currentFilename, currentCache);
        }
    }
    /***
     * Receives download state changes from FileDownloader
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Compares the result's AUDIO_CACHE_FILENAME, which is the file that was current when
         * requestDownload started the download, with currentFilename. A result is applied to the
         * current map when the file still matches or the map holds the URI. Otherwise only a
         * DOWNLOADED result is passed on. Each action is tested in turn, but an intent has one
         * action, so at most one branch matches.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String ACTION = intent.getAction();
            String filename = intent.getStringExtra("com.mivorio.dev455392.app663027.extra.AUDIO_CACHE_FILENAME");
            // A null filename, or a change of current file since the download started, gives
            // false.
            final boolean isCurrent = filename != null && filename.equals(currentFilename);

            if ("com.mivorio.dev455392.app663027.FileDownloader.broadcast.DOWNLOADING".equals(ACTION)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev455392.app663027.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Results for URIs the current map does not know are dropped here. The
                    // DOWNLOADED branch is the only one that has a fallback for them.
                    if (isCurrent || currentCache.contains(fromUri)) {
                        final String toPath = intent.getStringExtra("com.mivorio.dev455392.app663027.extra.TO_PATH");
                        currentCache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // addDownloading is a set add, so a URI already added by requestDownload
                        // stays a single entry.
                        addDownloading(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            if ("com.mivorio.dev455392.app663027.FileDownloader.broadcast.DOWNLOADED".equals(ACTION)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev455392.app663027.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Either this is the current cache or the item is in the current cache
                    if (isCurrent || currentCache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev455392.app663027.extra.TO_PATH");

                        // Both the downloaded flag and the state are updated. deleteItem later
                        // reverses both.
                        currentCache.setDownloaded(fromUri, true);
                        currentCache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

                        // The AUTOPLAY flag and PendingIntent are read from the result broadcast.
                        // A PendingIntent that has been cancelled is skipped, and the download
                        // still counts as completed.
                        if (intent.getBooleanExtra("com.mivorio.dev455392.app663027.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev455392.app663027.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Ignore if no longer available
                                }
                            }
                        }
                        // Read before the URI is removed from downloadingUris below, because the
                        // removal would make isDownloading false. A download started under the
                        // current file counts even if its URI is missing from the set.
                        final boolean wasDownloading = isCurrent || isDownloading(fromUri);
                        if (downloadingUris != null) {
                            downloadingUris.remove(fromUri);
                            if (downloadingUris.isEmpty())
                                downloadingUris = null;
                        }
                        broadcastDownloaded(fromUri, toPath);

                        // Only decrement if the uri was registered as downloading here
                        if (wasDownloading) {
                            activeDownloads--;
                            // The clamp absorbs a result that arrives after the count has already
                            // reached zero. Example: two downloads give a count of 2. The first
                            // result leaves 1 and keeps the notification. The second reaches 0,
                            // starts a save if changes are owed, and removes the notification with
                            // stopForeground(true).
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // The download belongs to another cache file, so let AudioCacheUpdater record it there
                    if (! isCurrent) {
                        String toPath = intent.getStringExtra("com.mivorio.dev455392.app663027.extra.TO_PATH");

                        // All three values must be non-empty, otherwise the result is not recorded
                        // in its own cache file. When the current map also holds the URI, both
                        // this branch and the one above run, so the current map and the other file
                        // are each updated.
                        if (filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent intentUpdate = new Intent("com.mivorio.dev455392.app663027.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // Copy any extras we were given
                            if (intent != null)
                                intentUpdate.putExtras(intent.getExtras());
                            // putExtras first copies every extra of the result, including AUTOPLAY
                            // and AUTOPLAY_INTENT. The three putExtra calls after it then set the
                            // filename, key and path under the updater's own names.
                            intentUpdate.putExtra("com.mivorio.dev455392.app663027.extra.AUDIO_CACHE_FILENAME", filename);
                            intentUpdate.putExtra("com.mivorio.dev455392.app663027.extra.KEY", fromUri);
                            intentUpdate.putExtra("com.mivorio.dev455392.app663027.extra.PATH", toPath);

                            ContextCompat.startForegroundService(AudioCacheService.this, intentUpdate);
                        }
                    }
                }
            }

            if ("com.mivorio.dev455392.app663027.FileDownloader.broadcast.PROGRESS".equals(ACTION)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev455392.app663027.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentCache.contains(fromUri)) {
                        final long progress = intent.getLongExtra("com.mivorio.dev455392.app663027.extra.PROGRESS_BYTES", 0);
                        final long total = intent.getLongExtra("com.mivorio.dev455392.app663027.extra.TOTAL_BYTES", 0);
                        // The leaf name is the part after the last '/'; if there is no '/', the
                        // part after the last '\\'; if there is neither, the whole path. For
                        // example, a path ending in "/audio/a.mp3" shows "a.mp3", and a null path
                        // shows an empty text.
                        String leafName = "";
                        String path = intent.getStringExtra("com.mivorio.dev455392.app663027.extra.TO_PATH");
                        if (path != null) {
                            leafName = path;
                            int pos = leafName.lastIndexOf('/');
                            if (pos < 0)
                                pos = leafName.lastIndexOf('\\');
                            if (pos >= 0)
                                leafName = leafName.substring(pos + 1);
                        }
                        // setProgress takes ints, so both byte counts are cast. Missing extras
                        // arrive as 0. The builder is shared, so the text set here stays until
                        // requestDownload clears it for the next download.
                        Notification notification = getNotificationBuilder()
                                .setContentText(leafName)
                                .setProgress((int) total, (int) progress, false)
                                .build();

                        // Uses the foreground notification's id, so the notification is updated in
                        // place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.mivorio.dev455392.app663027.FileDownloader.broadcast.CANCELLED".equals(ACTION)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev455392.app663027.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentCache.contains(fromUri)) {
                        currentCache.setState(fromUri, CacheItem.CacheState.CANCELLED);
                        // The count goes down only for a download started under the current file
                        // or still in downloadingUris. A cancel for an item the map merely
                        // contains leaves the count alone.
                        if (isCurrent || isDownloading(fromUri)) {
                            if (downloadingUris != null) {
                                downloadingUris.remove(fromUri);
                                if (downloadingUris.isEmpty())
                                    downloadingUris = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.mivorio.dev455392.app663027.FileDownloader.broadcast.ERROR".equals(ACTION)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev455392.app663027.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentCache.contains(fromUri)) {
                        currentCache.setState(fromUri, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.mivorio.dev455392.app663027.extra.ERROR_MESSAGE");
                        // With a message, this sends the same broadcast that broadcastErrorMessage
                        // builds. Without one, it falls back to broadcastError and its empty FILE.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.mivorio.dev455392.app663027.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.mivorio.dev455392.app663027.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.mivorio.dev455392.app663027.extra.FILE", fromUri);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else
                            broadcastError();
                        // Same countdown as CANCELLED, so a failed download also releases the
                        // foreground notification when it was the last one.
                        if (isCurrent || isDownloading(fromUri)) {
                            if (downloadingUris != null) {
                                downloadingUris.remove(fromUri);
                                if (downloadingUris.isEmpty())
                                    downloadingUris = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /***
     * Receives notifications when the cache is saved
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Acts only on the result for savingFilename, so a late result for an earlier save is
         * ignored. Each of the three outcomes clears savingFilename, so the same file can be saved
         * again. Each then starts the load waiting in pendingFilename.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String ACTION = intent.getAction();
            String filename;

            if ("com.mivorio.dev455392.app663027.AudioCacheSaver.broadcast.SAVED".equals(ACTION)) {
                filename = intent.getStringExtra("com.mivorio.dev455392.app663027.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Only a successful save moves lastSaveTime. After CANCELLED or ERROR,
                    // hasPendingChanges stays true and the next saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFilename = "";
                    // Start loading any file that was waiting for the save to finish
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }

            if ("com.mivorio.dev455392.app663027.AudioCacheSaver.broadcast.CANCELLED".equals(ACTION)) {
                filename = intent.getStringExtra("com.mivorio.dev455392.app663027.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    // Start loading any file that was waiting for the save to finish
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }

            if ("com.mivorio.dev455392.app663027.AudioCacheSaver.broadcast.ERROR".equals(ACTION)) {
                filename = intent.getStringExtra("com.mivorio.dev455392.app663027.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    // Still load any pending file, even if the save failed
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /***
     * Receives notifications when the cache is loaded
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Applies the loader's results. A plain load replaces the current map only when it is for
         * the current file. A load started by mergeCache, tagged MERGE_AND_DELETE, is folded into
         * the current map and its source file is removed.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String ACTION = intent.getAction();
            String filename;
            final AudioCacheMap tempCache;

            if ("com.mivorio.dev455392.app663027.AudioCacheLoader.broadcast.LOADED".equals(ACTION)) {
                filename = intent.getStringExtra("com.mivorio.dev455392.app663027.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev455392.app663027.extra.MERGE_AND_DELETE", false);

                    if (mergeAndDelete) {
                        // The current file is never merged into itself. The loaded map is looked
                        // up in the static registry, and if none is found this branch does
                        // nothing.
                        tempCache = ! filename.equals(currentFilename) ? AudioCacheService.findCache(filename) : null;
                        if (tempCache != null) {
                            tempCache.deleteListener = deleteListener;
                            tempCache.statusListener = cacheStatusListener;
                            // Merge direction: the items of the current map are merged into the
                            // loaded map. That map then becomes current and is registered under
                            // currentFilename, not under the loaded filename.
                            if (tempCache != currentCache && currentCache != null) {
                                tempCache.merge(currentCache);
                            }
                            currentCache = tempCache;
                            // NOTE: Register for the current file
                            registerCache(currentFilename, currentCache);
                            // Once merged and registered - delete the source filename
                            File fileTarget = getFileStreamPath(filename);
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory. The deletion runs as a FileDeleteTask whose result is not
                            // used.
                            String path = fileTarget.getAbsolutePath();
                            if (fileTarget.exists()) {
                                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onComplete(boolean success) {
                                    }
                                }).execute(path);
                            }
                            // Mark the merged file so it is not merged again
                            markNotFound(AudioCacheService.this, filename);
                            // After the map has been registered under currentFilename, removing
                            // the loaded filename leaves the merged map reachable only under the
                            // current name.
                            if (filename.length() > 0 && cacheMaps != null)
                                cacheMaps.remove(filename);
                            // Stamping a change makes the next saveIfChanged write the merged
                            // items to the current file. The return skips the remaining action
                            // checks, and loadingFilename is left as it was because mergeCache
                            // never sets it.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            return;
                        }
                    } else {
                        // switchCache with merge true merges the current map into the map
                        // registered for the file when the two differ. Items gathered while the
                        // load ran therefore end up in the loaded map.
                        if (filename.equals(currentFilename)) {
                            switchCache(filename, true);
                            if (filename.equals(pendingFilename))
                                pendingFilename = "";   // This one is done

                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            }

            if ("com.mivorio.dev455392.app663027.AudioCacheLoader.broadcast.CANCELLED".equals(ACTION)) {
                filename = intent.getStringExtra("com.mivorio.dev455392.app663027.extra.FILENAME");
                // Ignore if different as might not be the file we are currently trying to load
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }

            if ("com.mivorio.dev455392.app663027.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(ACTION)) {
                filename = intent.getStringExtra("com.mivorio.dev455392.app663027.extra.FILENAME");
                // markNotFound ignores a null or empty name, so the merge path needs no null
                // check. The plain path reports an error only for the file being loaded.
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev455392.app663027.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // Clear to avoid future merges
                    markNotFound(AudioCacheService.this, filename );
                } else if (filename != null && filename.equals(loadingFilename)) {
                    // Treat as an error
                    broadcastError();
                    loadingFilename = "";
                }
            }

            // A failed merge is dropped with no broadcast and without flagging the file, so
            // mergeCache may request it again.
            if ("com.mivorio.dev455392.app663027.AudioCacheLoader.broadcast.ERROR".equals(ACTION)) {
                filename = intent.getStringExtra("com.mivorio.dev455392.app663027.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev455392.app663027.extra.MERGE_AND_DELETE", false);
                // Don't treat merge and delete as an error
                if (! mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /***
     * Receives notifications when the cache is updated
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Handles the outcome of recording a download in a cache file other than the current one.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String ACTION = intent.getAction();

            if ("com.mivorio.dev455392.app663027.AudioCacheUpdater.broadcast.SAVED".equals(ACTION)) {
                String key = intent.getStringExtra("com.mivorio.dev455392.app663027.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.mivorio.dev455392.app663027.extra.PATH");

                    if (intent.getBooleanExtra("com.mivorio.dev455392.app663027.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev455392.app663027.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignore if no longer available
                            }
                        }
                    }
                    // The URI is still in downloadingUris only if FileDownloaderReceiver did not
                    // already count it down, which happens when the current map no longer holds
                    // it. This keeps the count to one decrement per download. DOWNLOADED is
                    // broadcast in both cases.
                    final boolean wasDownloading = isDownloading(key);
                    if (wasDownloading) {
                        if (downloadingUris != null) {
                            downloadingUris.remove(key);
                            if (downloadingUris.isEmpty())
                                downloadingUris = null;
                        }
                        broadcastDownloaded(key, path);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else
                        broadcastDownloaded(key, path);
                }
            }

            // Cancel and error only release the count; this receiver sends no broadcast for them.
            if ("com.mivorio.dev455392.app663027.AudioCacheUpdater.broadcast.CANCELLED".equals(ACTION)) {
                String key = intent.getStringExtra("com.mivorio.dev455392.app663027.extra.KEY");

                if (key != null && key.length() > 0) {
                    if (isDownloading(key)) {
                        if (downloadingUris != null) {
                            downloadingUris.remove(key);
                            if (downloadingUris.isEmpty())
                                downloadingUris = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.mivorio.dev455392.app663027.AudioCacheUpdater.broadcast.ERROR".equals(ACTION)) {
                String key = intent.getStringExtra("com.mivorio.dev455392.app663027.extra.KEY");

                if (key != null && key.length() > 0) {
                    if (isDownloading(key)) {
                        if (downloadingUris != null) {
                            downloadingUris.remove(key);
                            if (downloadingUris.isEmpty())
                                downloadingUris = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Value passed to the constructor of every AudioCacheMap created in this class.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Safe for a null set and a null URI, and a null URI is never reported as downloading.
     */
    final boolean isDownloading(String fromUri) {
        return downloadingUris != null && fromUri != null && downloadingUris.contains(fromUri);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Sets NetworkState's static context before any call to NetworkState.isConnected in
        // requestDownload.
        NetworkState.context = getApplicationContext();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8. Low importance with no badge, lights or
        // vibration keeps the progress notification quiet, and VISIBILITY_SECRET hides it on the
        // lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer normally has already made a map, so this usually keeps it.
        // cacheStatusListener is attached here because it is declared after currentCache and was
        // still null when that initializer ran.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        currentCache.statusListener = cacheStatusListener;

        if (downloaderReceiver == null) {
            // Each receiver's filter lists exactly the actions its onReceive tests. The receivers
            // are unregistered again in onDestroy.
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app663027.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev455392.app663027.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev455392.app663027.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev455392.app663027.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev455392.app663027.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app663027.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev455392.app663027.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev455392.app663027.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                savingFilename = "";   // Must not be null for comparison
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app663027.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev455392.app663027.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev455392.app663027.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev455392.app663027.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";   // Must not be null for comparison
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app663027.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev455392.app663027.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev455392.app663027.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Each action string is checked in turn and handled by the same methods that bound clients
     * call. START_NOT_STICKY means the system does not recreate the service after killing it
     * unless new start intents arrive.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String ACTION = intent.getAction();

        if (ACTION.equals("com.mivorio.dev455392.app663027.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev455392.app663027.extra.FILENAME");

            // Fall back to the current cache file
            if (filename == null || filename.length() == 0)
                filename = (currentFilename != null && currentFilename.length() > 0) ? currentFilename : null;
            // With ONLY_IF_CHANGED set, the save is skipped unless a change is newer than the last
            // save. When neither the extra nor currentFilename gives a name, filename is null and
            // startSaving ignores it.
            final boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev455392.app663027.extra.ONLY_IF_CHANGED", false);

            if (!onlyIfChanged || hasPendingChanges())
                saveCache(filename);
        }

        // Falls back to currentFilename the same way as a save, and startLoading ignores a null or
        // empty result.
        if (ACTION.equals("com.mivorio.dev455392.app663027.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev455392.app663027.extra.FILENAME");

            if (filename == null || filename.length() == 0)
                filename = (currentFilename != null && currentFilename.length() > 0) ? currentFilename : null;

            startLoading(filename);
        }

        // OVERWRITE, AUTOPLAY and AUTOPLAY_INTENT map straight onto requestDownload's parameters.
        // Its boolean result is not reported back to the sender.
        if (ACTION.equals("com.mivorio.dev455392.app663027.AudioCache.action.DOWNLOAD")) {
            requestDownload(
                    intent.getStringExtra("com.mivorio.dev455392.app663027.extra.FROM_URI"),
                    intent.getBooleanExtra("com.mivorio.dev455392.app663027.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.mivorio.dev455392.app663027.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.mivorio.dev455392.app663027.extra.AUTOPLAY_INTENT"));
        }

        if (ACTION.equals("com.mivorio.dev455392.app663027.AudioCache.action.DELETE")) {
            deleteItem(intent.getStringExtra("com.mivorio.dev455392.app663027.extra.FROM_URI"));
        }

        return START_NOT_STICKY;
    }

    /**
     * A null cache removes the entry instead of storing it, and a null or empty filename is
     * ignored. The registry is created on first use.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (cache != null)
                    cacheMaps.put(filename, cache);
                else
                    cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or when nothing
     * is stored under the name.
     */
    public static AudioCacheMap findCache(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null)
            return cacheMaps.get(filename);
        else
            return null;
    }


    /**
     * Declared before currentCache, so it is already set when currentCache's initializer passes it
     * to the map. Failure messages name the file path through the unable_to_delete_file string.
     */
    private final AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
    {
        @Override
        public void onDeleted(final String fromUri, final String toPath, boolean success) {
            if (success)
                broadcastDeleted(fromUri, toPath);
            else
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
        }
    };

    /**
     * Initial map with no filename, used until setCurrent picks a file. Items added to it are
     * merged into the first file chosen.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    /**
     * Attached to each map that this class creates or adopts, so every state change of the current
     * map reaches both broadcast listeners and the optional direct listener.
     */
    private final AudioCacheApi.StatusListener cacheStatusListener = new StatusListener()
    {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState state) {
            // Any status change marks the cache as modified
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

            // Also broadcast to any external clients
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev455392.app663027.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev455392.app663027.extra.STATUS", state.name());
            intent.putExtra("com.mivorio.dev455392.app663027.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);

            // The direct listener is called only when set, and only after the local broadcast has
            // gone out.
            if (AudioCacheService.this.statusListener != null)
                AudioCacheService.this.statusListener.onStatusChanged(key, state);
        }
    };

    /**
     * Returning true asks the system to call onRebind when clients bind again after all of them
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Receivers are removed first so no result is handled during teardown. saveIfChanged runs
     * while currentCache is still set. The listeners are detached because the map stays in the
     * static registry after this service is gone.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder holding this service.
        return new ServiceBinder<>(this);
    }

    /**
     * Loads the given cache file, merges it into the current cache and then deletes it.
     */
    public final void mergeCache(String filename) {
        // Skipped for an empty name, for a file flagged by markNotFound, and for the current file;
        // filename must not be null. The loader's result carries MERGE_AND_DELETE and is handled
        // in AudioCacheLoaderReceiver.
        if (filename.length() > 0 && !isNotFound(this, filename) && !filename.equals(currentFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev455392.app663027.extra.FILENAME", filename);
            intent.putExtra("com.mivorio.dev455392.app663027.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    public final void setCurrent(String filename) {
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentFilename))
                    return;   // No change, nothing to do
                if (currentFilename == null || currentFilename.length() <= 0) {
                    // No previous file: merge the existing items into the new cache
                    switchCache(filename, true);
                    return;
                }
                // Switching from one file to another saves the outgoing file first and does not
                // merge, so the old items stay with the old file. After onDestroy has cleared
                // currentCache, the switch happens without a save.
                this.saveCurrent();
            }
            switchCache(filename, false);
        }
    }

    /**
     * With no map registered for the filename, a fresh empty map becomes current, is registered at
     * once, and the file is loaded from disk; its LOADED result then calls back here with merge
     * true. With a registered map, that map is reused after receiving this service's listeners,
     * and the current items are merged in only when asked and when the maps differ.
     */
    private void switchCache(String filename, boolean merge) {
        AudioCacheMap tempCache = findCache(filename);
        if (tempCache == null) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            currentCache.statusListener = cacheStatusListener;
            registerCache(filename, currentCache);
            startLoading(filename);
        } else {
            tempCache.deleteListener = deleteListener;
            tempCache.statusListener = cacheStatusListener;
            if (merge && currentCache != null && tempCache != currentCache) {
                tempCache.merge(currentCache);
            }
            currentCache = tempCache;
        }
        // Set after currentCache, so once this returns both refer to the same file.
        currentFilename = filename;
    }

    /**
     * These setters and the getters below act on whichever map is current. Once onDestroy has
     * cleared it, they do nothing or return an empty value.
     */
    public final void setItemProgress(String fromUri, int progress) {
        if (currentCache != null)
            currentCache.setProgress(fromUri, progress);
    }

    public final void setItemProgressState(String key, int progress, CacheItem.CacheState state) {
        if (currentCache != null)
            currentCache.setProgressAndState(key, progress, state);
    }

    public final void setItemState(String key, CacheItem.CacheState state) {
        if (currentCache != null)
            currentCache.setState(key, state);
    }

    public final void setItemFlag(String key, boolean flag) {
        if (currentCache != null)
            currentCache.setDownloaded(key, flag);
    }

    public final String getCacheDirectory() {
        if (currentCache != null)
            return currentCache.getDirectory();
        else
            return "";
    }

    public final String getFilePath(String key) {
        if (currentCache != null)
            return currentCache.getFilePath(key);
        else
            return "";
    }

    public final String getItemName(String key) {
        if (currentCache != null)
            return currentCache.getItemName(key);
        else
            return "";
    }

    /**
     * Returns true when the URI is already downloading, its file is already cached, or a new
     * download was started. Returns false for a null or empty URI, after onDestroy, or with no
     * network connection, and in those cases nothing changes.
     */
    public final boolean requestDownload(final String fromUri, final boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Checked first, so a second request for the same URI neither starts another download nor
        // counts one more active download.
        if (isDownloading(fromUri))
            return true;

        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            // A cached entry whose file has gone from disk is downloaded again rather than
            // reported as already cached.
            if (! overwrite && currentCache.hasFile(fromUri)) {
                // If the cached file still exists, report it instead of downloading again
                final String toPath = currentCache.getFilePath(fromUri);
                if (new File(toPath).exists()) {
                    currentCache.setState(fromUri, CacheItem.CacheState.NONE);
                    broadcastAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }

            if (NetworkState.isConnected()) {
                currentCache.setState(fromUri, CacheItem.CacheState.QUEUED);
                // Order matters here: the directory is created and the filename is stored in the
                // map before getFilePath builds TO_PATH from them.
                File dirPath = new File(currentCache.getDirectory());
                dirPath.mkdirs();

                String filename = currentCache.createFilename(fromUri);

                currentCache.setFilename(fromUri, filename);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev455392.app663027.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev455392.app663027.extra.TO_PATH", currentCache.getFilePath(fromUri));
                intent.putExtra("com.mivorio.dev455392.app663027.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev455392.app663027.extra.AUTOPLAY", autoplay);
                // Tags the download with the current file, so FileDownloaderReceiver can tell
                // whether the result still belongs to the current map.
                intent.putExtra("com.mivorio.dev455392.app663027.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.mivorio.dev455392.app663027.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra("com.mivorio.dev455392.app663027.extra.AUTOPLAY_INTENT", autoplayIntent);

                // The downloader always receives OVERWRITE false. The overwrite parameter only
                // decides whether an existing cached file is reported instead of downloaded.
                intent.putExtra("com.mivorio.dev455392.app663027.extra.OVERWRITE", false);
                // Reject HTML responses
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev455392.app663027.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // The foreground notification is started only for a download that is started, so
                // each one is balanced by its DOWNLOADED, CANCELLED or ERROR result.
                showForegroundNotification(
                    getNotificationBuilder()
                        .setContentText("")
                        .build()
                );
                startService(intent);
                addDownloading(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Only an item that is QUEUED or DOWNLOADING is cancelled. The count is released when
     * FileDownloaderReceiver handles the matching CANCELLED result.
     */
    public final void cancelDownload(final String fromUri) {
        if (currentCache != null) {
            if (fromUri != null && fromUri.length() > 0) {
                CacheItem.CacheState state = currentCache.getState(fromUri);
                if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                    Intent intent = new Intent("com.mivorio.dev455392.app663027.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.mivorio.dev455392.app663027.extra.FROM_URI", fromUri);
                    intent.putExtra("com.mivorio.dev455392.app663027.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.mivorio.dev455392.app663027.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Returns true once a deletion is under way or done, and false when the URI has no cached
     * file. The actual outcome arrives later as a DELETED or an error broadcast.
     */
    public final boolean deleteItem(final String fromUri) {
        if (currentCache != null && fromUri != null && fromUri.length() > 0
                && currentCache.hasFile(fromUri)) {
            final String path = currentCache.getFilePath(fromUri);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    new FileDeleteTask(
                        new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onComplete(boolean success) {
                                // The callback reads the currentCache field when it runs, so it
                                // updates whichever map is current at that time.
                                if (success) {
                                    // Mark as not downloaded so the UI shows it as available for download
                                    currentCache.setDownloaded(fromUri, false);
                                    currentCache.setState(fromUri, CacheItem.CacheState.NONE);
                                    broadcastDeleted(fromUri, path);
                                } else {
                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }
                    ).execute(path);
                } else {
                    // The file is already gone, so the entry is reset at once and no DELETED
                    // broadcast is sent.
                    currentCache.setDownloaded(fromUri, false);
                    currentCache.setState(fromUri, CacheItem.CacheState.NONE);
                }
            }
            return true;
        }
        return false;
    }

    public final boolean containsItem(final String fromUri) {
        if (currentCache != null) {
            return currentCache.contains(fromUri);
        }
        return false;
    }

    public final boolean hasFile(final String fromUri) {
        if (currentCache != null) {
            return currentCache.hasFile(fromUri);
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() rather than null when no map is current.
     */
    public final CacheItem getItem(String fromUri) {
        if (currentCache != null)
            return currentCache.getItem(fromUri);
        else
            return CacheItem.empty();
    }
}
