/*
 * Loads, expands and saves a single playlist on the IntentService worker thread, recording each
 * step's status in SharedPreferences and reporting outcomes through local broadcasts. LOAD reads a
 * file with a Playlist.PlaylistLoader, checks its age and passes the result to AudioService.
 * EXPAND rebuilds the current playlist from four string-array resources with a
 * Playlist.PlaylistBuilder and can save it afterwards. SAVE writes the current playlist to a file.
 * The playlist from a successful load or expand is held in a static field that other code reads
 * and replaces through the static accessors. CANCEL is handled in onStartCommand on the main
 * thread, where it flags the service and the active loader or builder, and the worker checks those
 * flags after each step.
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

/**
 * Intents are handled one at a time on the worker thread; the volatile fields let onStartCommand
 * and onDestroy, which run on the main thread, see and change the loader, builder, status and
 * cancel flag while a request is running.
 */
public class Audio440979_PlaylistManager extends IntentService {

    /**
     * One day in milliseconds (24 * 60 * 60 * 1000), used only when a LOAD intent has no
     * MAX_AGE_MILLISECS extra; createLoadIntent always puts 0, which turns the age check off.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    /**
     * Static, so it outlives this service instance; set after a successful load or expand and read
     * by EXPAND, SAVE and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Used for both loading and saving, since savePlaylist replaces it with a loader wrapping the
     * playlist to write.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Last status set; setStatus also persists it, so readStatus can report it after the service
     * has stopped.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by CANCEL in onStartCommand and never cleared, so later LOAD and EXPAND requests
     * handled by this instance also end as cancelled.
     */
    private volatile boolean cancelled = false;
    private LocalBroadcastManager broadcaster;

    public Audio440979_PlaylistManager() {
        super("Audio440979_PlaylistManager");
    }

    static Intent createLoadIntent(final Context context, final String playlistFilename) {
        final Intent intent = new Intent("com.mivorio.dev455392.app663027.Audio440979.PlaylistManager.action.LOAD", null,
                context, Audio440979_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev455392.app663027.PlaylistManager.extra.FILENAME", playlistFilename);
        // A max age of 0 accepts the loaded playlist however old it is, because loadPlaylist
        // checks age only when maxAgeMillis is above 0.
        intent.putExtra("com.mivorio.dev455392.app663027.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null on cancellation, loader error, missing file, I/O
     * failure or staleness; it sets the status but sends no broadcast, leaving that to
     * onHandleIntent.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            PlaylistStatus status = null;
            try {
                // Taken before loading, so age is measured from when loading began, not from when
                // it ended.
                final long startMillis = System.currentTimeMillis();
                this.loader.load(this, filename);

                if (!this.loader.isCancelled() && !this.loader.hasError()) {
                    // check age of playlist against specified maxAgeMillis
                    final long ageMillis = startMillis - this.loader.timestamp;
                    // Example: timestamp 1,000, start 90,001,000 and max age 86,400,000 give age
                    // 90,000,000, which is stale; a timestamp later than the start gives a
                    // negative age, which is also stale.
                    if ((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
                        status = PlaylistStatus.STALE;
                        this.setStatus(status);
                        return null;
                    }
                    final Playlist playlist = this.loader.createPlaylist(this);
                    status = PlaylistStatus.FRESH;
                    this.setStatus(status);
                    // AudioService is told here, before onHandleIntent checks for cancellation,
                    // stores the playlist and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                // A loader error is ERROR_LOADING; on cancellation no status is set here, as
                // onHandleIntent checks the loader afterwards and reports CANCELLED_LOADING.
                if (this.loader.hasError()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            catch (FileNotFoundException e) {
                // This catch must precede the IOException one, which would otherwise also match a
                // FileNotFoundException.
                status = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e) {
                status = PlaylistStatus.ERROR_LOADING;
                e.printStackTrace();
            }

            // Reached only from the two exception paths, as every other path has already returned.
            this.setStatus(status);
        }

        return null;
    }

    /**
     * Reads the same preferences file and key that saveStatus writes, so any context can poll the
     * status, including while the service is not running; UNKNOWN when nothing has been stored,
     * and valueOf throws IllegalArgumentException for a stored string that is not a constant name.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp = contextWrapper.getSharedPreferences(
                "com.mivorio.dev455392.app663027.Audio440979.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains("STATUS")) {
                result = PlaylistStatus.valueOf(sp.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    public static String getActionPrefix() {
        // Common prefix of every action and broadcast name here, e.g. prefix plus "action.LOAD"
        // gives the LOAD action.
        return "com.mivorio.dev455392.app663027.Audio440979.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Null or empty input fails at once with ERROR_SAVING; otherwise it writes through a new
     * loader and broadcasts PLAYLIST_SAVED or an error.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        IOException ioException = null;
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }

        // Set before the loader is replaced, so onDestroy leaves a running save alone instead of
        // cancelling it.
        this.setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader != null) {
            try {
                this.loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException e) {
                ioException = e;
                e.printStackTrace();
            }
        }
        // Only a caught IOException gets here, since a successful save has already returned.
        if (ioException != null) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    private void setStatus(final PlaylistStatus status) {
        // The field is set before persisting, so a broadcastError call right after reads the new
        // status.
        this.status = status;
        this.saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev455392.app663027.Audio440979.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev455392.app663027.PlaylistManager.extra.FILENAME", filename);
        this.broadcaster.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(final String key, final PlaylistStatus value) {
        final SharedPreferences sp = this.getSharedPreferences(
                "com.mivorio.dev455392.app663027.Audio440979.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so a readStatus call right after sees the value;
                // this blocks only the worker thread or the caller of the status setter.
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which failure occurred; the filename
     * and id extras are added only when not null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev455392.app663027.Audio440979.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev455392.app663027.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.mivorio.dev455392.app663027.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.mivorio.dev455392.app663027.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcaster.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        // Also true during EXPANDING.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        // Also true during EXPANDING, as well as SAVING.
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any intent is handled, because every broadcast helper and branch uses
        // it.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // try to stop the playlist loader, unless we're saving a playlist
        if (this.status != PlaylistStatus.SAVING) {
            // A save in progress is left to finish; any other running or pending load is marked
            // cancelled.
            if ((this.loader != null) && (this.loader.isRunning() || this.loader.isPending())) {
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // The builder is cancelled whatever the status.
        if ((this.expander != null) && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // LOAD sets LOADING, checks the filename, loads, then checks in order: cancellation gives
        // CANCELLED_LOADING, a playlist gives PLAYLIST_LOADED, otherwise PLAYLIST_NOT_LOADED.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev455392.app663027.Audio440979.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.mivorio.dev455392.app663027.PlaylistManager.extra.FILENAME");
                final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev455392.app663027.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DEFAULT_MAX_AGE_MILLISECS);

                if ((filename == null) || ("".equals(filename))) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked before the result, so a playlist finished just before a
                // cancel is reported as cancelled and not stored, though loadPlaylist has already
                // passed it to AudioService; an expander left by an earlier EXPAND also counts.
                if (this.cancelled || ((this.loader != null) && (this.loader.isCancelled()))
                                || ((this.expander != null) && (this.expander.isCancelled()))) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    // indicate that the playlist has been loaded successfully
                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev455392.app663027.Audio440979.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Stored before sending, so a receiver that calls getCurrentPlaylist sees
                        // the new playlist.
                        Audio440979_PlaylistManager.currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.mivorio.dev455392.app663027.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("com.mivorio.dev455392.app663027.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev455392.app663027.Audio440979.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is STALE, NOT_FOUND or ERROR_LOADING, as set by
                    // loadPlaylist.
                    broadcastIntent.putExtra("com.mivorio.dev455392.app663027.PlaylistManager.extra.STATUS", this.status.name());
                    broadcastIntent.putExtra("com.mivorio.dev455392.app663027.PlaylistManager.extra.FILENAME", filename);
                    this.broadcaster.sendBroadcast(broadcastIntent);
                }
            }
            else if ("com.mivorio.dev455392.app663027.Audio440979.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND needs a current playlist; it builds a new one with the same metadata and
                // the tracks named by the resource arrays.
                this.setStatus(PlaylistStatus.EXPANDING);

                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }

                Playlist playlist = null;
                final String playlistId = sourcePlaylist.id;
                // All four ids are required: each goes to getStringArray, which throws
                // Resources.NotFoundException for an id, such as the default 0, that names no
                // array.
                final int filesResId = intent.getIntExtra("com.mivorio.dev455392.app663027.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.mivorio.dev455392.app663027.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra(
                        "com.mivorio.dev455392.app663027.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra(
                        "com.mivorio.dev455392.app663027.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String saveFilename = intent.getStringExtra("com.mivorio.dev455392.app663027.PlaylistManager.extra.FILENAME");
                // A null filename passes the empty-string test, so with the flag set savePlaylist
                // runs and reports ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(saveFilename))
                        && intent.getBooleanExtra(
                                "com.mivorio.dev455392.app663027.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                // Checked only once, before building; a cancel during the build is seen through
                // expander.isCancelled afterwards.
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, sourcePlaylist.id);
                    return;
                }
                else if (sourcePlaylist != null) {
                    final Resources resources = this.getResources();
                    if (resources != null) {
                        // Only id and title go to the constructor; the other metadata is copied
                        // below, so only the tracks differ from the source.
                        this.expander = new Playlist.PlaylistBuilder(sourcePlaylist.id,
                                                sourcePlaylist.title);
                        if (this.expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            this.expander.author = sourcePlaylist.author;
                            this.expander.description = sourcePlaylist.description;
                            this.expander.artworkUrl = sourcePlaylist.artworkUrl;
                            this.expander.website = sourcePlaylist.website;
                            playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }

                    }
                }

                // A build cancelled part-way is reported as cancelled, even if it returned a
                // playlist.
                if ((this.expander != null) && (this.expander.isCancelled())) {
                    // we've been cancelled
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
                else if (playlist != null) {
                    // we've successfully expanded the playlist
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // The service is given the expanded playlist, which also becomes
                    // currentPlaylist.
                    AudioService.onPlaylistExpanded(playlist);

                    // indicate that the playlist has been expanded
                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev455392.app663027.Audio440979.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Assigned after AudioService has it and before the broadcast goes out.
                        Audio440979_PlaylistManager.currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.mivorio.dev455392.app663027.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcaster.sendBroadcast(broadcastIntent);
                    }

                    // The save follows the EXPANDED broadcast, so the status then moves from
                    // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        this.savePlaylist(playlist, saveFilename);
                    }
                }
                else {
                    // we must have had an error expanding the playlist
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
            }
            else if ("com.mivorio.dev455392.app663027.Audio440979.PlaylistManager.action.SAVE".equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra("com.mivorio.dev455392.app663027.PlaylistManager.extra.FILENAME");
                // A null current playlist makes savePlaylist report ERROR_SAVING.
                this.savePlaylist(currentPlaylist, filename);
            }
            else if ("com.mivorio.dev455392.app663027.Audio440979.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand(...)
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // check for requests to manage the service itself
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread when the intent arrives, so it can reach a request the
            // worker is still handling.
            if ("com.mivorio.dev455392.app663027.Audio440979.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // Stopping the service leads to onDestroy, which again cancels the loader, unless
                // a save is running, and cancels the builder.
                this.stopSelf();
            }
        }

        // Every intent, CANCEL included, is still handed to IntentService to queue for
        // onHandleIntent, where CANCEL does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
