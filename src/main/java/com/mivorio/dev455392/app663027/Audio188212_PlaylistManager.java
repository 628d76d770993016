/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onHandleIntent dispatches by action. Loading
 * reads a file through PlaylistLoader and can reject it as stale. Expanding rebuilds the current
 * playlist through PlaylistBuilder with tracks from string-array resources, and saving writes the
 * current playlist back through PlaylistLoader. Each step records a PlaylistStatus both in a field
 * and in shared preferences, so the static query methods work without a service instance. A cancel
 * request is acted on in onStartCommand on the main thread, and the worker checks the volatile
 * flags it sets.
 */
package com.mivorio.dev455392.app663027;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev455392.app663027.Playlist.PlaylistBuilder;
import com.mivorio.dev455392.app663027.Playlist.PlaylistLoader;
import com.mivorio.dev455392.app663027.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio188212_PlaylistManager extends IntentService
{
	static final String ACTION_PREFIX =
		"com.mivorio.dev455392.app663027.Audio188212.PlaylistManager.";

	// Intent actions
	static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Extra keys for broadcast data
	public static final String DATA_PLAYLIST_ID      =
		"com.mivorio.dev455392.app663027.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Same key string as EXTRA_FILENAME, so a filename in a request and one read back from a
	 * broadcast use one key.
	 */
	public static final String DATA_FILENAME         =
		"com.mivorio.dev455392.app663027.PlaylistManager.extra.FILENAME";
	public static final String DATA_STATUS           =
		"com.mivorio.dev455392.app663027.PlaylistManager.extra.STATUS";

	// Extra keys for basic data types
	static final String EXTRA_FILES_RES_ID           =
		"com.mivorio.dev455392.app663027.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID          =
			"com.mivorio.dev455392.app663027.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID    =
			"com.mivorio.dev455392.app663027.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID     =
		"com.mivorio.dev455392.app663027.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_FILENAME               =
		"com.mivorio.dev455392.app663027.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS      =
		"com.mivorio.dev455392.app663027.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING   =
		"com.mivorio.dev455392.app663027.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Broadcast actions sent when file processing completes
	static final String BROADCAST_PLAYLIST_LOADED     =
		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED   =
		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED      =
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	// Broadcast action sent when an error occurs
	static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	public static final String PREFS_NAME =
		"com.mivorio.dev455392.app663027.Audio188212.PlaylistManager";
	/**
	 * The status is stored under this key as the enum constant's name, and readStatus parses it
	 * back with valueOf.
	 */
	static final String PREF_STATUS = "STATUS";

	// Accessed from both the main thread and the worker thread
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder expander;
	/**
	 * Only ever set to true in this class, by a cancel request on the main thread; loads and
	 * expansions check it once their work returns.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the stored status; broadcastError and the not-loaded broadcast send its name, so
	 * setStatus has to run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so the playlist outlives a single intent; a successful load or expansion replaces
	 * it, and so does setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;

	public Audio188212_PlaylistManager()
	{
		super("Audio188212_PlaylistManager");
	}

	
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if (intent != null)
      {
         String action = intent.getAction();
         // Handled here because onHandleIntent runs queued intents one at a time, so a cancel
         // queued behind a long load would only run after that load ends. Setting the loader state
         // and cancelling the expander lets the work in progress see the cancel.
         if (ACTION_CANCEL.equals(action))
         {
            cancelled = true;
            if (loader != null)
               loader.state = LoadState.CANCELLED;
            if (expander != null)
               expander.cancel();
            stopSelf();
         }
      }

      // The cancel intent is still queued and reaches handleActionCancel, which does nothing.
      return super.onStartCommand(intent, flags, startId);
   }

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	
	@Override
	public void onDestroy()
	{
		// A running save is left to finish. During a save the loader field holds the saving
		// loader, so status is checked before that loader is cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isRunning() || loader.isPending()))
			{
				loader.state = LoadState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	
   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent == null)
         return;

      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action))
         handleActionLoad(intent);
      else if (ACTION_EXPAND.equals(action))
         handleActionExpand(intent);
      else if (ACTION_SAVE.equals(action))
         handleActionSave(intent);
      else if (ACTION_CANCEL.equals(action))
         handleActionCancel(intent);
   }

	private void handleActionLoad(Intent intent)
	{
		setStatus(PlaylistStatus.LOADING);
		
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		// Without this extra a playlist may be up to 86,400,000 ms (24 hours) old;
		// createLoadIntent always sends 0, which turns the age check off.
		long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
		
		Playlist pl = null;
		// A missing or empty filename fails before any file access, with ERROR_LOADING and an
		// error broadcast.
		if (filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_LOADING);
			broadcastError(filename, null);
		}
		else
		{
			pl = loadPlaylist(filename, maxAgeMillis);
			// The expander is checked too, so cancelling an expansion also turns this load into
			// CANCELLED_LOADING, and the loaded pl is then not used.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			else
			{
				// A null result without cancellation means STALE, NOT_FOUND or ERROR_LOADING. The
				// status name travels in DATA_STATUS so receivers can tell which one it was.
				if (pl == null)
				{
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra(DATA_STATUS, status.name());
					notLoadedIntent.putExtra(DATA_FILENAME, filename);
					broadcastManager.sendBroadcast(notLoadedIntent);
				}
				else
				{
					pl = handleLoadedPlaylist(pl, filename);
				}
			}
		}
	}
	
	/**
	 * Makes pl the current playlist and broadcasts PLAYLIST_LOADED with the filename and playlist
	 * id; a null pl sends nothing and returns null.
	 */
	private Playlist handleLoadedPlaylist(Playlist pl, String filename)
	{
		Intent intent = null;
		if (pl != null)
		{
			currentPlaylist = pl;
			intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(DATA_FILENAME, filename);
			intent.putExtra(DATA_PLAYLIST_ID, pl.id);
			broadcastManager.sendBroadcast(intent);
		}
		
		return pl;
	}
	
	private void handleActionExpand(Intent intent)
	{
		setStatus(PlaylistStatus.EXPANDING);
		
		// Expansion works on the current playlist
		Playlist pl = currentPlaylist;
		
		// Expansion needs an earlier load or setCurrentPlaylist. Without one, the error broadcast
		// carries neither a filename nor an id.
		if (pl == null)
		{
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
			return;
		}
		String playlistId = pl.id;
		
		// Each id must name a string-array resource; a missing extra defaults to 0, which names
		// none.
		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		// A save is made only when requested and the filename is not empty. A null filename with
		// the flag set still reaches savePlaylist, which reports ERROR_SAVING.
		boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
			EXTRA_SAVE_AFTER_EXPANDING, false);

		Playlist expandedPlaylist = null;
		if (cancelled)
		{
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, pl.id);
			return;
		}
		else if (pl != null)
		{
			Resources res = getResources();
			if (res != null)
			{
				// The builder takes the current playlist's id and title, and below it also copies
				// the author, description, artwork and website; the tracks passed to it come from
				// the four resource arrays.
				expander = new PlaylistBuilder(pl.id, pl.title);
				if (expander != null)
				{
					String[] files = res.getStringArray(filesResId);
					String[] titles = res.getStringArray(titlesResId);
					String[] descriptions = res.getStringArray(descriptionsResId);
					String[] trackTypes = res.getStringArray(trackTypesResId);
					
					expander.author = pl.author;
					expander.description = pl.description;
					expander.artworkUrl = pl.artworkUrl;
					expander.website = pl.website;
					
					expandedPlaylist = expander.addTracks(files, titles,
						descriptions, trackTypes).build();
				}
			}
		}
		
		// The builder's cancel state is checked after build returns, so a cancelled expansion
		// reports CANCELLED_EXPANDING even if build produced a playlist.
		if (expander != null && expander.isCancelled())
		{
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlistId);
		}
		else if (expandedPlaylist != null)
		{
			setStatus(PlaylistStatus.EXPANDED);

			// The service is handed expandedPlaylist, the playlist that replaces pl.
			AudioService.onPlaylistExpanded(expandedPlaylist);

			// AudioService gets the new playlist first; then it becomes current and
			// PLAYLIST_EXPANDED is sent. Only after that is it saved, so a failed save leaves the
			// expansion in place.
			expandedPlaylist = handleExpandedPlaylist(expandedPlaylist, filename);

			if (saveAfterExpanding)
			{
				savePlaylist(expandedPlaylist, filename);
			}
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, playlistId);
		}
	}
	
	private Playlist handleExpandedPlaylist(Playlist pl, String filename)
	{
		Intent intent = null;
		if (pl != null)
		{
			intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			
			// The current playlist is only accessible via this class
			currentPlaylist = pl;
			
			intent.putExtra(DATA_PLAYLIST_ID, pl.id);
			broadcastManager.sendBroadcast(intent);
		}
		return pl;
	}
	
	
	private void handleActionSave(Intent intent)
	{
		setStatus(PlaylistStatus.SAVING);
		// Saves whatever playlist is current at this moment; savePlaylist sets SAVING again and
		// reports ERROR_SAVING if there is none.
		savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
	}
	
	private void handleActionCancel(Intent intent)
	{
		// Cancellation is handled in onStartCommand()
	}

	/**
	 * Returns a playlist only when the file loads with no error or cancel and passes the age
	 * check. Every other path returns null, with the reason in status as STALE, NOT_FOUND or
	 * ERROR_LOADING; a cancelled load sets no status here.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist pl = null;
		loader = new PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Read before load, so the time spent reading does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				if (!loader.isCancelled() && !loader.hasError())
				{
					long ageMillis = now - loader.timestamp;
					// Example: with maxAgeMillis 86,400,000 and a file stamped 25 hours ago,
					// ageMillis is 90,000,000, so the file is STALE. A timestamp in the future
					// gives a negative age and is also STALE. A maxAgeMillis of 0 or less skips
					// the check.
					if (maxAgeMillis > 0L && (ageMillis < 0 || ageMillis > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// Read the selected playlist file
						pl = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before handleLoadedPlaylist sends the loaded
						// broadcast.
						AudioService.onPlaylistLoaded(pl);
					}
				}
				else if (loader.hasError())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException extends IOException, so this catch must stay ahead of the
				// general one to report NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		boolean result = false;
		
		PlaylistStatus status = Audio188212_PlaylistManager.readStatus(contextWrapper);
		
		if (status == PlaylistStatus.EXPANDING)
		{
			result = true;
		}
		
		return result;
	}
	
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		boolean result = false;
		
		PlaylistStatus status = Audio188212_PlaylistManager.readStatus(contextWrapper);
		
		// Also true while expanding, so callers treat an expansion as loading work.
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
		{
			result = true;
		}
		
		return result;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		boolean result = false;
		
		PlaylistStatus status = Audio188212_PlaylistManager.readStatus(contextWrapper);
		
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
		{
			result = true;
		}
		
		return result;
	}



	static Intent createLoadIntent(Context context,
		String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null,
			context, Audio188212_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the age check
		return intent;
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored. A stored value is parsed with valueOf, which throws
	 * IllegalArgumentException for a string that is not a PlaylistStatus name; putStatus only
	 * writes names.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS))
		{
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Updates the field and the preferences together, so static queries from other components
	 * agree with what this service's broadcasts carry.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatus(PREF_STATUS, status);
	}
	
	private void putStatus(String key, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				// commit writes synchronously on the worker thread, so the status is stored before
				// any broadcast that follows a setStatus call.
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	private void savePlaylist(Playlist pl, String filename)
	{
		if (pl == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			
			// The save reuses the loader field, which is why onDestroy checks for SAVING before
			// cancelling the loader.
			loader = new PlaylistLoader(pl);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Sends the current status name so receivers can tell which failure happened; the filename and
	 * id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(DATA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(DATA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(DATA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(DATA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * Installs a playlist for a later expand or save without going through a load.
	 */
	static void setCurrentPlaylist(Playlist pl)
	{
		currentPlaylist = pl;
	}
}
