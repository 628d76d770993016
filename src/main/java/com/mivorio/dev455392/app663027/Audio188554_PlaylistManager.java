/*
 * Runs playlist load, expand and save requests on an IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts whose actions are built on
 * getActionPrefix(). Every step goes through setStatus, which keeps the status in a volatile field
 * and also commits it to shared preferences, so the static readStatus-based queries can check
 * progress from any context. A loaded or expanded playlist is kept in the static currentPlaylist.
 * EXPAND reads it as input and SAVE writes it out, so both need an earlier LOAD or
 * setCurrentPlaylist. A CANCEL request reaches onStartCommand on the main thread and flags the
 * running loader or builder directly, rather than waiting in the intent queue.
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

public class Audio188554_PlaylistManager extends IntentService
{
  /**
   * Static, so it is shared with the static accessors and outlives a destroyed instance while the
   * process lives; a later EXPAND or SAVE in a new instance still finds it.
   */
  private static Playlist currentPlaylist = null;

  /**
   * broadcastError and the PLAYLIST_NOT_LOADED message copy this field's name, so setStatus must
   * run before those broadcasts are sent.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Volatile because onStartCommand and onDestroy touch these on the main thread while
   * onHandleIntent uses them on the worker thread.
   */
  private volatile Playlist.PlaylistLoader fileLoader;
  private volatile Playlist.PlaylistBuilder expander;
  /**
   * Set by CANCEL and never cleared, so every later LOAD or EXPAND handled by this same instance
   * reports cancellation.
   */
  private volatile boolean cancelled;
  /**
   * Created in onCreate; every broadcasting method dereferences it.
   */
  private LocalBroadcastManager broadcaster;

  public Audio188554_PlaylistManager()
  {
    super( "Audio188554_PlaylistManager" );
  }

  /**
   * A max age of 0 turns off the staleness check in loadPlaylist. A LOAD intent built without this
   * extra instead gets the 86400000 ms (24 hour) default in onHandleIntent.
   */
  static Intent loadIntent( Context context, String fileName )
  {
    Intent intent =
        new Intent( getActionPrefix() + "action.LOAD", null, context, Audio188554_PlaylistManager.class );
    intent.putExtra( "com.mivorio.dev455392.app663027.PlaylistManager.extra.FILENAME", fileName );
    intent.putExtra( "com.mivorio.dev455392.app663027.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L );
    return intent;
  }

  /**
   * Returns a playlist only when the loader finishes uncancelled, without error and not stale;
   * otherwise it returns null with the reason in status. After a cancel the status is left at
   * LOADING, and onHandleIntent checks the loader's cancelled flag afterwards.
   */
  private Playlist loadPlaylist( String fileName, long maxAgeMillis )
  {
    Playlist loadedPlaylist = null;
    fileLoader = new Playlist.PlaylistLoader();
    if ( fileLoader != null )
    {
      try
      {
        // Taken before load, so the age is measured from when loading began.
        long loadStart = System.currentTimeMillis();
        fileLoader.load( this, fileName );

        if ( !fileLoader.isCancelled() && !fileLoader.hasError() )
        {
          // Example: with maxAgeMillis 86400000, loadStart 100000000 and timestamp 10000000 give
          // age 90000000, which is over the limit, so STALE and null. A timestamp after loadStart
          // gives a negative age, which also counts as stale.
          long ageMillis = loadStart - fileLoader.timestamp;

          if ( maxAgeMillis > 0 && ( ageMillis < 0 || ageMillis > maxAgeMillis ) )
          {
            setStatus( PlaylistStatus.STALE );
          }
          else
          {
            loadedPlaylist = fileLoader.createPlaylist( this );
            setStatus( PlaylistStatus.FRESH );
            // AudioService hears about the playlist here, before onHandleIntent stores it in
            // currentPlaylist and broadcasts PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded( loadedPlaylist );
          }
        }
        else if ( fileLoader.hasError() )
        {
          setStatus( PlaylistStatus.ERROR_LOADING );
        }
      }
      catch ( FileNotFoundException e )
      {
        setStatus( PlaylistStatus.NOT_FOUND );
      }
      catch ( IOException e )
      {
        e.printStackTrace();
        setStatus( PlaylistStatus.ERROR_LOADING );
      }
    }

    return loadedPlaylist;
  }

  /**
   * Reads the persisted status, so it works from any context even when no instance is running; a
   * missing key yields UNKNOWN. The stored string must be an enum constant name, which saveStatus
   * provides by writing name().
   */
  static PlaylistStatus readStatus( ContextWrapper context )
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // The preferences file name is the action prefix without its trailing dot; saveStatus derives
    // the same name, so the two must change together.
    SharedPreferences prefs = context.getSharedPreferences( getActionPrefix().substring( 0, getActionPrefix().length() - 1 ), MODE_PRIVATE );
    if ( prefs != null )
    {
      if ( prefs.contains( "STATUS" ) )
      {
        status = PlaylistStatus.valueOf( prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
      }
    }
    return status;
  }

  /**
   * Every intent action and broadcast action is this prefix plus a suffix, e.g. prefix +
   * "action.LOAD".
   */
  public static String getActionPrefix()
  {
    return "com.mivorio.dev455392.app663027.Audio188554.PlaylistManager.";
  }

  static void setCurrentPlaylist( Playlist playlist )
  {
    currentPlaylist = playlist;
  }

  /**
   * A null or empty file name, or an IOException from save, ends in ERROR_SAVING plus an error
   * broadcast; only success sends PLAYLIST_SAVED and returns early.
   */
  private void savePlaylist( Playlist playlist, String fileName )
  {
    if ( playlist != null && fileName != null && !"".equals( fileName ) )
    {
      setStatus( PlaylistStatus.SAVING );
      // From here on, a CANCEL targets this save loader, but onDestroy leaves it alone while
      // status is SAVING.
      fileLoader = new Playlist.PlaylistLoader( playlist );

      if ( fileLoader == null )
      {
        return;
      }

      try
      {
        fileLoader.save( this, fileName );
        setStatus( PlaylistStatus.SAVED );
        broadcastPlaylistSaved( fileName );
        return;
      }
      catch ( IOException e )
      {
        e.printStackTrace();
      }
    }

    setStatus( PlaylistStatus.ERROR_SAVING );
    broadcastError( fileName, null );
  }
  
  /**
   * The field is set before the prefs, so the broadcasts that follow and readStatus agree on the
   * value.
   */
  private void setStatus( PlaylistStatus newStatus )
  {
    status = newStatus;
    saveStatus( "STATUS", newStatus );
  }

  private void broadcastPlaylistSaved( String fileName )
  {
    Intent message = new Intent();
    message.setAction( getActionPrefix() + "broadcast.PLAYLIST_SAVED" );
    message.addCategory( Intent.CATEGORY_DEFAULT );
    message.putExtra( "com.mivorio.dev455392.app663027.PlaylistManager.extra.FILENAME", fileName );
    broadcaster.sendBroadcast( message );
  }

  private void saveStatus( String key, PlaylistStatus value )
  {
    SharedPreferences statusPrefs = getSharedPreferences( getActionPrefix().substring( 0, getActionPrefix().length() - 1 ), MODE_PRIVATE );

    if ( statusPrefs != null )
    {
      SharedPreferences.Editor statusEditor = statusPrefs.edit();
      if ( statusEditor != null )
      {
        statusEditor.putString( key, value.name() );
        // commit writes synchronously on this worker thread, so a readStatus right after sees the
        // new value.
        statusEditor.commit();
      }
    }
  }

  /**
   * A null file name or playlist ID is simply left out, while the STATUS extra is always included.
   */
  private void broadcastError( String fileName, String playlistId )
  {
    Intent message = new Intent();
    message.setAction( getActionPrefix() + "broadcast.ERROR" );
    message.addCategory( Intent.CATEGORY_DEFAULT );
    message.putExtra( "com.mivorio.dev455392.app663027.PlaylistManager.extra.STATUS", status.name() );
    if ( fileName != null )
    {
      message.putExtra( "com.mivorio.dev455392.app663027.PlaylistManager.extra.FILENAME", fileName );
    }
    if ( playlistId != null )
    {
      message.putExtra( "com.mivorio.dev455392.app663027.PlaylistManager.extra.PLAYLIST_ID", playlistId );
    }
    broadcaster.sendBroadcast( message );
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding( ContextWrapper context )
  {
    PlaylistStatus status = readStatus( context );
    return ( status == PlaylistStatus.EXPANDING );
  }

  /**
   * Each query rereads preferences, so the result reflects the last committed status, not the
   * instance field.
   */
  static boolean isLoadingOrExpanding( ContextWrapper context )
  {
    PlaylistStatus status = readStatus( context );
    return ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING );
  }

  static boolean isSavingOrExpanding( ContextWrapper context )
  {
    PlaylistStatus status = readStatus( context );
    return ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING );
  }

  @Override public void onCreate()
  {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance( this );
  }

  @Override public void onDestroy()
  {
    // stop unfinished work, but let a save in progress complete
    if ( status != PlaylistStatus.SAVING && fileLoader != null && ( fileLoader.isPending() || fileLoader.isRunning() ) )
    {
      fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    // Unlike the loader, the builder is cancelled whatever the current status is.
    if ( expander != null && ( expander.isPending() || expander.isRunning() ) )
    {
      expander.cancel();
    }
    super.onDestroy();
  }

  /**
   * Called on the worker thread for each queued intent; actions that match none of the branches
   * are ignored.
   */
  @Override protected void onHandleIntent( Intent intent )
  {
    if ( intent == null )
    {
      return;
    }

    String action = intent.getAction();

    if ( ( getActionPrefix() + "action.LOAD" ).equals( action ) )
    {
      setStatus( PlaylistStatus.LOADING );
      final String fileName = intent.getStringExtra( "com.mivorio.dev455392.app663027.PlaylistManager.extra.FILENAME" );
      // The 86400000 default applies only when the extra is absent; loadIntent always supplies 0.
      final long maxAgeMillis = intent.getLongExtra( "com.mivorio.dev455392.app663027.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000 );

      if ( fileName == null || "".equals( fileName ) )
      {
        setStatus( PlaylistStatus.ERROR_LOADING );
        broadcastError( fileName, null );
      }
      else
      {
        Playlist playlist = loadPlaylist( fileName, maxAgeMillis );

        // Checked after loadPlaylist returns, so a cancel from onStartCommand takes priority over
        // any result, even a loaded playlist.
        if ( cancelled || ( fileLoader != null && fileLoader.isCancelled() ) || ( expander != null && expander.isCancelled() ) )
        {
          setStatus( PlaylistStatus.CANCELLED_LOADING );
          broadcastError( fileName, null );
        }
        else
        {
          if ( playlist != null )
          {
            if ( playlist != null )
            {
              Intent message = new Intent();
              message.setAction( getActionPrefix() + "broadcast.PLAYLIST_LOADED" );
              message.addCategory( Intent.CATEGORY_DEFAULT );
              // Stored before the broadcast, so receivers calling getCurrentPlaylist get this
              // playlist.
              currentPlaylist = playlist;
              message.putExtra( "com.mivorio.dev455392.app663027.PlaylistManager.extra.FILENAME", fileName );
              message.putExtra( "com.mivorio.dev455392.app663027.PlaylistManager.extra.PLAYLIST_ID", playlist.id );
              broadcaster.sendBroadcast( message );
            }
          }
          else
          {
            // Reached when no playlist came back without a cancel; the STATUS extra carries the
            // reason, such as STALE, NOT_FOUND or ERROR_LOADING.
            Intent message = new Intent();
            message.setAction( getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED" );
            message.addCategory( Intent.CATEGORY_DEFAULT );
            message.putExtra( "com.mivorio.dev455392.app663027.PlaylistManager.extra.STATUS", status.name() );
            message.putExtra( "com.mivorio.dev455392.app663027.PlaylistManager.extra.FILENAME", fileName );
            broadcaster.sendBroadcast( message );
          }
        }
      }
    }
    else if ( ( getActionPrefix() + "action.EXPAND" ).equals( action ) )
    {
      setStatus( PlaylistStatus.EXPANDING );
      // Read once into a local, so later steps use the same input even if setCurrentPlaylist runs
      // meanwhile.
      Playlist inputPlaylist = currentPlaylist;

      if ( inputPlaylist == null )
      {
        setStatus( PlaylistStatus.ERROR_EXPANDING );
        broadcastError( null, null );
      }
      else
      {
        String inputPlaylistId = inputPlaylist.id;
        Playlist expandedPlaylist = null;

        // Each resource ID defaults to 0 when absent; all four must name string array resources,
        // which are passed to addTracks together.
        int fileNamesResId = intent.getIntExtra( "com.mivorio.dev455392.app663027.PlaylistManager.extra.FILES_RES_ID", 0 );
        int trackTitlesResId = intent.getIntExtra( "com.mivorio.dev455392.app663027.PlaylistManager.extra.TITLES_RES_ID", 0 );
        int trackDescriptionsResId = intent.getIntExtra( "com.mivorio.dev455392.app663027.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
        int trackTypesResId = intent.getIntExtra( "com.mivorio.dev455392.app663027.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
        String playlistFileName = intent.getStringExtra( "com.mivorio.dev455392.app663027.PlaylistManager.extra.FILENAME" );
        // "".equals(null) is false, so a missing file name with the flag set still yields true;
        // savePlaylist then ends in ERROR_SAVING.
        boolean saveAfterExpanding =
            ( !"".equals( playlistFileName ) && intent.getBooleanExtra( "com.mivorio.dev455392.app663027.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false ) );

        // The service flag is checked once before building; a cancel during building is picked up
        // by the builder's own flag below.
        if ( cancelled )
        {
          setStatus( PlaylistStatus.CANCELLED_EXPANDING );
          broadcastError( null, inputPlaylist.id );
          return;
        }
        else if ( inputPlaylist == null )
        {
          expandedPlaylist = null;
        }
        else
        {
          Resources resources = getResources();

          if ( resources == null )
          {
            expandedPlaylist = null;
          }
          else
          {
            expander = new Playlist.PlaylistBuilder( inputPlaylist.id, inputPlaylist.title );

            if ( expander != null )
            {
              String[] fileNames = resources.getStringArray( fileNamesResId );
              String[] trackTitles = resources.getStringArray( trackTitlesResId );
              String[] trackDescriptions = resources.getStringArray( trackDescriptionsResId );
              String[] trackTypes = resources.getStringArray( trackTypesResId );
              expander.description = inputPlaylist.description;
              expander.artworkUrl = inputPlaylist.artworkUrl;
              expander.author = inputPlaylist.author;
              expander.website = inputPlaylist.website;
              expandedPlaylist = expander.addTracks( fileNames, trackTitles, trackDescriptions, trackTypes ).build();
            }
          }
        }

        // Checked before the result, so a cancelled build reports CANCELLED_EXPANDING even if
        // build() returned a playlist.
        if ( expander != null && expander.isCancelled() )
        {
          setStatus( PlaylistStatus.CANCELLED_EXPANDING );
          broadcastError( null, inputPlaylistId );
        }
        else if ( expandedPlaylist != null )
        {
          setStatus( PlaylistStatus.EXPANDED );
          // The service gets the expanded playlist, as the current playlist and receivers do.
          AudioService.onPlaylistExpanded( expandedPlaylist );

          if ( expandedPlaylist != null )
          {
            Intent message = new Intent();
            message.setAction( getActionPrefix() + "broadcast.PLAYLIST_EXPANDED" );
            message.addCategory( Intent.CATEGORY_DEFAULT );
            // Replacing currentPlaylist means a later SAVE writes the expanded playlist, not the
            // loaded one.
            currentPlaylist = expandedPlaylist;
            message.putExtra( "com.mivorio.dev455392.app663027.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id );
            broadcaster.sendBroadcast( message );
          }

          if ( saveAfterExpanding )
          {
            // Runs on the same worker thread after PLAYLIST_EXPANDED is sent, so receivers get
            // that broadcast first, then PLAYLIST_SAVED or an error.
            savePlaylist( expandedPlaylist, playlistFileName );
          }
        }
        else
        {
          setStatus( PlaylistStatus.ERROR_EXPANDING );
          broadcastError( null, inputPlaylistId );
        }
      }
    }
    else if ( ( getActionPrefix() + "action.SAVE" ).equals( action ) )
    {
      setStatus( PlaylistStatus.SAVING );
      // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports ERROR_SAVING.
      savePlaylist( currentPlaylist, intent.getStringExtra( "com.mivorio.dev455392.app663027.PlaylistManager.extra.FILENAME" ) );
    }
    else if ( ( getActionPrefix() + "action.CANCEL" ).equals( action ) )
    {
    }
  }

  /**
   * Runs on the main thread when an intent arrives, before it is queued behind a running job, so a
   * CANCEL acts during the current load or expansion.
   */
  @Override public int onStartCommand( Intent intent, int flags, int startId )
  {
    if ( intent != null )
    {
      if ( ( getActionPrefix() + "action.CANCEL" ).equals( intent.getAction() ) )
      {
        cancelled = true;
        if ( fileLoader != null )
        {
          fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ( expander != null )
        {
          expander.cancel();
        }
        // Stops the service, which leads to onDestroy; the CANCEL intent is still passed to super
        // and queued.
        stopSelf();
      }
    }

    return super.onStartCommand( intent, flags, startId );
  }
}
