/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every status change is written both to a field
 * and to private SharedPreferences, so static queries such as isLoading can read the last recorded
 * state from any component, even after this service stops. The loaded or expanded playlist is kept
 * in a static field that is shared with callers and is the input to later expand and save
 * requests, so EXPAND or SAVE needs a successful LOAD or a setCurrentPlaylist call first. A CANCEL
 * intent is handled in onStartCommand on the main thread, where it flags and stops the loader or
 * builder that the worker is currently running.
 */
package com.mivorio.dev455392.app663027;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class Audio188004_PlaylistManager extends IntentService {
    /**
     * The action and broadcast strings begin with the text returned by actionPrefix(); the EXTRA_
     * keys use a different prefix, so actionPrefix() does not match them.
     */
    static final String ACTION_CANCEL = "com.mivorio.dev455392.app663027.Audio188004.PlaylistManager.action.CANCEL";
    static final String ACTION_EXPAND = "com.mivorio.dev455392.app663027.Audio188004.PlaylistManager.action.EXPAND";
    static final String ACTION_LOAD = "com.mivorio.dev455392.app663027.Audio188004.PlaylistManager.action.LOAD";
    static final String ACTION_SAVE = "com.mivorio.dev455392.app663027.Audio188004.PlaylistManager.action.SAVE";
    static final String BROADCAST_ERROR = "com.mivorio.dev455392.app663027.Audio188004.PlaylistManager.broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev455392.app663027.Audio188004.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev455392.app663027.Audio188004.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev455392.app663027.Audio188004.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev455392.app663027.Audio188004.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev455392.app663027.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.mivorio.dev455392.app663027.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev455392.app663027.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev455392.app663027.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev455392.app663027.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev455392.app663027.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev455392.app663027.PlaylistManager.extra.STATUS";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev455392.app663027.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev455392.app663027.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Key in the preferences file that saveStatus writes and getStatus reads; both methods name
     * the same file.
     */
    static final String PREFS_STATUS = "STATUS";
    /**
     * Static, so it outlives each service instance; it is replaced only after a successful load or
     * expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
     * on the worker thread. Nothing shown resets it, so it stays true for the rest of this
     * instance.
     */
    private volatile boolean cancelled;
    /**
     * Kept in fields, rather than locals, so that onStartCommand and onDestroy can cancel work
     * that is in flight.
     */
    private volatile Playlist.PlaylistBuilder builder;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Mirrors the persisted status and supplies EXTRA_STATUS in error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio188004_PlaylistManager () {
        super("Audio188004_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check, because loadPlaylist applies it only when the
     * value is above 0. An intent without this extra gets a one-day default instead.
     */
    static Intent loadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio188004_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on every failure after recording why in the status; on success it records FRESH
     * and hands the playlist to AudioService before returning it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Stored in the field before loading starts, so that a cancel arriving during load()
        // reaches this loader.
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader == null) {
            return playlist;
        }
        try {
            // Read before load() so the time spent loading does not count toward the age.
            long currentTimeMillis = System.currentTimeMillis();
            this.loader.load(this, filename);
            if (this.loader.hasError()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            // A loader that was cancelled without an error leaves the status at LOADING; the
            // caller then records CANCELLED_LOADING.
            if (this.loader.isCancelled() || this.loader.hasError()) {
                return playlist;
            }
            long ageMillis = currentTimeMillis - this.loader.timestamp;
            // With a limit of 86,400,000 and a timestamp two days old, the age is 172,800,000,
            // which exceeds the limit, so the result is STALE. A timestamp in the future gives a
            // negative age, which is also STALE.
            if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            playlist = this.loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return playlist;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return playlist;
        }
    }

    /**
     * Returns UNKNOWN when no status has ever been stored; otherwise returns the last one written
     * by any instance.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev455392.app663027.Audio188004.PlaylistManager", MODE_PRIVATE);
        return (sharedPreferences == null || !sharedPreferences.contains(PREFS_STATUS)) ? playlistStatus : PlaylistStatus.valueOf(sharedPreferences.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    public static String actionPrefix() {
        return "com.mivorio.dev455392.app663027.Audio188004.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, records ERROR_SAVING and broadcasts an error
     * that carries the filename only when it is non-null. Otherwise the status goes SAVING, then
     * SAVED or ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Assigned to the field, and onDestroy leaves it alone while the status is SAVING, so a
        // save that is in progress is not cancelled.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader != null) {
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The field feeds the broadcasts and the preferences feed the static queries, so both must
     * change together.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        saveStatus(PREFS_STATUS, this.status);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev455392.app663027.Audio188004.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, playlistStatus.name());
                // commit() writes synchronously, so a getStatus call made after setStatus returns
                // already sees the new value.
                edit.commit();
            }
        }
    }

    /**
     * Receivers distinguish failures by EXTRA_STATUS, which is always present; the filename and
     * the playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading here.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent call, so the send calls below always have a
        // manager.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    public void onDestroy() {
        // Cancels the loader only when the status is not SAVING and the loader is running or
        // pending; an idle loader, or one that is saving, is left alone.
        if (!(this.status == PlaylistStatus.SAVING || this.loader == null || (!this.loader.isRunning() && !this.loader.isPending()))) {
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (!(this.builder == null || (!this.builder.isRunning() && !this.builder.isPending()))) {
            this.builder.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one queued intent at a time.
     */
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Recorded first, so that isLoading reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, TimeUnit.DAYS.toMillis(1));
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // This check comes after loading, so a cancel wins even when a playlist was
                // returned. The builder checked here is one left over from an earlier expand on
                // this instance.
                if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.builder != null && this.builder.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist changes only on a successful load; the broadcast carries
                        // both the filename and the playlist id.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is whatever loadPlaylist recorded, such as STALE, NOT_FOUND
                    // or ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    String playlistId = sourcePlaylist.id;
                    // All four array ids must be supplied, because a missing extra reads as 0,
                    // which is not a valid resource id.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, but savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expanded playlist keeps the source's id, title and metadata;
                            // only its tracks come from the four resource arrays.
                            this.builder = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
                            if (this.builder != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.builder.author = sourcePlaylist.author;
                                this.builder.description = sourcePlaylist.description;
                                this.builder.artworkUrl = sourcePlaylist.artworkUrl;
                                this.builder.website = sourcePlaylist.website;
                                playlist = this.builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancelled builder records CANCELLED_EXPANDING, and a missing result
                    // records ERROR_EXPANDING; both report the source playlist's id.
                    if (this.builder == null || !this.builder.isCancelled()) {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // The service is given the built playlist, as listeners are; it
                            // also becomes current.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // After this, a later SAVE writes the expanded playlist, not the
                                // loaded one.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                this.broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            if (saveAfterExpanding) {
                                // The status then moves from EXPANDED to SAVING and on to SAVED or
                                // ERROR_SAVING, and a saved or error broadcast follows the
                                // expanded one.
                                savePlaylist(playlist, filename);
                                return;
                            }
                            return;
                        }
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // If no playlist is current, savePlaylist records ERROR_SAVING and broadcasts an
                // error.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else {
                // Cancellation is handled in onStartCommand.
                ACTION_CANCEL.equals(action);
            }
        }
    }

    /**
     * Runs on the main thread before super queues the intent, so a cancel takes effect while the
     * worker is still busy. The CANCEL intent itself is still queued, and onHandleIntent ignores
     * it.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!(intent == null || !ACTION_CANCEL.equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.builder != null) {
                this.builder.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
