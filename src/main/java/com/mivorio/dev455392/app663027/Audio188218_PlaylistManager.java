/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in a
 * field and in shared preferences, so other components can poll progress through the static
 * readStatus helpers. A loaded or expanded playlist is kept in a static field that outlives the
 * service instance and is shared through getCurrentPlaylist and setCurrentPlaylist. Expansion and
 * ACTION_SAVE work on whatever that field holds, so a load or setCurrentPlaylist must come first.
 * Cancel requests are caught in onStartCommand, ahead of the queue, by flagging the service and
 * the active loader or builder.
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

public class Audio188218_PlaylistManager extends IntentService
{
    /**
     * Last status set by setStatus; the error and not-loaded broadcasts report its name. It is
     * volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status;
    /**
     * Most recent loader, replaced by each load and each save; cancellation works by forcing its
     * state to CANCELLED.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Builder for the expansion in progress, kept in a field so cancel requests and onDestroy can
     * reach it.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Static so the playlist survives after the service stops itself once its queue is empty.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only by a cancel intent and never cleared within this instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    public Audio188218_PlaylistManager()
    {
        super("Audio188218_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every send method uses this broadcaster, so none of them can run before onCreate.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left alone so its file write is not cut short; otherwise a pending
        // or running load is marked cancelled. A running expansion is cancelled in either case.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.isPending() || loader.isRunning()))
            {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (Audio188218_PlaylistManager.ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(Audio188218_PlaylistManager.EXTRA_FILENAME);
                // The default age limit is one day, 1000*60*60*24 = 86,400,000 ms;
                // createLoadIntent passes 0, which turns the age check off.
                long maxAge = intent.getLongExtra(Audio188218_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                if (filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // A cancel from any of the three sources turns even a successful load into
                    // CANCELLED_LOADING. The status is set before the error broadcast because that
                    // broadcast carries the status name.
                    if (!this.cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
                    {
                        if (playlist != null)
                        {
                            sendLoadedBroadcast(filename, playlist);
                        }
                        else
                        {
                            // For a null playlist, loadPlaylist has already set STALE, NOT_FOUND
                            // or ERROR_LOADING, and that status goes out with the broadcast.
                            sendNotLoadedBroadcast(filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    }
                }
                else
                {
                    // A missing or empty filename is reported as a load error without touching the
                    // loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
            }
            else if (Audio188218_PlaylistManager.ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on a snapshot of the shared playlist, so a later setCurrentPlaylist does
                // not affect this expansion.
                Playlist playlistToExpand = Audio188218_PlaylistManager.currentPlaylist;
                if (playlistToExpand != null)
                {
                    String playlistId = playlistToExpand.id;
                    Playlist newPlaylist = null;
                    // Resource ids default to 0, which names no resource, so callers must supply
                    // all four array ids.
                    int filesResId = intent.getIntExtra(Audio188218_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(Audio188218_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(Audio188218_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(Audio188218_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(Audio188218_PlaylistManager.EXTRA_FILENAME);
                    // A null filename passes the empty check, but savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(Audio188218_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (this.cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistToExpand.id);
                        return;
                    }
                    else if (playlistToExpand != null)
                    {
                        Resources resources = this.getResources();
                        if (resources != null)
                        {
                            // The builder takes only the id and title; the remaining metadata is
                            // copied from the old playlist below.
                            expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
                            if (expander != null)
                            {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.author = playlistToExpand.author;
                                expander.description = playlistToExpand.description;
                                expander.artworkUrl = playlistToExpand.artworkUrl;
                                expander.website = playlistToExpand.website;
                                // The four arrays are passed together so addTracks can build
                                // tracks from matching entries; build returns a new Playlist
                                // instead of changing the old one.
                                newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that arrives while the builder is running takes priority over any
                    // playlist it produced.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                    else
                    {
                        if (newPlaylist != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);

                            // The audio service is handed the expanded playlist before
                            // listeners get the expanded broadcast.
                            AudioService.onPlaylistExpanded(newPlaylist);
                            // This broadcast also makes the expanded playlist the shared current
                            // playlist.
                            sendExpandedBroadcast(newPlaylist);

                            if (saveAfterExpanding)
                            {
                                // The save runs after the expanded broadcast, so listeners first
                                // see EXPANDED and later SAVED or a save error.
                                savePlaylist(newPlaylist, filename);
                            }
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            sendErrorBroadcast(null, playlistId);
                        }
                    }
                }
                else
                {
                    // Without a current playlist there is no id to report, so the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            }
            else if (Audio188218_PlaylistManager.ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(Audio188218_PlaylistManager.EXTRA_FILENAME);
                // Saves the shared playlist; if it is null, or the filename is null or empty,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(Audio188218_PlaylistManager.currentPlaylist, filename);
            }
            else if (Audio188218_PlaylistManager.ACTION_CANCEL.equals(action))
            {
                //actually handled in onStartCommand
            }
        }
    }

    private void setStatus(PlaylistStatus status)
    {
        // Each change is also written to preferences at once, because readStatus is read from
        // other components and other threads.
        this.status = status;
        //save in prefs so the status can also be read through readStatus
        writeStatusPref(Audio188218_PlaylistManager.PREF_STATUS, status);
    }

    /**
     * Validates its inputs, writes the playlist through a new loader, and on success sets SAVED,
     * broadcasts and returns. Any rejected input or IOException falls through to ERROR_SAVING and
     * an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the shared loader means a cancel request during the save targets this
            // saving loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);
                return;
            }
            catch (IOException ex)
            {
                // After logging, control falls through to the shared error path below.
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    private void sendSavedBroadcast(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(Audio188218_PlaylistManager.PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio188218_PlaylistManager.EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void sendErrorBroadcast(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(Audio188218_PlaylistManager.ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name is always included; the filename and playlist id are added only when
        // non-null, so receivers must check that they are present.
        intent.putExtra(Audio188218_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra(Audio188218_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(Audio188218_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    private void sendLoadedBroadcast(String filename, Playlist playlist)
    {
        if (playlist != null)
        {
            Intent intent = new Intent();
            intent.setAction(Audio188218_PlaylistManager.PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist is published before the broadcast is sent, so a receiver that calls
            // getCurrentPlaylist sees it.
            Audio188218_PlaylistManager.currentPlaylist = playlist;
            intent.putExtra(Audio188218_PlaylistManager.EXTRA_FILENAME, filename);
            intent.putExtra(Audio188218_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void sendExpandedBroadcast(Playlist playlist)
    {
        if (playlist != null)
        {
            Intent intent = new Intent();
            intent.setAction(Audio188218_PlaylistManager.PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist is published before the broadcast for the same reason as in
            // sendLoadedBroadcast.
            Audio188218_PlaylistManager.currentPlaylist = playlist;
            intent.putExtra(Audio188218_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void sendNotLoadedBroadcast(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(Audio188218_PlaylistManager.PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
        intent.putExtra(Audio188218_PlaylistManager.EXTRA_STATUS, status.name());
        intent.putExtra(Audio188218_PlaylistManager.EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Returns a playlist only when the load succeeds and its age is within maxAge. With maxAge
     * 86,400,000, a timestamp 2 hours old (age 7,200,000) gives FRESH, and one 25 hours old
     * (90,000,000) gives STALE. A timestamp in the future gives a negative age, which is STALE
     * unless maxAge is 0 or less.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The time is taken before loading, so the load's own duration does not add to the
                // measured age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasError())
                {
                    long age = now - loader.timestamp;
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge))
                    {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist before the loaded broadcast is sent in
                        // onHandleIntent.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.hasError())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException ex)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void writeStatusPref(String key, PlaylistStatus value)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, value.name());
                // commit writes synchronously, so a readStatus call right after this sees the new
                // value.
                editor.commit();
            }
        }
    }

    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(Audio188218_PlaylistManager.PREFS, MODE_PRIVATE);
        if (prefs != null)
        {
            if (prefs.contains(Audio188218_PlaylistManager.PREF_STATUS))
            {
                // valueOf would throw on an unknown name, but only writeStatusPref writes this
                // key, and it stores enum names.
                status = PlaylistStatus.valueOf(prefs.getString(Audio188218_PlaylistManager.PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        Audio188218_PlaylistManager.currentPlaylist = playlist;
    }

    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        // Expanding counts as loading here, so callers waiting on a load also wait on an
        // expansion.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent (Context context, String filename)
    {
        // Builds an explicit intent for this service; because the age limit is 0, a stored
        // playlist is loaded whatever its age.
        Intent intent = new Intent(Audio188218_PlaylistManager.ACTION_LOAD, null, context, Audio188218_PlaylistManager.class);
        intent.putExtra(Audio188218_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio188218_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);  //always load
        return intent;
    }

    public static String getActionPrefix ()
    {
        // Matches the start of the ACTION_ and broadcast constants, but not the EXTRA_ keys, which
        // lack the Audio188218 segment.
        return "com.mivorio.dev455392.app663027.Audio188218.PlaylistManager.";
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread as each intent arrives, before it is queued, so a cancel
        // can reach a job already running on the worker thread. The cancel intent is still handed
        // to super and later reaches onHandleIntent, which ignores it.
        if (intent != null)
        {
            String action = intent.getAction();
            if (Audio188218_PlaylistManager.ACTION_CANCEL.equals(action))
            {
                this.cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                // Stops the service, which ends any work still queued behind the current job.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    public static final String 
      ACTION_LOAD = "com.mivorio.dev455392.app663027.Audio188218.PlaylistManager.action.LOAD",
    //extras for both load and save
      EXTRA_FILENAME = "com.mivorio.dev455392.app663027.PlaylistManager.extra.FILENAME",
      PLAYLIST_LOADED = "com.mivorio.dev455392.app663027.Audio188218.PlaylistManager.broadcast.PLAYLIST_LOADED",
      PLAYLIST_NOT_LOADED = "com.mivorio.dev455392.app663027.Audio188218.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
      PLAYLIST_SAVED = "com.mivorio.dev455392.app663027.Audio188218.PlaylistManager.broadcast.PLAYLIST_SAVED",
      EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev455392.app663027.PlaylistManager.extra.MAX_AGE_MILLISECS",
    //actions for save, expand and cancel
      ACTION_SAVE = "com.mivorio.dev455392.app663027.Audio188218.PlaylistManager.action.SAVE",
      ACTION_EXPAND = "com.mivorio.dev455392.app663027.Audio188218.PlaylistManager.action.EXPAND",
      ACTION_CANCEL = "com.mivorio.dev455392.app663027.Audio188218.PlaylistManager.action.CANCEL",
      PLAYLIST_EXPANDED = "com.mivorio.dev455392.app663027.Audio188218.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
      ERROR = "com.mivorio.dev455392.app663027.Audio188218.PlaylistManager.broadcast.ERROR",
    //extras for expand
      EXTRA_FILES_RES_ID = "com.mivorio.dev455392.app663027.PlaylistManager.extra.FILES_RES_ID",
      EXTRA_TITLES_RES_ID = "com.mivorio.dev455392.app663027.PlaylistManager.extra.TITLES_RES_ID",
      EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev455392.app663027.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
      EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev455392.app663027.PlaylistManager.extra.TRACK_TYPES_RES_ID",
      EXTRA_SAVE_AFTER_EXPANDING =  "com.mivorio.dev455392.app663027.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
      EXTRA_STATUS = "com.mivorio.dev455392.app663027.PlaylistManager.extra.STATUS",
      EXTRA_PLAYLIST_ID = "com.mivorio.dev455392.app663027.PlaylistManager.extra.PLAYLIST_ID",
      PREFS = "com.mivorio.dev455392.app663027.Audio188218.PlaylistManager",
      PREF_STATUS = "STATUS";
}
