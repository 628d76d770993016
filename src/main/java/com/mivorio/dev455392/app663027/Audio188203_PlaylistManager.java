/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * playlist file, EXPAND rebuilds the current playlist with tracks from four string-array resources
 * and may save it, and SAVE writes the current playlist. CANCEL is acted on in onStartCommand, on
 * the main thread, by flagging the running loader or expander while the worker keeps going. Each
 * status change goes to the volatile field and is committed to SharedPreferences under "STATUS",
 * so the static isLoading, isSaving and isExpanding queries can read it from any context. The
 * static currentPlaylist carries results between intents: LOAD and EXPAND set it, and EXPAND and
 * SAVE read it. Outcomes are reported as local broadcasts, which need the broadcaster that
 * onCreate creates.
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

public class Audio188203_PlaylistManager extends IntentService {
	// actions
	private static final String ACTION_LOAD = "com.mivorio.dev455392.app663027.Audio188203.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev455392.app663027.Audio188203.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev455392.app663027.Audio188203.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev455392.app663027.Audio188203.PlaylistManager.action.CANCEL";
	private static final String ACTION_BROADCAST_ERROR = "com.mivorio.dev455392.app663027.Audio188203.PlaylistManager.broadcast.ERROR";
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev455392.app663027.Audio188203.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev455392.app663027.Audio188203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev455392.app663027.Audio188203.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev455392.app663027.Audio188203.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	private static final String EXTRA_FILENAME = "com.mivorio.dev455392.app663027.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev455392.app663027.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev455392.app663027.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev455392.app663027.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev455392.app663027.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev455392.app663027.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev455392.app663027.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev455392.app663027.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev455392.app663027.PlaylistManager.extra.STATUS";
	
	private static final String PLAYLIST_MANAGER = "com.mivorio.dev455392.app663027.Audio188203.PlaylistManager";

	/**
	 * Static, so it outlives one service instance within the process; successful LOAD and EXPAND,
	 * and setCurrentPlaylist, replace it.
	 */
	private static Playlist currentPlaylist = null;

	private LocalBroadcastManager broadcaster;
	
	/**
	 * Volatile because onStartCommand and onDestroy touch these fields on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * In-memory copy of the persisted status; the error and not-loaded broadcasts put this field's
	 * name in EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent in onStartCommand; read after a load and before an expansion
	 * starts.
	 */
	private volatile boolean cancelled;

	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which needs maxAge > 0; an
	 * intent without this extra gets onHandleIntent's default of 24 hours in milliseconds instead.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent =  new Intent(ACTION_LOAD, null, context, Audio188203_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
    	return intent;
	}

	public Audio188203_PlaylistManager() {
		super("Audio188203_PlaylistManager");
	}
	
	/**
	 * Returns null unless the loader finished without cancel or error and the data is fresh
	 * enough; status records which case happened, but a cancel with no error leaves status at
	 * LOADING. Example: maxAge 86,400,000 and a loader timestamp 90,000,000 ms before now gives
	 * age > maxAge, so status becomes STALE and null is returned; a timestamp after now gives a
	 * negative age and is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// Taken before load, so the age is measured from the start of this call.
				long now = System.currentTimeMillis();
				// A FileNotFoundException from load maps to NOT_FOUND, and any other IOException
				// to ERROR_LOADING.
				this.loader.load(this, filename);
				if (!this.loader.isCancelled() && !this.loader.hasError()) {
					long age = now - this.loader.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						this.setStatus(PlaylistStatus.STALE);
					} else {
						playlist = this.loader.createPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						// currentPlaylist is not set here; onHandleIntent sets it before
						// broadcasting.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (this.loader.hasError()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * The stored string must be a PlaylistStatus constant name, as saveStatus writes, for valueOf
	 * to accept it; with no key stored, UNKNOWN is returned.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER, MODE_PRIVATE);
    	if (prefs != null && prefs.contains("STATUS")) {
    		status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
	}

	/**
	 * Every ACTION_* constant, broadcasts included, starts with this prefix; the EXTRA_* keys do
	 * not.
	 */
	public static String getActionPrefix() {
		return PLAYLIST_MANAGER + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist  = playlist;
	}

	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING with an error
	 * broadcast. Otherwise this.loader is replaced by one wrapping the playlist, and the SAVING
	 * status keeps onDestroy from marking that loader cancelled.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		} else {
			this.setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null) {
				try {
					this.loader.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					this.broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					this.setStatus(PlaylistStatus.ERROR_SAVING);
					this.broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Both copies change together, so the main-thread checks and the static prefs-based queries
	 * agree.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		this.saveStatus("STATUS", newStatus);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		this.broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * commit() writes synchronously on the calling worker thread, so a getStatus call made after
	 * this returns sees the new value.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER, MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString(key, status.name());
    			editor.commit();
    		}
    	}
	}

	/**
	 * Receivers tell failures apart by EXTRA_STATUS; filename and playlist id are added only when
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}


	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, since every broadcast goes through it.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is left alone; only a pending or running load is marked
		// cancelled.
		if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
			this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Missing extra means a one-day limit; buildLoadIntent sends 0, which means no
				// limit.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				} else {
					Playlist playlist = this.loadPlaylist(filename, maxAge);
					// Checked before the result, so a cancel reports CANCELLED_LOADING even if a
					// playlist came back. A stale file gives a null playlist with status STALE,
					// which goes out in the not-loaded broadcast.
					if (this.cancelled || 
							(this.loader != null && this.loader.isCancelled())
							|| (this.expander != null && this.expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sending so receivers calling getCurrentPlaylist see the
							// new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						this.broadcaster.sendBroadcast(notLoadedIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the static field; the expanded playlist replaces it only on success.
				Playlist originalPlaylist = currentPlaylist;
				if (originalPlaylist == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				} else {
					String originalPlaylistId = originalPlaylist.id;
					Playlist playlist = null;
					// Missing extras default to 0; all four array ids must name string-array
					// resources for getStringArray to succeed.
					int iFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int iTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int iDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int iTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving; a null one is not caught here, but
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, originalPlaylistId);
						return;
					} else if (originalPlaylist != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							// The rebuilt playlist keeps the original id, title and metadata, then
							// takes its tracks from the four arrays, which addTracks receives side
							// by side.
							this.expander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.title);
							if (this.expander != null) {
								String[] filesArray = resources.getStringArray(iFilesResId);
								String[] titlesArray = resources.getStringArray(iTitlesResId);
								String[] descriptionsArray = resources.getStringArray(iDescriptionsResId);
								String[] trackTypesArray = resources.getStringArray(iTrackTypesResId);
								this.expander.author = originalPlaylist.author;
								this.expander.description = originalPlaylist.description;
								this.expander.artworkUrl = originalPlaylist.artworkUrl;
								this.expander.website = originalPlaylist.website;
								playlist = this.expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
							}
						}
					}
					// The expander can be cancelled from the main thread during the build by
					// CANCEL or onDestroy.
					if (this.expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, originalPlaylistId);
					} else if (playlist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						// The service gets the expanded playlist, which also becomes currentPlaylist
						// just below.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcaster.sendBroadcast(broadcastIntent);
						}
						// Status then moves from EXPANDED to SAVING and on to SAVED or
						// ERROR_SAVING, each with its own broadcast.
						if (saveAfterExpanding) {
							this.savePlaylist(playlist, filename);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, originalPlaylistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or ERROR_SAVING if there is no current playlist
				// or no filename.
				this.setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				this.savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as the intent arrives, so it can flag work the worker is already
		// doing; the CANCEL intent is still queued through super, and onHandleIntent ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
