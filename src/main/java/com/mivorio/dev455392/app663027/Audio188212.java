/*
 * Runs a playlist screen: it lists audio tracks in a RecyclerView, drives playback through a bound
 * AudioService and keeps per-track download states in step with a bound AudioCacheService. The
 * playlist is either built at once from resource arrays or loaded and expanded by
 * Audio188212_PlaylistManager. The manager's results come back as local broadcasts to
 * PlaylistManagerReceiver, and service state, position and title changes arrive the same way
 * through AudioServiceReceiver. onStart binds the services and registers the receivers and onStop
 * undoes them, while onServiceConnected and refreshPlaylistView reconcile the screen's playlist
 * with the service's and run any pending auto-play. Row context menus lead to track info dialogs,
 * sharing, downloads and a permission flow that sets a track as ringtone, notification or alarm
 * sound, and shuffle and repeat choices are stored in shared preferences.
 */
package com.mivorio.dev455392.app663027;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Takes three listener roles. As View.OnClickListener it handles the transport and mode buttons
 * wired in onCreate. It also receives PlaylistAdapter's item-click and context-menu callbacks,
 * because refreshPlaylistView passes this activity to the adapter in all three listener positions.
 */
public class Audio188212
  extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  private static boolean defaultEnabled = true;
  /**
   * Shared by every instance of the screen; isParentReachable asks it whether the current theme is
   * the one named material.
   */
  private static MivorioActivity.MaterialThemeChecker parentThemeChecker = new MivorioActivity.MaterialThemeChecker();
  /**
   * -1 means not yet looked up. onCreate resolves it through AppDefaults, and both share paths
   * pass it to AppDefaults.getAppName for the fallback text used when no track text is available.
   */
  int appNameRes = -1;
  /**
   * Set in onServiceConnected and cleared in onDestroy, and null until the first connection. Uses
   * check it for null first, directly or through isCurrentPlaylistPlaying, which performs the same
   * check.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * The text last passed to setTrackTitle, kept even while the title view is missing. It is saved
   * across recreation and compared with the no_track string to tell a placeholder title from a
   * real one in the receivers and updatePlaybackUi.
   */
  private String statusText;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * The cache sync started most recently; startCacheSync replaces it on every call, and onStop
   * cancels the task held here.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Whether the track arrays allow expansion by the playlist manager. When true the list is loaded
   * from the saved JSON file, saved again in onStop, and re-read from its stored status in
   * onRestart.
   */
  private boolean playlistExpandable;
  /**
   * Asks for track 0 to start once both a playlist and the service are available;
   * refreshPlaylistView and onServiceConnected consume and clear it.
   */
  private boolean startPlaybackPending;
  private boolean retainingInstance;
  /**
   * Remembers a refresh-spinner request made while refreshItem did not exist yet;
   * onCreateOptionsMenu starts the spinner when this is set, and the flag is carried across
   * recreation.
   */
  private boolean startProgressWhenReady;
  /**
   * Read in onCreateOptionsMenu to decide whether the refresh item stays in the menu; onCreate
   * sets it from the expandability check or restores it from the saved state.
   */
  private boolean needRefreshAction;
  /**
   * The list this screen shows. It may be a different object from the service's list, so
   * comparisons go through isSameAs, and several paths replace it with the service's or the
   * playlist manager's object.
   */
  private Playlist playlist;
  private AudioCacheApi cacheApi;
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Phase of the elapsed-time blink: the next tick shows the time when this is true and hides it
   * when false, then flips it.
   */
  private boolean blinkVisible = false;
  /**
   * Bound to the looper of the thread that constructs the activity, so posted runnables run there;
   * showTrackInfo and onPrepareDialog post dialog work through it.
   */
  private final Handler handler = new Handler();
  private int lastRotation = -1;
  /**
   * Track index from the launch intent's AutoPlayTrack extra, or -1 for none. Whichever of
   * onServiceConnected and refreshPlaylistView first sees both a playlist and the service handles
   * it and resets it to -1, so it is acted on once.
   */
  private int autoPlayTrack = -1;
  /**
   * Connection for AudioService. On connect it refreshes the controls, reconciles the screen's
   * playlist with the service's, and runs a pending auto-play; onStart and playTrack bind with it.
   */
  private ServiceConnection audioConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName paramAnonymousComponentName, IBinder paramAnonymousIBinder)
    {
      // The binder carries the service through serviceReference; the later null checks on
      // audioService cover a null result from get().
      Audio188212.this.audioService = ((AudioService)((ServiceBinder)paramAnonymousIBinder).serviceReference.get());
      Audio188212.this.serviceBound = true;
      // Refreshes seek bar, times, title and buttons from the service before the playlists are
      // reconciled below.
      Audio188212.this.updatePlaybackUi();
      // A paused player on this screen's list is shown by blinking the elapsed time.
      if ((Audio188212.this.audioService != null) && (Audio188212.this.isCurrentPlaylistPlaying()) && (Audio188212.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
        Audio188212.this.startBlinking();
      }
      if ((Audio188212.this.playlist != null) && (Audio188212.this.audioService != null))
      {
        Playlist localPlaylist = Audio188212.this.audioService.getPlaylist();
        // Three cases follow. The service has a non-empty list that isSameAs this one, so the
        // screen adopts the service's object; it has a different non-empty list, which is left
        // alone; or it has no list or an empty one, so it takes this screen's list.
        if ((localPlaylist != null) && (localPlaylist.size() != 0))
        {
          if (Audio188212.this.playlist.isSameAs(localPlaylist))
          {
            // Adopting the service's object makes the adapter show the service's current index and
            // state rather than those of the local copy.
            Audio188212.this.playlist = localPlaylist;
            // As in playTrack, the retry counter is reset to 0 and resume is turned off when the
            // lists are joined.
            Audio188212.this.audioService.retryCount = 0;
            Audio188212.this.audioService.setResumePlayback(false);
            PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)Audio188212.this.recyclerView.getAdapter();
            if (localPlaylistAdapter != null) {
              localPlaylistAdapter.setPlaylist(localPlaylist);
            }
          }
        }
        else
        {
          Audio188212.this.audioService.setPlaylist(Audio188212.this.playlist);
          Audio188212.this.audioService.retryCount = 0;
          Audio188212.this.audioService.setResumePlayback(false);
        }
        // An explicit launch track wins over startPlaybackPending; both are cleared so
        // refreshPlaylistView does not start playback a second time for the same request.
        if (Audio188212.this.autoPlayTrack >= 0)
        {
          Audio188212.this.playTrack(Audio188212.this.autoPlayTrack);
          Audio188212.this.autoPlayTrack = -1;
          Audio188212.this.startPlaybackPending = false;
        }
        else if (Audio188212.this.startPlaybackPending)
        {
          Audio188212.this.playTrack(0);
          Audio188212.this.startPlaybackPending = false;
        }
      }
      // Runs even without a playlist or service, so the indicators reflect the stored shuffle and
      // repeat preferences.
      Audio188212.this.updateModeIndicators();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName paramAnonymousComponentName)
    {
      // Only the bound flag drops here. onStop still unbinds, because serviceBinding stays true
      // from the original bindService call until onStop clears it.
      Audio188212.this.serviceBound = false;
    }
  };
  /**
   * True from onServiceConnected until onStop or a disconnect.
   */
  private boolean serviceBound = false;
  /**
   * Set when bindService is called and cleared only in onStop. Together with serviceBound it keeps
   * onStart from binding twice and tells onStop whether to unbind.
   */
  private boolean serviceBinding = false;
  /**
   * These flags gate both the row context menu entries and their handlers in
   * onContextItemSelected; shareOptionEnabled gates the share item in the options menu.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareOptionEnabled = true;
  /**
   * True while the track info dialog is meant to be on screen. The dialog's OK and cancel clear
   * it, it is saved across recreation, and onCreate uses it to choose the playlist load age.
   */
  boolean showingTrackInfo;
  /**
   * The track info fields are filled by fillTrackInfo, read by onPrepareDialog for dialog 2 and
   * carried across recreation in the saved state; a null or empty field hides its section.
   */
  String trackTitle;
  String trackAlbum;
  String trackArtist;
  String trackYear;
  String trackShoutcast;
  String trackDescription;
  private View trackInfoView;
  /**
   * Scroll offset of the info dialog's ScrollView, taken in onSaveInstanceState and reapplied by a
   * posted scrollTo in onPrepareDialog; reset to 0 for each new result.
   */
  int trackInfoScrollY;
  /**
   * Sound type (1 ringtone, 2 notification, 3 alarm) and row index of a set-sound request waiting
   * on a permission dialog or on the write-settings screen; -1 in either means nothing is pending.
   */
  private int pendingRingtoneType = -1;
  private int pendingTrackIndex = -1;
  /**
   * Single reusable Toast, created on first use by showToast.
   */
  private Toast toast = null;
  /**
   * Connection for AudioCacheService; once connected it selects and merges the cache data and
   * starts a cache sync.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName paramAnonymousComponentName, IBinder paramAnonymousIBinder)
    {
      Audio188212.this.audioCacheService = ((AudioCacheService)((ServiceBinder)paramAnonymousIBinder).serviceReference.get());
      Audio188212.this.cacheBound = true;
      Audio188212.this.audioCacheService.setCurrent("audio_cache.dat");
      Audio188212.this.audioCacheService.mergeCache("Audio188212_cache.dat");
      // The sync starts here because CacheSyncTask does nothing while audioCacheService is null,
      // so a sync started before the connection changed nothing.
      Audio188212.this.startCacheSync();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName paramAnonymousComponentName)
    {
      Audio188212.this.cacheBound = false;
      // A cache API tied to the lost cache service must not be reused after reconnecting.
      Audio188212.this.cacheApi = null;
    }
  };
  private boolean cacheBound;
  /**
   * Tints for the controls: primaryColor for active elements and text, secondaryColor for inactive
   * mode indicators. applyToolbarColors overwrites both before the indicators are first drawn from
   * onCreate.
   */
  private int primaryColor = -536870913;
  private int secondaryColor = -536870913;
  /**
   * The running track info lookup, if any. It is cancelled when the progress dialog is cancelled
   * and in onDestroy, and cleared when a result is shown.
   */
  MetadataLoadTask infoTask;
  /**
   * Item whose info is being looked up. It is saved as a Parcelable, so that after recreation
   * onPrepareDialog for dialog 3 can start the lookup again.
   */
  AudioItem pendingItem;
  /**
   * Last URI whose stream info lookup was recorded as failing. volatile makes a write from a
   * background thread visible to the UI thread, and the value is saved across recreation.
   */
  volatile String lastBadUrl;
  /**
   * Each tick of the timer runs this toggle; stopBlinking halts it and makes the time visible
   * again.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      // currentTimeView is found lazily, so a tick before the first time update does nothing.
      if (Audio188212.this.currentTimeView != null)
      {
        TextView localTextView;
        int i;
        if (Audio188212.this.blinkVisible)
        {
          localTextView = Audio188212.this.currentTimeView;
          i = View.VISIBLE;
        }
        else
        {
          localTextView = Audio188212.this.currentTimeView;
          // INVISIBLE rather than GONE: the time text keeps its space, so the layout
          // does not jump on each blink.
          i = View.INVISIBLE;
        }
        localTextView.setVisibility(i);
        Audio188212.this.blinkVisible = (!Audio188212.this.blinkVisible);
      }
    }
  });
  /**
   * Updates the seek bar and elapsed time once, then reposts itself one second later while the
   * service is playing. When playback stops the chain ends, and updatePlaybackUi starts it again
   * on the next play.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if ((Audio188212.this.audioService != null) && (Audio188212.this.seekBar != null))
      {
        int i = Audio188212.this.audioService.getCurrentPosition();
        // getCurrentPosition returns -1 when there is no position; that case shows 0:00, and the
        // ProgressBar clamps the -1 progress to its minimum.
        if (i != -1)
        {
          Audio188212.this.seekBar.setProgress(i);
          Audio188212.this.setCurrentTimeText(TimeFormat.format(i));
        }
        else
        {
          Audio188212.this.seekBar.setProgress(i);
          Audio188212.this.setCurrentTimeText("0:00");
        }
        if (Audio188212.this.audioService.isPlaying()) {
          // Posting through the seek bar view runs the next update on the UI thread.
          Audio188212.this.seekBar.postDelayed(Audio188212.this.progressUpdater, 1000L);
        }
      }
    }
  };
  /**
   * Set in onCreate; later code relies on it being present.
   */
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshItem;
  /**
   * These view fields are looked up lazily by their setters; onStop clears trackTitleView and
   * seekBar so they are looked up again after a restart.
   */
  private TextView currentTimeView;
  private SeekBar seekBar;
  private TextView totalTimeView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private TextView trackTitleView;
  /**
   * Background color last received from onToolbarSwatchReady, applied to the music controls strip.
   */
  private int toolbarColor;
  
  /**
   * Builds the share text for one item. Worked example: title Song, artist A, no album and year
   * 1999 give Song (A, 1999); album B with no artist and year 1999 give Song (B, 1999); only a
   * year gives Song (1999). A remote item then gets a space and its URI. An untitled item uses its
   * URI alone, and a null item an empty string, before the result goes into the listening_to
   * format.
   */
  private String buildListeningText(AudioItem item)
  {
    String itemText = "";
    if (item != null)
    {
      String label = item.title;
      if ((label != null) && (label.length() > 0))
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        // Parentheses are added only when at least one of artist, album and year is non-empty; a
        // bare title stays as it is.
        if ((hasArtist) || (hasAlbum) || (hasYear))
        {
          String details = label + " (";
          if (hasArtist)
          {
            details = details + artist;
            if (hasAlbum) {
              details = details + ", " + album;
            }
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          else if (!hasAlbum)
          {
            if (hasYear) {
              details = details + year;
            }
          }
          else
          {
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          label = details + ")";
        }
        if (item.isRemote()) {
          // The length check avoids a leading space, although label is never empty at this
          // point.
          itemText = (label.length() > 0 ? label + " " : label) + item.uri;
        } else {
          itemText = label;
        }
      }
      else
      {
        // An untitled item falls back to its URI; a null or empty URI leaves the text empty.
        String uri = item.uri;
        if ((uri != null) && (uri.length() > 0)) {
          itemText = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, new Object[] { itemText });
  }
  
  /**
   * soundType is the menu sound type: 1 ringtone, 2 notification, 3 alarm. trackIndex is the
   * playlist index. Both are kept in fields so the permission callbacks can finish the request
   * later.
   */
  private void requestSetSound(int soundType, int trackIndex)
  {
    // Stored first so that, whichever path follows, the rationale dialog and the permission
    // callbacks can recover the request.
    this.pendingRingtoneType = soundType;
    this.pendingTrackIndex = trackIndex;
    // Any result other than PERMISSION_GRANTED means the storage permission is missing.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
    {
      // When the system says a rationale should be shown, a confirm dialog explains the need
      // before the permission is requested.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
          {
            // Any button other than the positive one clears the pending request.
            if (paramAnonymousInt == DialogInterface.BUTTON_POSITIVE)
            {
              // The sound type doubles as the permission request code, so
              // onRequestPermissionsResult can map codes 1 to 3 back to the RingtoneManager type.
              ActivityCompat.requestPermissions(Audio188212.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio188212.this.pendingRingtoneType);
              return;
            }
            Audio188212.this.pendingRingtoneType = -1;
            Audio188212.this.pendingTrackIndex = -1;
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface paramAnonymousDialogInterface)
          {
            Audio188212.this.pendingRingtoneType = -1;
            Audio188212.this.pendingTrackIndex = -1;
          }
        });
        return;
      }
      // Direct request with the sound type as request code; the pending fields stay set until
      // onRequestPermissionsResult clears them.
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, soundType);
      return;
    }
    // Permission already granted: the menu sound type is mapped to its RingtoneManager type and
    // the service is started now; an unknown type does nothing.
    switch (soundType)
    {
    case 1: 
      startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
      break;
    case 2: 
      startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case 3: 
      startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
      break;
    default: 
      break;
    }
    // The request is finished here, so the pending state is cleared; the permission branches above
    // return before this line to keep it.
    this.pendingRingtoneType = -1;
    this.pendingTrackIndex = -1;
  }
  
  /**
   * Asks the playlist manager service to load the saved JSON playlist, passing a maximum age in
   * milliseconds; 86400000 is one day, and onCreate passes 0 in some cases. The outcome arrives as
   * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at PlaylistManagerReceiver.
   */
  private void loadPlaylist(long paramLong)
  {
    Intent localIntent = new Intent("com.mivorio.dev455392.app663027.Audio188212.PlaylistManager.action.LOAD", null, this, Audio188212_PlaylistManager.class);
    localIntent.putExtra("com.mivorio.dev455392.app663027.PlaylistManager.extra.FILENAME", "Audio188212_playlist.json");
    localIntent.putExtra("com.mivorio.dev455392.app663027.PlaylistManager.extra.MAX_AGE_MILLISECS", paramLong);
    startService(localIntent);
  }
  
  // Fills the track info fields, adding the server statistics when stream info is available.
  private void fillTrackInfo(AudioItem paramAudioItem, ShoutcastInfo paramShoutcastInfo)
  {
    String str;
    // The stream statistics are used only when info is present and is not the shared empty
    // instance, which is compared by reference.
    if ((paramShoutcastInfo != null) && (paramShoutcastInfo != ShoutcastInfo.empty()))
    {
      String str4 = System.getProperty("line.separator");
      // With a song title the heading becomes the item title, a blank line and the song title, for
      // example Radio, a blank line, then Tune; otherwise it is the item title alone.
      this.trackTitle = (paramShoutcastInfo.getSongTitle().length() > 0 ? paramAudioItem.title + str4 + str4 + paramShoutcastInfo.getSongTitle() : paramAudioItem.title);
      // Five lines, each ended by the platform line separator: online or offline from a non-zero
      // status, current and unique listeners, peak listeners, maximum listeners and bitrate.
      str = new StringBuilder()
          .append(getString(paramShoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(str4)
          .append(getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(paramShoutcastInfo.currentListeners), Integer.valueOf(paramShoutcastInfo.uniqueListeners) })).append(str4)
          .append(getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(paramShoutcastInfo.peakListeners) })).append(str4)
          .append(getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(paramShoutcastInfo.maxListeners) })).append(str4)
          .append(getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(paramShoutcastInfo.bitrate) })).toString();
    }
    else
    {
      this.trackTitle = paramAudioItem.title;
      str = "";
    }
    this.trackShoutcast = str;
    // Artist, album and year are always blank from this path, so onPrepareDialog hides those
    // sections.
    this.trackArtist = "";
    this.trackAlbum = "";
    this.trackYear = "";
    this.trackDescription = paramAudioItem.description;
  }
  
  /**
   * Delivers a finished lookup. The task and pending item are dropped at once, and the dialog work
   * is posted to the handler so callers on other threads can use it.
   */
  private void showTrackInfo(final AudioItem paramAudioItem, final ShoutcastInfo paramShoutcastInfo)
  {
    this.infoTask = null;
    this.pendingItem = null;
    if (this.handler != null) {
      this.handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          // Dialog 3 is the progress dialog; removeDialog also discards it, so the next lookup
          // builds a fresh one through onCreateDialog.
          Audio188212.this.removeDialog(3);
          Audio188212.this.fillTrackInfo(paramAudioItem, paramShoutcastInfo);
          Audio188212.this.trackInfoScrollY = 0;
          Audio188212.this.showingTrackInfo = true;
          // showDialog(2) leads to onPrepareDialog, which reads the fields just filled.
          Audio188212.this.showDialog(2);
          Audio188212.this.differsFromLastBadUrl(paramAudioItem.uri);
        }
      });
    }
  }
  
  /**
   * Static package-level helpers through which other classes in the package act on this activity;
   * this one reaches the private showTrackInfo.
   */
  static void showTrackInfo(Audio188212 activity, AudioItem item, ShoutcastInfo info)
  {
    activity.showTrackInfo(item, info);
  }
  
  /**
   * Clears the running lookup reference without showing anything.
   */
  static void clearTrackInfoTask(Audio188212 activity)
  {
    activity.infoTask = null;
  }
  
  static void resetTrackInfoScroll(Audio188212 activity)
  {
    activity.trackInfoScrollY = 0;
  }
  
  static void clearPendingTrackInfoItem(Audio188212 activity)
  {
    activity.pendingItem = null;
  }
  
  private void updateShuffleIndicator(Playlist.ShuffleMode paramShuffleMode)
  {
    // The active mode is tinted with primaryColor and the inactive one with secondaryColor;
    // SHUFFLE keeps the current drawable and changes only its tint.
    ImageButton localImageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (localImageButton != null)
    {
      int i;
      switch (paramShuffleMode)
      {
      case SEQUENTIAL: 
        localImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        i = this.secondaryColor;
        break;
      case SHUFFLE: 
        i = this.primaryColor;
        break;
      default: 
        localImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        localImageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      localImageButton.setColorFilter(i, PorterDuff.Mode.SRC_IN);
    }
  }
  
  /**
   * Applies a shuffle mode to the screen's list and to the service's list, updates the indicator,
   * stores the choice and optionally shows a message. Switching to SHUFFLE reshuffles the local
   * list on every call, even when it was already shuffled.
   */
  private void setShuffleMode(Playlist.ShuffleMode paramShuffleMode, String paramString)
  {
    if (this.playlist != null)
    {
      this.playlist.shuffleMode = paramShuffleMode;
      if (paramShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        this.playlist.shuffle();
      }
    }
    Playlist localPlaylist;
    if (this.audioService != null) {
      localPlaylist = this.audioService.getPlaylist();
    } else {
      localPlaylist = null;
    }
    if (localPlaylist != null)
    {
      localPlaylist.shuffleMode = paramShuffleMode;
      // The service's list is reshuffled only when there is no local list to compare with, or
      // hasSameOrder reports that its order differs from the local one.
      if ((paramShuffleMode == Playlist.ShuffleMode.SHUFFLE) && (this.playlist != null ? !localPlaylist.hasSameOrder(this.playlist) : true)) {
        localPlaylist.shuffle();
      }
    }
    updateShuffleIndicator(paramShuffleMode);
    SharedPreferences localSharedPreferences = getAudioPreferences();
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        // Stored as the enum constant's name; readSavedShuffleMode turns it back with valueOf,
        // which throws for a name the enum no longer has, so renaming constants breaks stored
        // choices.
        localEditor.putString("PLAYLIST_MODE", paramShuffleMode.name());
        localEditor.commit();
      }
    }
    // Menu paths pass null and change the mode silently; the indicator button passes a message.
    if ((paramString != null) && (paramString.length() > 0)) {
      showToast(paramString);
    }
  }
  
  private void updateRepeatIndicator(Playlist.RepeatMode paramRepeatMode)
  {
    // Icon and tint follow the mode: ONE_TRACK switches to the repeat-one icon, the others use the
    // plain repeat icon, and OFF alone takes the inactive secondaryColor.
    ImageView localImageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (localImageView != null)
    {
      int i;
      switch (paramRepeatMode)
      {
      case OFF: 
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        i = this.secondaryColor;
        break;
      case ONE_TRACK: 
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        i = this.primaryColor;
        break;
      case ALL_TRACKS: 
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        localImageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
        i = this.primaryColor;
        break;
      default: 
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        localImageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      localImageView.setColorFilter(i, PorterDuff.Mode.SRC_IN);
    }
  }
  
  /**
   * Sets repeat on the service and the local list, then updates the indicator, stores the choice
   * under REPEAT_MODE and shows the optional toast; stored names follow the same valueOf rule as
   * the shuffle mode.
   */
  private void setRepeatMode(Playlist.RepeatMode paramRepeatMode, String paramString)
  {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(paramRepeatMode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = paramRepeatMode;
    }
    updateRepeatIndicator(paramRepeatMode);
    SharedPreferences localSharedPreferences = getAudioPreferences();
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("REPEAT_MODE", paramRepeatMode.name());
        localEditor.commit();
      }
    }
    if ((paramString != null) && (paramString.length() > 0)) {
      showToast(paramString);
    }
  }
  
  private void showConfirmDialog(String paramString, DialogInterface.OnClickListener paramOnClickListener, DialogInterface.OnCancelListener paramOnCancelListener)
  {
    // Both buttons share one click listener, which tells them apart by its button argument; the
    // cancel listener covers back presses and taps outside.
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(paramString).setPositiveButton(android.R.string.ok, paramOnClickListener).setNegativeButton(android.R.string.cancel, paramOnClickListener).setOnCancelListener(paramOnCancelListener).create().show();
  }
  
  /**
   * Pause is shown only when playing is reported and the service holds this screen's list. For
   * example, while the service plays another list this screen shows play.
   */
  private void updatePlayPauseButtons(boolean paramBoolean)
  {
    int i;
    if ((paramBoolean) && (isCurrentPlaylistPlaying())) {
      i = 1;
    } else {
      i = 0;
    }
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null)
    {
      if (i != 0) {
        // The play and pause buttons take turns occupying the same slot.
        this.playButton.setVisibility(View.GONE);
      } else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null)
    {
      if (i != 0)
      {
        this.pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      this.pauseButton.setVisibility(View.GONE);
    }
  }
  
  /**
   * False when the cache service is not bound or the URI is null or empty; otherwise checks the
   * file at the path the cache service gives for the URI.
   */
  private boolean cachedFileExists(String paramString)
  {
    return (this.audioCacheService != null) && (paramString != null) && (paramString.length() > 0) && (new File(this.audioCacheService.getFilePath(paramString)).exists());
  }
  
  /**
   * This returns false for a null URI, and also for the URI last recorded as failing its lookup. It
   * is used to skip the stream info lookup for that URI.
   */
  private boolean differsFromLastBadUrl(String paramString)
  {
    return (paramString != null) && (!paramString.equals(this.lastBadUrl));
  }
  
  /**
   * Explains, then opens the system write-settings screen for this package with request code 50;
   * onActivityResult continues the request when the permission was granted.
   */
  private void requestWriteSettings(int soundType, int trackIndex)
  {
    this.pendingRingtoneType = soundType;
    this.pendingTrackIndex = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
      {
        if (paramAnonymousInt == DialogInterface.BUTTON_POSITIVE)
        {
          Intent localIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          // The package URI makes the settings screen open on this app's own entry.
          localIntent.setData(Uri.parse("package:com.mivorio.dev455392.app663027"));
          Audio188212.this.startActivityForResult(localIntent, 50);
          return;
        }
        Audio188212.this.pendingRingtoneType = -1;
        Audio188212.this.pendingTrackIndex = -1;
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface paramAnonymousDialogInterface)
      {
        Audio188212.this.pendingRingtoneType = -1;
        Audio188212.this.pendingTrackIndex = -1;
      }
    });
  }
  
  // Hands the given playlist to the audio service, keeping the current track when the service plays the same list.
  private void syncServicePlaylist(Playlist paramPlaylist)
  {
    // Without a connected service or an incoming list nothing is handed over.
    if ((this.audioService != null) && (paramPlaylist != null))
    {
      Playlist localPlaylist = this.audioService.getPlaylist();
      if (localPlaylist != null)
      {
        Playlist.checkConsistency();
        // If the service's list matches this.playlist, its index is left alone. If not, the
        // handover goes ahead only when the service's list isSameAs the incoming one.
        if (!localPlaylist.matches(this.playlist))
        {
          if (!localPlaylist.isSameAs(paramPlaylist)) {
            return;
          }
          // The index is recovered from the service: its list's current index if that row holds
          // the service's current item, else that item's position in the incoming list, by
          // identity and then by URI. Example: the service plays URI X, its row 3 holds another
          // item, and X sits at index 5 in the new list, so setCurrentIndex(5) follows.
          int i = localPlaylist.getCurrentIndex();
          if ((i == -1) || (!AudioItem.areSame(localPlaylist.getItem(i), this.audioService.getCurrentItem())))
          {
            AudioItem localAudioItem = this.audioService.getCurrentItem();
            if (localAudioItem != null)
            {
              i = paramPlaylist.indexOf(localAudioItem);
              if (i == -1) {
                i = paramPlaylist.indexOfUri(localAudioItem.uri);
              }
            }
            else
            {
              i = -1;
            }
          }
          // An index of -1 or out of range leaves the incoming list's own current index.
          if (paramPlaylist.isValidIndex(i)) {
            paramPlaylist.setCurrentIndex(i);
          }
        }
        // The service's playback state is copied onto the list; saveListState later stores it.
        paramPlaylist.state = this.audioService.getState();
      }
      // Also reached when the service had no list, in which case it takes the incoming one as it
      // is.
      this.audioService.setPlaylist(paramPlaylist);
      this.audioService.retryCount = 0;
    }
  }
  
  private void showToast(String paramString)
  {
    if ((paramString == null) || (paramString.length() <= 0)) {
      return;
    }
    if (this.toast == null) {
      // One Toast is reused so that rapid mode toggles replace the visible text instead of
      // queueing several toasts.
      this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    }
    if (this.toast != null)
    {
      this.toast.setText(paramString);
      this.toast.show();
    }
  }
  
  /**
   * Sets the control tints. A textColor of -1 means none was supplied, so it is read from the
   * toolbar theme; if that theme attribute is missing, primaryColor keeps its previous value.
   * secondaryColor is derived from primaryColor through the same theme, and each control is tinted
   * only if the layout has it.
   */
  private void applyToolbarColors(int textColor)
  {
    if (textColor == -1)
    {
      int j = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (j != 0)
      {
        textColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, j));
        this.primaryColor = textColor;
      }
    }
    else
    {
      this.primaryColor = textColor;
    }
    // secondaryColor falls back to primaryColor when no toolbar theme is set.
    this.secondaryColor = this.primaryColor;
    int k = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (k != 0) {
      this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, k), this.primaryColor);
    }
    ImageView localImageView1 = (ImageView)findViewById(R.id.play);
    if (localImageView1 != null) {
      localImageView1.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView localImageView2 = (ImageView)findViewById(R.id.pause);
    if (localImageView2 != null) {
      localImageView2.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView localTextView1 = (TextView)findViewById(R.id.track_title);
    if (localTextView1 != null) {
      localTextView1.setTextColor(this.primaryColor);
    }
    TextView localTextView2 = (TextView)findViewById(R.id.time_current);
    if (localTextView2 != null) {
      localTextView2.setTextColor(this.primaryColor);
    }
    ImageView localImageView3 = (ImageView)findViewById(R.id.prev);
    if (localImageView3 != null) {
      localImageView3.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView localImageView4 = (ImageView)findViewById(R.id.next);
    if (localImageView4 != null) {
      localImageView4.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView localImageView5 = (ImageView)findViewById(R.id.indicator_shuffle);
    if (localImageView5 != null) {
      localImageView5.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView localImageView6 = (ImageView)findViewById(R.id.indicator_repeat);
    if (localImageView6 != null) {
      localImageView6.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView localTextView3 = (TextView)findViewById(R.id.time_total);
    if (localTextView3 != null) {
      localTextView3.setTextColor(this.primaryColor);
    }
  }
  
  /**
   * Checks run in this order: mounted external storage, a playlist, a valid row, not a live
   * stream, and telephony for ringtones only; each failure shows a toast naming the reason. On
   * success SetRingtoneService gets the item, the playlist folder and the RingtoneManager type,
   * and reports through RINGTONE_SET or ERROR broadcasts.
   */
  private void startSetRingtoneService(int trackIndex, int ringtoneType)
  {
    if (!isExternalStorageMounted())
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { getSoundTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
      return;
    }
    if (this.playlist != null)
    {
      AudioItem localAudioItem = null;
      if (this.playlist.isValidIndex(trackIndex)) {
        localAudioItem = this.playlist.getItem(trackIndex);
      }
      if (localAudioItem == null)
      {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      if (localAudioItem.type.isLiveStream())
      {
        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { getSoundTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
        return;
      }
      if ((!hasTelephony()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
      {
        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        return;
      }
      Intent localIntent = new Intent(this, SetRingtoneService.class);
      localIntent.putExtra("com.mivorio.dev455392.app663027.SetRingtoneService.AUDIO_ITEM", localAudioItem);
      localIntent.putExtra("com.mivorio.dev455392.app663027.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
      localIntent.putExtra("com.mivorio.dev455392.app663027.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
      startService(localIntent);
      return;
    }
    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
  }
  
  private void setTotalTimeText(String paramString)
  {
    if (this.totalTimeView == null) {
      this.totalTimeView = ((TextView)findViewById(R.id.time_total));
    }
    if (this.totalTimeView != null) {
      this.totalTimeView.setText(paramString);
    }
  }
  
  /**
   * The local index is set first, so the list handed to the service already points at the chosen
   * row. Nothing is sent unless the adapter has an item at that index and the service is
   * connected.
   */
  private void playTrack(int paramInt)
  {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(paramInt);
    }
    PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    if (((localPlaylistAdapter != null ? localPlaylistAdapter.getItem(paramInt) : null) != null) && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.retryCount = 0;
      this.audioService.setResumePlayback(false);
      // The play action and the target class are taken from the bound service instance.
      Intent localIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      localIntent.putExtra("com.mivorio.dev455392.app663027.extra.TRACK_INDEX", paramInt);
      startService(localIntent);
      // Clearing the cached view makes the next setTrackTitle look the title view up again.
      this.trackTitleView = null;
      // If the connection is not up yet, the same play intent also binds, and onServiceConnected
      // refreshes the controls; otherwise they are refreshed now.
      if (!this.serviceBound)
      {
        this.serviceBinding = true;
        bindService(localIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      updatePlaybackUi();
    }
  }
  
  private void setCurrentTimeText(String paramString)
  {
    if (this.currentTimeView == null) {
      this.currentTimeView = ((TextView)findViewById(R.id.time_current));
    }
    if (this.currentTimeView != null) {
      this.currentTimeView.setText(paramString);
    }
  }
  
  private static String getAnalyticsEventKey()
  {
    // Lowercasing gives audio_event.
    return "Audio".toLowerCase() + "_event";
  }
  
  /**
   * Maps a RingtoneManager type to its display name; any type other than ringtone, notification or
   * alarm throws IllegalArgumentException, so callers must pass one of those three.
   */
  private String getSoundTypeName(int ringtoneType)
  {
    int i;
    if (ringtoneType != RingtoneManager.TYPE_ALARM)
    {
      switch (ringtoneType)
      {
      case RingtoneManager.TYPE_RINGTONE: 
        i = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION: 
        i = R.string.notification_sound;
        break;
      default: 
        throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
      }
    }
    else
    {
      i = R.string.alarm_sound;
    }
    return getString(i);
  }
  
  private void setTrackTitle(String paramString)
  {
    // statusText is updated even when the view is missing, so the title survives recreation
    // through onSaveInstanceState.
    this.statusText = paramString;
    if (this.trackTitleView == null) {
      this.trackTitleView = ((TextView)findViewById(R.id.track_title));
    }
    if (this.trackTitleView != null) {
      this.trackTitleView.setText(paramString);
    }
  }
  
  /**
   * Asks the playlist manager to rebuild the list from the resource arrays and save it to the JSON
   * file, showing the refresh spinner until PLAYLIST_EXPANDED or an expansion error arrives.
   */
  private void expandPlaylist()
  {
    Intent localIntent = new Intent("com.mivorio.dev455392.app663027.Audio188212.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio188212_PlaylistManager.class);
    // The builder fields must match those used in onCreate. Otherwise isSameAs may not
    // recognise the expanded list as the one the service is playing.
    Playlist.PlaylistBuilder localPlaylistBuilder = new Playlist.PlaylistBuilder(this);
    localPlaylistBuilder.name = "Audio188212/playlist_2";
    localPlaylistBuilder.updateMode = Playlist.UpdateMode.AUTOMATIC;
    localPlaylistBuilder.shuffleMode = getShuffleMode();
    localPlaylistBuilder.repeatMode = getRepeatMode();
    localPlaylistBuilder.ownerClassName = getClass().getName();
    // The new list is placed in the manager's static slot before the service starts;
    // PlaylistManagerReceiver later reads the result back with getCurrentPlaylist.
    Audio188212_PlaylistManager.setCurrentPlaylist(localPlaylistBuilder.build());
    localIntent.putExtra("com.mivorio.dev455392.app663027.PlaylistManager.extra.FILES_RES_ID", R.array.Audio188212_track_files);
    localIntent.putExtra("com.mivorio.dev455392.app663027.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio188212_track_titles);
    localIntent.putExtra("com.mivorio.dev455392.app663027.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio188212_track_descriptions);
    localIntent.putExtra("com.mivorio.dev455392.app663027.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio188212_track_types);
    localIntent.putExtra("com.mivorio.dev455392.app663027.PlaylistManager.extra.FILENAME", "Audio188212_playlist.json");
    // Because the manager saves after expanding, the PLAYLIST_EXPANDED handler does not save
    // again.
    localIntent.putExtra("com.mivorio.dev455392.app663027.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(localIntent);
    startRefreshProgress();
  }
  
  /**
   * Shows this.playlist: the first call creates the adapter and later calls swap the list in. It
   * then restores the scroll position, starts a cache sync and runs a pending auto-play.
   */
  private void refreshPlaylistView()
  {
    if (this.recyclerView == null) {
      return;
    }
    if (this.recyclerView.getAdapter() == null)
    {
      this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio188212));
    }
    else
    {
      PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      if (localPlaylistAdapter != null) {
        localPlaylistAdapter.setPlaylist(this.playlist);
      }
    }
    restoreListIndex();
    startCacheSync();
    if ((this.playlist != null) && (this.audioService != null))
    {
      if (this.autoPlayTrack >= 0)
      {
        boolean bool2 = this.playlist.isSameAs(this.audioService.getPlaylist());
        // Auto-play starts only when the service is stopped, or paused on a different list; a list
        // already playing, or paused on this same list, is not restarted. Example: the service is
        // paused on this list with autoPlayTrack 2, so the request is only cleared.
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!bool2))) {
          playTrack(this.autoPlayTrack);
        }
        this.autoPlayTrack = -1;
      }
      else
      {
        if (!this.startPlaybackPending) {
          return;
        }
        boolean bool1 = this.playlist.isSameAs(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!bool1))) {
          playTrack(0);
        }
      }
      this.startPlaybackPending = false;
    }
  }
  
  /**
   * Preferences file for shuffle and repeat, separate from the activity's own getPreferences file
   * used for the list position.
   */
  private SharedPreferences getAudioPreferences()
  {
    return getSharedPreferences("com.mivorio.dev455392.app663027.AudioActivity", MODE_PRIVATE);
  }
  
  /**
   * Because readSavedRepeatMode falls back to OFF, the stored value decides whenever the
   * preferences file is available; the playlist, then the service, then OFF are used only when it
   * is not.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode localRepeatMode = readSavedRepeatMode();
    if (localRepeatMode == null)
    {
      if (this.playlist != null) {
        localRepeatMode = this.playlist.repeatMode;
      } else if (this.audioService != null) {
        localRepeatMode = this.audioService.getRepeatMode();
      } else {
        localRepeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return localRepeatMode;
  }
  
  /**
   * Same order as getRepeatMode: stored value, then playlist, then service, then SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode localShuffleMode = readSavedShuffleMode();
    if (localShuffleMode == null)
    {
      if (this.playlist != null) {
        localShuffleMode = this.playlist.shuffleMode;
      } else if (this.audioService != null) {
        localShuffleMode = this.audioService.getShuffleMode();
      } else {
        localShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return localShuffleMode;
  }
  
  /**
   * An unknown stored name makes valueOf throw IllegalArgumentException.
   */
  private Playlist.RepeatMode readSavedRepeatMode()
  {
    SharedPreferences localSharedPreferences = getAudioPreferences();
    if (localSharedPreferences != null) {
      return Playlist.RepeatMode.valueOf(localSharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    return null;
  }
  
  private Playlist.ShuffleMode readSavedShuffleMode()
  {
    SharedPreferences localSharedPreferences = getAudioPreferences();
    if (localSharedPreferences != null) {
      return Playlist.ShuffleMode.valueOf(localSharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    return null;
  }
  
  /**
   * Scrolls to the row saved by saveListState, or row 0 when none was saved.
   */
  private void restoreListIndex()
  {
    SharedPreferences localSharedPreferences = getPreferences(MODE_PRIVATE);
    if (localSharedPreferences != null)
    {
      int i = localSharedPreferences.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(i);
      }
    }
  }
  
  private void saveListState()
  {
    if (this.layoutManager == null) {
      return;
    }
    // The first fully visible row is stored; -1, meaning no row is fully visible, is saved as 0.
    int i = this.layoutManager.findFirstCompletelyVisibleItemPosition();
    if (i == -1) {
      i = 0;
    }
    SharedPreferences localSharedPreferences = getPreferences(MODE_PRIVATE);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putInt("listIndex", i);
        if (this.playlist != null)
        {
          localEditor.putString("playerState", this.playlist.state.name());
          localEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
        }
        localEditor.commit();
      }
    }
  }
  
  /**
   * Zeroes the bar and the elapsed time, finding the bar first if onStop cleared the field.
   */
  private void resetSeekBar()
  {
    if (this.seekBar == null) {
      this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    }
    if (this.seekBar != null) {
      this.seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }
  
  /**
   * True whenever the service holds a list that isSameAs this screen's, whether playing, paused or
   * stopped. AudioServiceReceiver and updatePlaybackUi are gated on it.
   */
  private boolean isCurrentPlaylistPlaying()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist()));
  }
  
  private boolean canWriteSettings()
  {
    // Write-settings became a special permission in API 23, so earlier versions report true.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }
  
  private boolean hasTelephony()
  {
    // Devices reporting PHONE_TYPE_NONE count as having no telephony, which hides and refuses the
    // ringtone option.
    TelephonyManager localTelephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    // A missing manager is treated as having telephony.
    return (localTelephonyManager == null) || (localTelephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }
  
  /**
   * A fresh task on each call, since an AsyncTask instance can be executed once; the activity is
   * set before execute because doInBackground reads it.
   */
  private void startCacheSync()
  {
    this.cacheSyncTask = new CacheSyncTask();
    this.cacheSyncTask.activity = this;
    this.cacheSyncTask.execute();
  }
  
  private void startBlinking()
  {
    if (this.blinker != null) {
      this.blinker.start();
    }
  }
  
  private static boolean isExternalStorageMounted()
  {
    // Only a fully mounted state counts; read-only media fails the check.
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }
  
  /**
   * Expands the refresh item's action view as the spinner. When the menu has not been created yet,
   * the request is recorded and onCreateOptionsMenu replays it.
   */
  private void startRefreshProgress()
  {
    boolean bool;
    if (this.refreshItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
      bool = false;
    }
    else
    {
      bool = true;
    }
    this.startProgressWhenReady = bool;
  }
  
  /**
   * Also clears startProgressWhenReady so a recreated menu does not start the spinner again.
   */
  private void stopRefreshProgress()
  {
    if (this.refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
    }
    this.startProgressWhenReady = false;
  }
  
  /**
   * Brings seek bar, times, title and play/pause into line with the service. When the service
   * holds this list, a prepared player gives range, position and durations, while an unprepared
   * one just zeroes the bar. Otherwise everything resets to zero and no_track, blinking stops and
   * rows redraw.
   */
  private void updatePlaybackUi()
  {
    this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (this.seekBar == null) {
      return;
    }
    if ((this.audioService != null) && (isCurrentPlaylistPlaying()))
    {
      this.seekBar.setEnabled(true);
      if (this.audioService.isPrepared())
      {
        this.seekBar.setMax(this.audioService.getDuration());
        // The service's text replaces the title only when nothing meaningful is shown yet, so a
        // title set by a broadcast, such as an error message, is kept.
        if ((this.trackTitleView == null) || (this.statusText == null) || (this.statusText.equals(getString(R.string.no_track)))) {
          setTrackTitle(this.audioService.getNowPlayingText());
        }
        int j = this.audioService.getCurrentPosition();
        String str;
        if (j != -1)
        {
          this.seekBar.setProgress(j);
          str = TimeFormat.format(j);
        }
        else
        {
          this.seekBar.setProgress(0);
          str = "0:00";
        }
        setCurrentTimeText(str);
        int k = this.audioService.getDuration();
        setTotalTimeText(k != -1 ? TimeFormat.format(k) : "0:00");
        if (this.audioService.isPlaying()) {
          // While playing, the one-second progressUpdater chain is started.
          this.seekBar.postDelayed(this.progressUpdater, 1000L);
        }
      }
      else
      {
        this.seekBar.setProgress(0);
      }
      // A new listener is set on each call.
      this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
      {
        @Override
        public final void onProgressChanged(SeekBar paramAnonymousSeekBar, int paramAnonymousInt, boolean paramAnonymousBoolean)
        {
          // Only user drags seek; the programmatic setProgress calls from the updater also fire
          // this method and must not move the player.
          if ((paramAnonymousBoolean) && (Audio188212.this.audioService != null))
          {
            if (Audio188212.this.isCurrentPlaylistPlaying()) {
              Audio188212.this.audioService.seekTo(paramAnonymousInt);
            }
            Audio188212.this.setCurrentTimeText(TimeFormat.format(paramAnonymousInt));
          }
        }
        
        @Override
        public final void onStartTrackingTouch(SeekBar paramAnonymousSeekBar) {}
        
        @Override
        public final void onStopTrackingTouch(SeekBar paramAnonymousSeekBar) {}
      });
      updatePlayPauseButtons(this.audioService.isPlaying());
      return;
    }
    this.seekBar.setEnabled(false);
    this.seekBar.setProgress(0);
    updatePlayPauseButtons(false);
    setCurrentTimeText("0:00");
    setTotalTimeText("0:00");
    setTrackTitle(getString(R.string.no_track));
    stopBlinking();
    RecyclerView.Adapter localAdapter = this.recyclerView.getAdapter();
    if (localAdapter != null) {
      localAdapter.notifyDataSetChanged();
    }
  }
  
  /**
   * Places this.playlist in the manager's static slot, then asks the manager service to write it
   * to the JSON file.
   */
  private void savePlaylist()
  {
    Intent localIntent = new Intent("com.mivorio.dev455392.app663027.Audio188212.PlaylistManager.action.SAVE", null, this, Audio188212_PlaylistManager.class);
    localIntent.putExtra("com.mivorio.dev455392.app663027.PlaylistManager.extra.FILENAME", "Audio188212_playlist.json");
    Audio188212_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(localIntent);
  }
  
  /**
   * The indicators follow getShuffleMode and getRepeatMode, so stored preferences decide them.
   */
  private void updateModeIndicators()
  {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }
  
  private void stopBlinking()
  {
    // Visibility is restored because the blink may have stopped on its hidden phase.
    if ((this.blinker != null) && (this.currentTimeView != null))
    {
      this.blinker.stop();
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }
  
  @Override
  public final void onTrackSelected(int paramInt)
  {
    // A negative position means no row and is ignored.
    if (paramInt < 0) {
      return;
    }
    playTrack(paramInt);
    getAnalyticsEventKey();
    getActivityTitleForAnalytics();
  }
  
  /**
   * Item ids carry the row index and group ids the action (6 info, 1 ringtone, 2 notification, 3
   * alarm, 4 share), which onContextItemSelected decodes. The ringtone entry also needs telephony,
   * and a null item still gets the sound and share entries but no info entry.
   */
  @Override
  public final void onCreateRowContextMenu(ContextMenu paramContextMenu, int paramInt)
  {
    if ((this.playlist != null) && (this.playlist.isValidIndex(paramInt)))
    {
      AudioItem localAudioItem = this.playlist.getItem(paramInt);
      if (localAudioItem != null)
      {
        paramContextMenu.setHeaderTitle(localAudioItem.title);
        paramContextMenu.add(6, paramInt, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        paramContextMenu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if ((this.ringtoneMenuEnabled) && (hasTelephony())) {
        paramContextMenu.add(1, paramInt, 0, R.string.audio_context_menu_ringtone);
      }
      if (this.notificationMenuEnabled) {
        paramContextMenu.add(2, paramInt, 0, R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmMenuEnabled) {
        paramContextMenu.add(3, paramInt, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (this.shareMenuEnabled) {
        paramContextMenu.add(4, paramInt, 0, R.string.audio_context_menu_share);
      }
    }
  }
  
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio188212_activity_title);
  }
  
  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }
  
  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }
  
  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }
  
  @Override
  protected boolean isParentReachable()
  {
    // The parent screen counts as reachable only under the theme named material.
    return parentThemeChecker.isTheme(this, "material");
  }
  
  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Request 50 is the return from the write-settings screen opened by requestWriteSettings.
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((this.pendingRingtoneType != -1) && (this.pendingTrackIndex != -1)) {
          // Continues into requestSetSound, which may still ask for the storage permission.
          requestSetSound(this.pendingRingtoneType, this.pendingTrackIndex);
        }
      }
      else
      {
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  /**
   * Routes the music-control buttons. Play hands the screen's list to the service and starts its
   * current row, or row 0 without a list; pause and stop send actions to the service; previous and
   * next act on the service when it holds this list and otherwise move only the local current row.
   */
  @Override
  public void onClick(View paramView)
  {
    if (paramView == null) {
      return;
    }
    int i = paramView.getId();
    if (i == R.id.play)
    {
      // With the service not yet connected, a play tap does nothing.
      if (this.audioService != null)
      {
        this.audioService.setPlaylist(this.playlist);
        this.audioService.retryCount = 0;
        Intent localIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        localIntent.putExtra("com.mivorio.dev455392.app663027.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
        localIntent.putExtra("com.mivorio.dev455392.app663027.extra.PLAYER_TYPE", 0);
        startService(localIntent);
        getAnalyticsEventKey();
        getActivityTitleForAnalytics();
      }
    }
    else if (i == R.id.pause)
    {
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      }
    }
    else if (i == R.id.stop)
    {
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
    }
    else if (i == R.id.prev)
    {
      if (isCurrentPlaylistPlaying())
      {
        startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
        return;
      }
      // Without the service on this list, only the local current row moves and the rows redraw;
      // the next play starts from that row.
      if (this.playlist != null)
      {
        this.playlist.previous();
        RecyclerView.Adapter localAdapter2 = this.recyclerView.getAdapter();
        if (localAdapter2 != null) {
          localAdapter2.notifyDataSetChanged();
        }
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (i == R.id.next)
    {
      if (isCurrentPlaylistPlaying())
      {
        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
        return;
      }
      if (this.playlist != null)
      {
        this.playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter localAdapter1 = this.recyclerView.getAdapter();
        if (localAdapter1 != null) {
          localAdapter1.notifyDataSetChanged();
        }
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (i == R.id.indicator_shuffle)
    {
      // Toggles between the two shuffle modes, with a toast naming the new one.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
      {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        return;
      }
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    }
    else if (i == R.id.indicator_repeat)
    {
      Playlist.RepeatMode localRepeatMode = getRepeatMode();
      // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per tap.
      switch (localRepeatMode)
      {
      case OFF: 
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        break;
      case ONE_TRACK: 
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
        break;
      case ALL_TRACKS: 
        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
        break;
      default: 
        break;
      }
    }
  }
  
  @Override
  public boolean onContextItemSelected(MenuItem paramMenuItem)
  {
    int i = paramMenuItem.getItemId();
    // An item id of -1 is not a row index, so the menu item belongs to the base class.
    if (i == -1) {
      return super.onContextItemSelected(paramMenuItem);
    }
    int j = paramMenuItem.getGroupId();
    // Group 6 stores the item and shows the progress dialog; onPrepareDialog for dialog 3 then
    // starts the lookup.
    if (j == 6)
    {
      if (this.playlist != null)
      {
        AudioItem localAudioItem = this.playlist.getItem(i);
        if (localAudioItem != null)
        {
          this.pendingItem = localAudioItem;
          showDialog(3);
        }
      }
      return true;
    }
    switch (j)
    {
    case 1: 
      if (this.ringtoneMenuEnabled)
      {
        // Write-settings is checked first; requestSetSound then handles the storage permission.
        if (canWriteSettings()) {
          requestSetSound(1, i);
        } else {
          requestWriteSettings(1, i);
        }
      }
      break;
    case 2: 
      if (this.notificationMenuEnabled)
      {
        if (canWriteSettings()) {
          requestSetSound(2, i);
        } else {
          requestWriteSettings(2, i);
        }
      }
      break;
    case 3: 
      if (this.alarmMenuEnabled)
      {
        if (canWriteSettings()) {
          requestSetSound(3, i);
        } else {
          requestWriteSettings(3, i);
        }
      }
      break;
    case 4: 
      if (this.shareMenuEnabled)
      {
        // Sharing uses buildListeningText with the app-name text as fallback; a missing playlist
        // or item shows an error toast and sends nothing.
        Intent localIntent = null;
        if (this.playlist != null)
        {
          AudioItem localAudioItem = this.playlist.getItem(i);
          if (localAudioItem != null)
          {
            String str1 = buildListeningText(localAudioItem);
            String str2 = str1.length() == 0 ? getString(R.string.listening_to, new Object[] { AppDefaults.getAppName(this, this.appNameRes) }) : str1;
            localIntent = new Intent("android.intent.action.SEND");
            localIntent.setType("text/plain");
            localIntent.putExtra("android.intent.extra.TEXT", str2);
          }
          else
          {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        if (localIntent != null) {
          startActivity(localIntent);
        }
      }
      break;
    // Download, then play: a PLAY PendingIntent carries the row, playlist id, manager action
    // prefix, title and a second PendingIntent that reloads the saved playlist. It goes to the
    // bound cache service, or inside a DOWNLOAD intent with AUTOPLAY when unbound. Live streams
    // and items that are not downloadable are skipped.
    case 11: 
      if (this.playlist != null)
      {
        AudioItem localAudioItem = this.playlist.getItem(i);
        if ((localAudioItem != null) && (localAudioItem.isDownloadable()) && (!localAudioItem.type.isLiveStream()))
        {
          // RequestIds.next gives distinct request codes, so the system keeps these PendingIntents
          // apart from each other and from earlier ones.
          int k = RequestIds.next();
          Playlist localPlaylist = this.playlist;
          String str3 = localAudioItem.title;
          Intent localIntent1 = new Intent("com.mivorio.dev455392.app663027.audio.action.PLAY", null, this, AudioService.class);
          localIntent1.putExtra("com.mivorio.dev455392.app663027.extra.TRACK_INDEX", i);
          localIntent1.putExtra("com.mivorio.dev455392.app663027.extra.PLAYER_TYPE", 0);
          if (localPlaylist != null) {
            localIntent1.putExtra("com.mivorio.dev455392.app663027.extra.PLAYLIST_ID", localPlaylist.id);
          }
          localIntent1.putExtra("com.mivorio.dev455392.app663027.extra.PLAYLIST_MANAGER_PREFIX", Audio188212_PlaylistManager.getActionPrefix());
          if ((str3 != null) && (!str3.isEmpty())) {
            localIntent1.putExtra("com.mivorio.dev455392.app663027.extra.TITLE", str3);
          }
          Intent localIntent2 = Audio188212_PlaylistManager.createLoadIntent(this, "Audio188212_playlist.json");
          localIntent1.putExtra("com.mivorio.dev455392.app663027.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestIds.next(), localIntent2, 0));
          PendingIntent localPendingIntent = PendingIntent.getService(this, k, localIntent1, 0);
          if (localPendingIntent != null)
          {
            if (this.audioCacheService != null)
            {
              this.audioCacheService.requestDownload(localAudioItem.uri, false, true, localPendingIntent);
            }
            else
            {
              Intent localIntent3 = new Intent("com.mivorio.dev455392.app663027.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              localIntent3.putExtra("com.mivorio.dev455392.app663027.extra.FROM_URI", localAudioItem.uri);
              localIntent3.putExtra("com.mivorio.dev455392.app663027.extra.AUTOPLAY", true);
              localIntent3.putExtra("com.mivorio.dev455392.app663027.extra.AUTOPLAY_INTENT", localPendingIntent);
              startService(localIntent3);
            }
            getAnalyticsEventKey();
            getActivityTitleForAnalytics();
          }
          else
          {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
        }
      }
      break;
    // Download only, through the bound cache service or through a DOWNLOAD intent without
    // autoplay.
    case 12: 
      if (this.playlist != null)
      {
        AudioItem localAudioItem = this.playlist.getItem(i);
        if ((localAudioItem != null) && (localAudioItem.isDownloadable()) && (!localAudioItem.type.isLiveStream()))
        {
          if (this.audioCacheService == null)
          {
            Intent localIntent4 = new Intent("com.mivorio.dev455392.app663027.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            localIntent4.putExtra("com.mivorio.dev455392.app663027.extra.FROM_URI", localAudioItem.uri);
            localIntent4.putExtra("com.mivorio.dev455392.app663027.extra.AUTOPLAY", false);
            startService(localIntent4);
          }
          else
          {
            this.audioCacheService.download(localAudioItem.uri);
          }
        }
      }
      break;
    // Cancelling needs the bound cache service; without it nothing happens.
    case 13: 
      if ((this.playlist != null) && (this.audioCacheService != null))
      {
        AudioItem localAudioItem = this.playlist.getItem(i);
        if (localAudioItem != null) {
          this.audioCacheService.cancelDownload(localAudioItem.uri);
        }
      }
      break;
    case 14: 
    case 15: 
      playTrack(i);
      getAnalyticsEventKey();
      getActivityTitleForAnalytics();
      break;
    // Pause and stop act only when the service holds this list and this row is its current one.
    case 16: 
      if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(i)))
      {
        this.audioService.retryCount = 0;
        this.audioService.setResumePlayback(false);
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      }
      break;
    case 17: 
      if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(i)))
      {
        this.audioService.retryCount = 0;
        this.audioService.setResumePlayback(false);
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      break;
    // Restart from the beginning: for the service's current row the player seeks to 0 and the
    // stored progress is cleared; for any other row only the stored progress is cleared, which
    // needs the cache service. Rows redraw only if something changed.
    case 18: 
      if ((this.audioService != null) && (this.playlist != null))
      {
        boolean bool = false;
        if ((this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(i)))
        {
          this.audioService.retryCount = 0;
          this.audioService.setResumePlayback(false);
          this.audioService.seekTo(0);
          if (this.audioCacheService != null) {
            this.audioCacheService.setItemProgress(this.playlist.getUri(i), 0);
          }
          bool = true;
        }
        else if (this.audioCacheService != null)
        {
          this.audioCacheService.setItemProgress(this.playlist.getUri(i), 0);
          bool = true;
        }
        if (bool)
        {
          RecyclerView.Adapter localAdapter = this.recyclerView.getAdapter();
          if (localAdapter != null) {
            localAdapter.notifyDataSetChanged();
          }
        }
      }
      break;
    // Deletes the cached file, directly when bound or through a DELETE intent to the cache
    // service.
    case 19: 
      if (this.playlist != null)
      {
        AudioItem localAudioItem = this.playlist.getItem(i);
        if (localAudioItem != null)
        {
          if (this.audioCacheService == null)
          {
            Intent localIntent5 = new Intent("com.mivorio.dev455392.app663027.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            localIntent5.putExtra("com.mivorio.dev455392.app663027.extra.FROM_URI", localAudioItem.uri);
            startService(localIntent5);
          }
          else
          {
            this.audioCacheService.deleteItem(localAudioItem.uri);
          }
        }
      }
      break;
    default: 
      return super.onContextItemSelected(paramMenuItem);
    }
    return true;
  }
  
  /**
   * Sets up the screen in this order: controls, list view, restored state, launch extras, then the
   * playlist. The playlist setup needs the restored flags, and refreshPlaylistView needs the list
   * view to exist.
   */
  @Override
  public void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio188212_activity_title);
    ViewStub localViewStub = (ViewStub)findViewById(R.id.music_controls);
    if (localViewStub != null)
    {
      localViewStub.setLayoutResource(R.layout.music_controls);
      // With NO_ID the inflated layout keeps the id it has in its own XML.
      localViewStub.setInflatedId(View.NO_ID);
      if (localViewStub.inflate() == null) {
        localViewStub.setVisibility(View.GONE);
      }
    }
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }
    ImageButton localImageButton1 = (ImageButton)findViewById(R.id.prev);
    if (localImageButton1 != null) {
      localImageButton1.setOnClickListener(this);
    }
    ImageButton localImageButton2 = (ImageButton)findViewById(R.id.next);
    if (localImageButton2 != null) {
      localImageButton2.setOnClickListener(this);
    }
    ImageButton localImageButton3 = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (localImageButton3 != null) {
      localImageButton3.setOnClickListener(this);
    }
    ImageButton localImageButton4 = (ImageButton)findViewById(R.id.indicator_repeat);
    if (localImageButton4 != null) {
      localImageButton4.setOnClickListener(this);
    }
    this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if (this.appNameRes == -1) {
      this.appNameRes = AppDefaults.getAppNameResId(this);
    }
    boolean bool;
    // bool ends true when the info dialog was showing or a lookup was in progress, which selects a
    // maximum load age of 0 instead of one day below.
    if (paramBundle != null)
    {
      // The keys read here must match those written in onSaveInstanceState.
      bool = paramBundle.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = bool;
      this.lastBadUrl = paramBundle.getString("LastBad7Html");
      this.pendingItem = paramBundle.getParcelable("GettingTrackInfo");
      if (this.pendingItem != null) {
        bool = true;
      }
      this.trackTitle = paramBundle.getString("TrackInfoTitle");
      this.trackAlbum = paramBundle.getString("TrackInfoAlbum");
      this.trackArtist = paramBundle.getString("TrackInfoArtist");
      this.trackYear = paramBundle.getString("TrackInfoYear");
      this.trackShoutcast = paramBundle.getString("TrackInfoShoutcast");
      this.trackDescription = paramBundle.getString("TrackInfoDescription");
      this.trackInfoScrollY = paramBundle.getInt("TrackInfoScrollY", 0);
      // A restored title is shown at once, before any service connects.
      this.statusText = paramBundle.getString("StatusText");
      if (this.statusText != null) {
        setTrackTitle(this.statusText);
      }
      this.startProgressWhenReady = paramBundle.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = paramBundle.getBoolean("NeedRefreshAction");
      this.playlistExpandable = paramBundle.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      bool = false;
    }
    Intent localIntent = getIntent();
    // A recreated screen has already played its launch track; its intent would ask again.
    if ((localIntent != null) && (paramBundle == null))
    {
      this.autoPlayTrack = localIntent.getIntExtra("AutoPlayTrack", -1);
      localIntent.getBooleanExtra("fromNotification", false);
    }
    this.startPlaybackPending = false;
    // When the playlist manager is already active, the playlist is expected to arrive later
    // through PlaylistManagerReceiver. The activity then restores the expandability flags and the
    // refresh spinner, and lists the playlist that the manager holds.
    if (!Audio188212_PlaylistManager.isLoading(this))
    {
      // An expandable list is loaded from the saved JSON file through the manager, while a fixed
      // list is built from the resource arrays and shown at once.
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio188212_track_types, R.array.Audio188212_track_files);
      if (this.playlistExpandable)
      {
        this.needRefreshAction = true;
        loadPlaylist((!this.showingTrackInfo) && (!bool) ? 86400000L : 0L);
      }
      else
      {
        Playlist.PlaylistBuilder localPlaylistBuilder = new Playlist.PlaylistBuilder(this);
        localPlaylistBuilder.name = "Audio188212/playlist_2";
        Playlist.PlaylistBuilder localPlaylistBuilder2 = localPlaylistBuilder.fromResources(this, R.array.Audio188212_track_files, R.array.Audio188212_track_titles, R.array.Audio188212_track_descriptions, R.array.Audio188212_track_types);
        localPlaylistBuilder2.updateMode = Playlist.UpdateMode.AUTOMATIC;
        localPlaylistBuilder2.shuffleMode = getShuffleMode();
        localPlaylistBuilder2.repeatMode = getRepeatMode();
        localPlaylistBuilder2.ownerClassName = getClass().getName();
        this.playlist = localPlaylistBuilder2.build();
        refreshPlaylistView();
      }
    }
    else
    {
      if (paramBundle == null)
      {
        // The flags are computed only on a fresh start; on recreation the restored values are
        // kept.
        this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio188212_track_types, R.array.Audio188212_track_files);
        this.needRefreshAction = this.playlistExpandable;
      }
      // An expansion already in progress keeps the spinner going on the recreated screen.
      if (Audio188212_PlaylistManager.isExpanding(this)) {
        startRefreshProgress();
      }
      // Until the manager's result arrives, the screen lists the playlist that the manager holds.
      this.playlist = Audio188212_PlaylistManager.getCurrentPlaylist();
      if (this.playlist != null) {
        refreshPlaylistView();
      }
    }
    // The hardware volume keys then adjust media volume while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display localDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (localDisplay != null) {
      // Records the display rotation at creation.
      this.lastRotation = localDisplay.getRotation();
    }
    // -1 derives the tints from the toolbar theme until onToolbarSwatchReady supplies a swatch.
    applyToolbarColors(-1);
  }
  
  /**
   * Managed dialogs: 2 is the track info dialog and 3 the lookup progress dialog. Each is built
   * once by showDialog and refilled by onPrepareDialog on every show; removeDialog forces a
   * rebuild.
   */
  @Override
  protected Dialog onCreateDialog(int paramInt)
  {
    switch (paramInt)
    {
    case 2: 
      // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach its text
      // and scroll views.
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
        {
          Audio188212.this.showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface paramAnonymousDialogInterface)
        {
          Audio188212.this.showingTrackInfo = false;
        }
      }).create();
    case 3: 
      ProgressDialog localProgressDialog = new ProgressDialog(this);
      localProgressDialog.setMessage(getString(R.string.getting_track_info));
      localProgressDialog.setIndeterminate(true);
      localProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface paramAnonymousDialogInterface)
        {
          // Cancelling the progress dialog cancels the lookup, so no result dialog follows.
          if (Audio188212.this.infoTask != null)
          {
            Audio188212.this.infoTask.cancel(true);
            Audio188212.this.infoTask = null;
            Audio188212.this.pendingItem = null;
            Audio188212.this.removeDialog(3);
          }
        }
      });
      return localProgressDialog;
    default: 
      return super.onCreateDialog(paramInt);
    }
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu paramMenu)
  {
    MenuInflater localMenuInflater = getMenuInflater();
    localMenuInflater.inflate(R.menu.audio_list_options_menu, paramMenu);
    // The share item is forced into the toolbar with its icon, or removed when sharing is off.
    if (this.shareOptionEnabled)
    {
      MenuItem localMenuItem = paramMenu.findItem(R.id.share);
      if (localMenuItem != null)
      {
        localMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (localMenuItem != null)
        {
          localMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          localMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      paramMenu.removeItem(R.id.share);
    }
    // The refresh item is kept only when needRefreshAction is set; a spinner requested before the
    // menu existed starts now.
    if (this.needRefreshAction)
    {
      this.refreshItem = paramMenu.findItem(R.id.refresh);
      if (this.startProgressWhenReady) {
        startRefreshProgress();
      }
    }
    else
    {
      this.refreshItem = null;
      paramMenu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(localMenuInflater, paramMenu, false);
  }
  
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }
  
  @Override
  public void onDestroy()
  {
    // The running lookup is cancelled and its item dropped before the activity is destroyed.
    if (this.infoTask != null)
    {
      this.infoTask.cancel(true);
      this.infoTask = null;
    }
    this.pendingItem = null;
    this.audioService = null;
    super.onDestroy();
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem paramMenuItem)
  {
    int i;
    switch (paramMenuItem.getItemId())
    {
    case R.id.goto_current_track: 
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      i = 1;
      break;
    // The list position is saved first, so refreshPlaylistView scrolls the rebuilt list back to
    // it.
    case R.id.refresh: 
      saveListState();
      expandPlaylist();
      getAnalyticsEventKey();
      getActivityTitleForAnalytics();
      i = 1;
      break;
    case R.id.repeat_mode_all: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        i = 1;
        break;
      }
      i = 0;
      break;
    case R.id.repeat_mode_off: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        i = 1;
        break;
      }
      i = 0;
      break;
    case R.id.repeat_mode_single: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        i = 1;
        break;
      }
      i = 0;
      break;
    // Share text prefers the service: its now-playing text, unless it is no_track, plus the URI of
    // a remote current item. Without a prepared player it uses buildListeningText on the local
    // current row, and an empty result falls back to the app name.
    case R.id.share: 
      String str1 = "";
      if ((this.audioService != null) && (this.audioService.isPrepared()))
      {
        String str2 = this.audioService.getNowPlayingText();
        if ((str2 != null) && (str2.length() > 0) && (!str2.equals(getString(R.string.no_track)))) {
          str1 = getString(R.string.listening_to, new Object[] { str2 });
        }
        AudioItem localAudioItem = this.audioService.getCurrentItem();
        if ((localAudioItem != null) && (localAudioItem.isRemote()))
        {
          if (str1.length() > 0) {
            str1 = str1 + " ";
          }
          str1 = str1 + localAudioItem.uri;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
      {
        str1 = buildListeningText(this.playlist.getCurrentItem());
      }
      String str3 = str1.length() == 0 ? getString(R.string.listening_to, new Object[] { AppDefaults.getAppName(this, this.appNameRes) }) : str1;
      Intent localIntent = new Intent("android.intent.action.SEND");
      localIntent.setType("text/plain");
      localIntent.putExtra("android.intent.extra.TEXT", str3);
      startActivity(localIntent);
      i = 1;
      break;
    case R.id.shuffle_mode_off: 
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      i = 0;
      break;
    case R.id.shuffle_mode_on: 
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      i = 0;
      break;
    case R.id.stop: 
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      i = 1;
      break;
    default: 
      i = 0;
      break;
    }
    return (i != 0) || (super.onOptionsItemSelected(paramMenuItem));
  }
  
  @Override
  public void onPause()
  {
    super.onPause();
    // The list position and player state are saved on every pause, for restoreListIndex.
    saveListState();
    this.retainingInstance = false;
  }
  
  @Override
  protected void onPrepareDialog(int paramInt, Dialog paramDialog)
  {
    super.onPrepareDialog(paramInt, paramDialog);
    // Dialog 2: each optional section (artist, album, year, stream info, description) is shown
    // only when its text is non-empty, and an empty title shows track_has_no_title.
    if (paramInt == 2)
    {
      if ((this.showingTrackInfo) && (this.trackInfoView != null))
      {
        TextView localTextView1 = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if (localTextView1 != null) {
          localTextView1.setText((this.trackTitle != null) && (this.trackTitle.length() > 0) ? this.trackTitle : getString(R.string.track_has_no_title));
        }
        View localView1 = this.trackInfoView.findViewById(R.id.artist_heading);
        View localView2 = this.trackInfoView.findViewById(R.id.artist_line);
        TextView localTextView2 = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        if ((this.trackArtist != null) && (this.trackArtist.length() > 0))
        {
          if (localView1 != null) {
            localView1.setVisibility(View.VISIBLE);
          }
          if (localView2 != null) {
            localView2.setVisibility(View.VISIBLE);
          }
          if (localTextView2 != null)
          {
            localTextView2.setText(this.trackArtist);
            localTextView2.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (localView1 != null) {
            localView1.setVisibility(View.GONE);
          }
          if (localView2 != null) {
            localView2.setVisibility(View.GONE);
          }
          if (localTextView2 != null) {
            localTextView2.setVisibility(View.GONE);
          }
        }
        View localView3 = this.trackInfoView.findViewById(R.id.album_heading);
        View localView4 = this.trackInfoView.findViewById(R.id.album_line);
        TextView localTextView3 = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if ((this.trackAlbum != null) && (this.trackAlbum.length() > 0))
        {
          if (localView3 != null) {
            localView3.setVisibility(View.VISIBLE);
          }
          if (localView4 != null) {
            localView4.setVisibility(View.VISIBLE);
          }
          if (localTextView3 != null)
          {
            localTextView3.setText(this.trackAlbum);
            localTextView3.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (localView3 != null) {
            localView3.setVisibility(View.GONE);
          }
          if (localView4 != null) {
            localView4.setVisibility(View.GONE);
          }
          if (localTextView3 != null) {
            localTextView3.setVisibility(View.GONE);
          }
        }
        View localView5 = this.trackInfoView.findViewById(R.id.year_heading);
        View localView6 = this.trackInfoView.findViewById(R.id.year_line);
        TextView localTextView4 = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if ((this.trackYear != null) && (this.trackYear.length() > 0))
        {
          if (localView5 != null) {
            localView5.setVisibility(View.VISIBLE);
          }
          if (localView6 != null) {
            localView6.setVisibility(View.VISIBLE);
          }
          if (localTextView4 != null)
          {
            localTextView4.setText(this.trackYear);
            localTextView4.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (localView5 != null) {
            localView5.setVisibility(View.GONE);
          }
          if (localView6 != null) {
            localView6.setVisibility(View.GONE);
          }
          if (localTextView4 != null) {
            localTextView4.setVisibility(View.GONE);
          }
        }
        View localView7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View localView8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView localTextView5 = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if ((this.trackShoutcast != null) && (this.trackShoutcast.length() > 0))
        {
          if (localView7 != null) {
            localView7.setVisibility(View.VISIBLE);
          }
          if (localView8 != null) {
            localView8.setVisibility(View.VISIBLE);
          }
          if (localTextView5 != null)
          {
            localTextView5.setText(this.trackShoutcast);
            localTextView5.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (localView7 != null) {
            localView7.setVisibility(View.GONE);
          }
          if (localView8 != null) {
            localView8.setVisibility(View.GONE);
          }
          if (localTextView5 != null) {
            localTextView5.setVisibility(View.GONE);
          }
        }
        View localView9 = this.trackInfoView.findViewById(R.id.description_heading);
        View localView10 = this.trackInfoView.findViewById(R.id.description_line);
        TextView localTextView6 = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if ((this.trackDescription != null) && (this.trackDescription.length() > 0))
        {
          if (localView9 != null) {
            localView9.setVisibility(View.VISIBLE);
          }
          if (localView10 != null) {
            localView10.setVisibility(View.VISIBLE);
          }
          if (localTextView6 != null)
          {
            localTextView6.setText(this.trackDescription);
            localTextView6.setVisibility(View.VISIBLE);
            final ScrollView localScrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            if (localScrollView != null) {
              // The scroll is posted so it runs after the new text is laid out, since the
              // ScrollView limits offsets to its current content.
              localScrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  localScrollView.scrollTo(0, Audio188212.this.trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
          if (localView9 != null) {
            localView9.setVisibility(View.GONE);
          }
          if (localView10 != null) {
            localView10.setVisibility(View.GONE);
          }
          if (localTextView6 != null) {
            localTextView6.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (paramInt == 3)
    {
      // Dialog 3 starts the lookup for pendingItem each time it is shown, including when a
      // recreated activity shows it again with pendingItem restored from the saved state.
      final AudioItem localAudioItem = this.pendingItem;
      if (localAudioItem != null)
      {
        if (localAudioItem.type.isLiveStream())
        {
          // Live streams use StreamInfoTask unless this URI is the last one recorded as failing;
          // in that case empty info is shown at once instead of a new request.
          if (differsFromLastBadUrl(localAudioItem.uri))
          {
            this.pendingItem = localAudioItem;
            StreamInfoTask localStreamInfoTask = new StreamInfoTask(new Audio188212TrackInfoDownloadListener(this, localAudioItem));
            this.infoTask = localStreamInfoTask;
            localStreamInfoTask.execute(new String[] { localAudioItem.uri });
            return;
          }
          showTrackInfo(localAudioItem, ShoutcastInfo.empty());
          return;
        }
        this.pendingItem = localAudioItem;
        InfoCallback localListener = new Audio188212TrackInfoLoadedCallback(this, localAudioItem);
        if (localAudioItem.isAsset())
        {
          AssetInfoTask localAssetInfoTask = new AssetInfoTask(localListener);
          this.infoTask = localAssetInfoTask;
          try
          {
            String str1 = localAudioItem.uri;
            String str2 = this.playlist != null ? this.playlist.folder : null;
            // Asset path: the playlist folder and the URI joined by a slash, for example folder
            // music and URI a.mp3 give music/a.mp3; with no folder the URI alone.
            String str3 = (str2 != null) && (!"".equals(str2)) ? str2 + "/" + str1 : str1;
            localAssetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(str3) });
            return;
          }
          catch (IOException localIOException)
          {
            // An asset that cannot be opened still gets a result: a posted
            // Audio188212BasicTrackInfoRunnable takes over with just the item.
            localIOException.printStackTrace();
            this.infoTask = null;
            this.pendingItem = null;
            if (this.handler != null) {
              this.handler.post(new Audio188212BasicTrackInfoRunnable(this, localAudioItem));
            }
            return;
          }
        }
        // Any other item goes to RemoteInfoTask with its URI.
        RemoteInfoTask localRemoteInfoTask = new RemoteInfoTask(localListener);
        this.infoTask = localRemoteInfoTask;
        localRemoteInfoTask.execute(new String[] { localAudioItem.uri });
        return;
      }
      // Without a pending item there is nothing to look up, so the progress dialog is dismissed
      // and the failure reported.
      if (this.handler != null) {
        this.handler.post(new Audio188212TrackInfoFailedRunnable(this));
      }
    }
  }
  
  @Override
  public boolean onPrepareOptionsMenu(Menu paramMenu)
  {
    // Checks the radio items matching the current shuffle and repeat modes so the submenus reflect
    // the stored choices.
    MenuItem localMenuItem = paramMenu.findItem(R.id.shuffle_mode);
    if (localMenuItem != null)
    {
      SubMenu localSubMenu4 = localMenuItem.getSubMenu();
      if (localSubMenu4 != null)
      {
        MenuItem localMenuItem3 = localSubMenu4.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (localMenuItem3 != null) {
          localMenuItem3.setChecked(true);
        }
      }
    }
    MenuItem localMenuItem2 = paramMenu.findItem(R.id.repeat_mode);
    if (localMenuItem2 != null)
    {
      SubMenu localSubMenu3 = localMenuItem2.getSubMenu();
      if (localSubMenu3 != null)
      {
        Playlist.RepeatMode localRepeatMode = getRepeatMode();
        int j = R.id.repeat_mode_off;
        switch (localRepeatMode)
        {
        case ONE_TRACK: 
          j = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS: 
          j = R.id.repeat_mode_all;
          break;
        default: 
          break;
        }
        MenuItem localMenuItem4 = localSubMenu3.findItem(j);
        if (localMenuItem4 != null) {
          localMenuItem4.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(paramMenu);
  }
  
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Request codes 1 to 3 are the sound types passed from requestSetSound; a denial or an empty
    // result drops the request.
    switch (requestCode)
    {
    case 1: 
      // An empty result array means the request was cancelled.
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        startSetRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    case 2: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        startSetRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    case 3: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        startSetRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
      }
      break;
    default: 
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    // Cleared after every result, including codes handed to the base class.
    this.pendingRingtoneType = -1;
    this.pendingTrackIndex = -1;
  }
  
  @Override
  protected void onRestart()
  {
    super.onRestart();
    // Coming back to the screen re-runs the manager step that matches its stored status: EXPANDED
    // expands again and SAVED reloads with a one-day age; other statuses do nothing.
    if (this.playlistExpandable)
    {
      AdHelper.onActivityRestart();
      PlaylistStatus localPlaylistStatus = Audio188212_PlaylistManager.readStatus(this);
      if (localPlaylistStatus == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (localPlaylistStatus == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle paramBundle)
  {
    super.onRestoreInstanceState(paramBundle);
  }
  
  @Override
  public void onResume()
  {
    super.onResume();
  }
  
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks a configuration-change teardown; onPause resets it.
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  /**
   * Writes the dialog, title and menu state that onCreate reads back.
   */
  @Override
  public void onSaveInstanceState(Bundle paramBundle)
  {
    super.onSaveInstanceState(paramBundle);
    if (this.pendingItem != null) {
      paramBundle.putParcelable("GettingTrackInfo", this.pendingItem);
    }
    paramBundle.putString("LastBad7Html", this.lastBadUrl);
    paramBundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    // The scroll offset is read from the live view only while the dialog shows; otherwise no
    // offset is written to the bundle.
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View localView = this.trackInfoView.findViewById(R.id.scrollview);
      if (localView != null)
      {
        this.trackInfoScrollY = localView.getScrollY();
        paramBundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    paramBundle.putString("TrackInfoTitle", this.trackTitle);
    paramBundle.putString("TrackInfoAlbum", this.trackAlbum);
    paramBundle.putString("TrackInfoArtist", this.trackArtist);
    paramBundle.putString("TrackInfoYear", this.trackYear);
    paramBundle.putString("TrackInfoShoutcast", this.trackShoutcast);
    paramBundle.putString("TrackInfoDescription", this.trackDescription);
    paramBundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
    paramBundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
    paramBundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    paramBundle.putString("StatusText", this.statusText);
  }
  
  @Override
  public void onStart()
  {
    super.onStart();
    this.playerType = PodcastPreferences.getPlayerType(this);
    if ((!this.serviceBound) && (!this.serviceBinding))
    {
      this.serviceBinding = true;
      // BIND_AUTO_CREATE creates the service if it is not running.
      Intent localIntent = new Intent("com.mivorio.dev455392.app663027.audio.action.START", null, this, AudioService.class);
      localIntent.putExtra("com.mivorio.dev455392.app663027.extra.PLAYER_TYPE", 0);
      bindService(localIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
    }
    // The cache service binding is made when not already bound; cacheConnection starts the sync on
    // connect.
    if (!this.cacheBound) {
      bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
    }
    // Receivers are registered only when their field is null; onStop unregisters and nulls them,
    // so each start registers one of each.
    if (this.audioServiceReceiver == null)
    {
      // Service broadcasts go through LocalBroadcastManager, so only senders in this process reach
      // these receivers.
      IntentFilter localIntentFilter3 = new IntentFilter("com.mivorio.dev455392.app663027.broadcast.STATE_CHANGED");
      localIntentFilter3.addAction("com.mivorio.dev455392.app663027.broadcast.NOW_PLAYING_TEXT_CHANGED");
      localIntentFilter3.addAction("com.mivorio.dev455392.app663027.broadcast.POSITION_CHANGED");
      localIntentFilter3.addAction("com.mivorio.dev455392.app663027.broadcast.TRACK_CHANGED");
      localIntentFilter3.addAction("com.mivorio.dev455392.app663027.broadcast.ERROR");
      localIntentFilter3.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, localIntentFilter3);
      }
    }
    if (this.setRingtoneReceiver == null)
    {
      IntentFilter localIntentFilter2 = new IntentFilter("com.mivorio.dev455392.app663027.SetRingtoneService.RINGTONE_SET");
      localIntentFilter2.addAction("com.mivorio.dev455392.app663027.SetRingtoneService.ERROR");
      localIntentFilter2.addCategory("android.intent.category.DEFAULT");
      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if (this.setRingtoneReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, localIntentFilter2);
      }
    }
    if (this.playlistManagerReceiver == null)
    {
      IntentFilter localIntentFilter1 = new IntentFilter("com.mivorio.dev455392.app663027.Audio188212.PlaylistManager.broadcast.PLAYLIST_LOADED");
      localIntentFilter1.addAction("com.mivorio.dev455392.app663027.Audio188212.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      localIntentFilter1.addAction("com.mivorio.dev455392.app663027.Audio188212.PlaylistManager.broadcast.PLAYLIST_SAVED");
      localIntentFilter1.addAction("com.mivorio.dev455392.app663027.Audio188212.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      localIntentFilter1.addAction("com.mivorio.dev455392.app663027.Audio188212.PlaylistManager.broadcast.ERROR");
      localIntentFilter1.addCategory("android.intent.category.DEFAULT");
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, localIntentFilter1);
      }
    }
    // Draws the controls now from whatever state exists; onServiceConnected refreshes them again
    // after binding.
    updatePlaybackUi();
  }
  
  @Override
  public void onStop()
  {
    super.onStop();
    // An expandable list is saved unless the manager is already saving or expanding.
    if ((this.playlistExpandable) && (!Audio188212_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylist();
    }
    // Cancelling stops the row loop at its next isCancelled check and keeps onPostExecute from
    // redrawing.
    if (this.cacheSyncTask != null)
    {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }
    // unbindService is called only when bound or binding. Unbinding a connection that was never
    // bound throws IllegalArgumentException.
    if ((this.serviceBound) || (this.serviceBinding))
    {
      unbindService(this.audioConnection);
      this.serviceBound = false;
      this.serviceBinding = false;
    }
    if (this.cacheBound)
    {
      unbindService(this.cacheConnection);
      this.cacheBound = false;
    }
    if (this.audioServiceReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.setRingtoneReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }
    if (this.playlistManagerReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }
    // The blink starts again when the service connects to a paused player.
    stopBlinking();
    this.trackTitleView = null;
    this.seekBar = null;
    // The spinner is collapsed; a later onRestart may start a new expansion that shows it again.
    stopRefreshProgress();
  }
  
  @Override
  protected void onToolbarSwatchReady(int color, int textColor)
  {
    // -1 means no swatch color, and the control strip keeps its background.
    if (color != -1)
    {
      this.toolbarColor = color;
      LinearLayout localLinearLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (localLinearLayout != null) {
        localLinearLayout.setBackgroundColor(this.toolbarColor);
      }
    }
    applyToolbarColors(textColor);
  }
  
  @Override
  protected void onUserLeaveHint() {}
  
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }
  
  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    public SetRingtoneReceiver() {}
    
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String str = paramIntent.getAction();
      if (!"com.mivorio.dev455392.app663027.SetRingtoneService.RINGTONE_SET".equals(str)) {
        "com.mivorio.dev455392.app663027.SetRingtoneService.ERROR".equals(str);
      }
    }
  }
  
  /**
   * Handles playlist manager results: a loaded or expanded list replaces this.playlist with the
   * stored modes reapplied, a missing saved list triggers expansion, and an expansion error stops
   * the spinner.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    public PlaylistManagerReceiver() {}
    
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String str = paramIntent.getAction();
      boolean bool = "com.mivorio.dev455392.app663027.Audio188212.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(str);
      int i = 1;
      if (bool)
      {
        // Decides, before this.playlist is replaced, whether to hand the new list to the service:
        // not when the service is missing or holds a different list.
        if ((Audio188212.this.audioService == null) || ((Audio188212.this.audioService.getPlaylist() != null) && (!Audio188212.this.audioService.getPlaylist().isSameAs(Audio188212.this.playlist)))) {
          i = 0;
        }
        // The modes are read before the swap, so the stored preferences rather than the loaded
        // list decide them.
        Playlist.RepeatMode localRepeatMode = Audio188212.this.getRepeatMode();
        Playlist.ShuffleMode localShuffleMode = Audio188212.this.getShuffleMode();
        Playlist localPlaylist = Audio188212_PlaylistManager.getCurrentPlaylist();
        if (localPlaylist != null)
        {
          Audio188212.this.playlist = localPlaylist;
          Audio188212.this.playlist.repeatMode = localRepeatMode;
          Audio188212.this.playlist.shuffleMode = localShuffleMode;
          Audio188212.this.syncServicePlaylist(Audio188212.this.playlist);
          Audio188212.this.refreshPlaylistView();
          Audio188212.this.updateModeIndicators();
          Audio188212.this.savePlaylist();
          if (i != 0)
          {
            Audio188212.this.audioService.setPlaylist(Audio188212.this.playlist);
            Audio188212.this.audioService.retryCount = 0;
          }
          Audio188212.this.updatePlaybackUi();
          if ((Audio188212.this.audioService != null) && (Audio188212.this.isCurrentPlaylistPlaying()) && (Audio188212.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
            Audio188212.this.startBlinking();
          }
        }
        return;
      }
      if ("com.mivorio.dev455392.app663027.Audio188212.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(str))
      {
        // No saved list could be used, so the list is built from the resource arrays.
        Audio188212.this.expandPlaylist();
        return;
      }
      // Expanded lists follow the loaded path except that nothing is saved here; the spinner stops
      // whether or not a list came back.
      if ("com.mivorio.dev455392.app663027.Audio188212.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(str))
      {
        if ((Audio188212.this.audioService == null) || ((Audio188212.this.audioService.getPlaylist() != null) && (!Audio188212.this.audioService.getPlaylist().isSameAs(Audio188212.this.playlist)))) {
          i = 0;
        }
        Playlist.RepeatMode localRepeatMode = Audio188212.this.getRepeatMode();
        Playlist.ShuffleMode localShuffleMode = Audio188212.this.getShuffleMode();
        Playlist localPlaylist = Audio188212_PlaylistManager.getCurrentPlaylist();
        if (localPlaylist != null)
        {
          Audio188212.this.playlist = localPlaylist;
          Audio188212.this.playlist.repeatMode = localRepeatMode;
          Audio188212.this.playlist.shuffleMode = localShuffleMode;
          Audio188212.this.syncServicePlaylist(Audio188212.this.playlist);
          Audio188212.this.refreshPlaylistView();
          Audio188212.this.updateModeIndicators();
          if (i != 0)
          {
            Audio188212.this.audioService.setPlaylist(Audio188212.this.playlist);
            Audio188212.this.audioService.retryCount = 0;
          }
        }
        Audio188212.this.stopRefreshProgress();
        return;
      }
      if ((!"com.mivorio.dev455392.app663027.Audio188212.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(str)) && ("com.mivorio.dev455392.app663027.Audio188212.PlaylistManager.broadcast.ERROR".equals(str)))
      {
        // The STATUS extra must name a PlaylistStatus constant; only an expansion error needs
        // handling, to stop the spinner.
        String str1 = paramIntent.getStringExtra("com.mivorio.dev455392.app663027.PlaylistManager.extra.STATUS");
        if (str1 != null)
        {
          switch (PlaylistStatus.valueOf(str1))
          {
          case ERROR_EXPANDING: 
            Audio188212.this.stopRefreshProgress();
            break;
          default: 
            break;
          }
        }
      }
    }
  }
  
  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    public AudioCacheServiceReceiver() {}
    
    @Override
    public void onReceive(Context paramContext, Intent paramIntent) {}
  }
  
  /**
   * Applies AudioService broadcasts to the controls, but only while the service holds this
   * screen's list.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    public AudioServiceReceiver() {}
    
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String str = paramIntent.getAction();
      if (!Audio188212.this.isCurrentPlaylistPlaying()) {
        return;
      }
      if ("com.mivorio.dev455392.app663027.broadcast.STATE_CHANGED".equals(str))
      {
        String str1 = paramIntent.getStringExtra("com.mivorio.dev455392.app663027.extra.STATE");
        paramIntent.getIntExtra("com.mivorio.dev455392.app663027.extra.PLAYER_TYPE", 0);
        // valueOf requires the STATE extra to name a PlaybackState constant.
        switch (AudioService.PlaybackState.valueOf(str1))
        {
        // Preparing shows pause, a zeroed bar and the new track's text.
        case Preparing: 
          if (Audio188212.this.audioService != null) {
            Audio188212.this.setTrackTitle(Audio188212.this.audioService.getNowPlayingText());
          }
          Audio188212.this.updatePlayPauseButtons(true);
          Audio188212.this.stopBlinking();
          if (Audio188212.this.seekBar != null) {
            Audio188212.this.seekBar.setProgress(0);
          }
          Audio188212.this.setCurrentTimeText("0:00");
          break;
        // Stopped zeroes the bar, shows play and blanks the title unless it already reads
        // no_track.
        case Stopped: 
          Audio188212.this.resetSeekBar();
          Audio188212.this.updatePlayPauseButtons(false);
          Audio188212.this.stopBlinking();
          if ((Audio188212.this.statusText != null) && (!Audio188212.this.statusText.equals(Audio188212.this.getString(R.string.no_track)))) {
            Audio188212.this.setTrackTitle("");
          }
          break;
        // Playing redraws everything from the service, which also restarts the progress chain.
        case Playing: 
          Audio188212.this.updatePlaybackUi();
          Audio188212.this.updatePlayPauseButtons(true);
          Audio188212.this.stopBlinking();
          break;
        // Paused shows play and blinks the elapsed time.
        case Paused: 
          Audio188212.this.updatePlayPauseButtons(false);
          Audio188212.this.startBlinking();
          break;
        default: 
          break;
        }
        // Rows redraw after every state change so the current row reflects the new state.
        RecyclerView.Adapter localAdapter = Audio188212.this.recyclerView.getAdapter();
        if (localAdapter != null) {
          localAdapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.mivorio.dev455392.app663027.broadcast.POSITION_CHANGED".equals(str))
      {
        if (Audio188212.this.seekBar != null)
        {
          // The position comes from the SEEK_POSITION extra, 0 when absent.
          int k = paramIntent.getIntExtra("com.mivorio.dev455392.app663027.extra.SEEK_POSITION", 0);
          Audio188212.this.seekBar.setProgress(k);
          Audio188212.this.setCurrentTimeText(TimeFormat.format(k));
        }
        return;
      }
      if ("com.mivorio.dev455392.app663027.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(str))
      {
        String str2 = paramIntent.getStringExtra("com.mivorio.dev455392.app663027.extra.NOW_PLAYING_TEXT");
        // Empty or missing text becomes no_track; while stopped, new text is blanked unless the
        // title already reads no_track.
        if ((str2 != null) && (str2.length() != 0))
        {
          if ((Audio188212.this.audioService != null) && (Audio188212.this.audioService.getState() == AudioService.PlaybackState.Stopped) && (Audio188212.this.statusText != null) && (!Audio188212.this.statusText.equals(Audio188212.this.getString(R.string.no_track)))) {
            str2 = "";
          }
        }
        else
        {
          str2 = Audio188212.this.getString(R.string.no_track);
        }
        Audio188212.this.setTrackTitle(str2);
        return;
      }
      if ((!"com.mivorio.dev455392.app663027.broadcast.TRACK_CHANGED".equals(str)) && ("com.mivorio.dev455392.app663027.broadcast.ERROR".equals(str)))
      {
        // Errors replace the title with the message when one is given.
        String str3 = paramIntent.getStringExtra("com.mivorio.dev455392.app663027.extra.ERROR_MESSAGE");
        if (str3 != null) {
          Audio188212.this.setTrackTitle(str3);
        }
      }
    }
  }
  
  // Brings the cache states of the playlist items in line with the files on disk and the player state.
  final class CacheSyncTask
    extends AsyncTask
  {
    /**
     * Set by startCacheSync before execute; all playlist and service access goes through it.
     */
    Audio188212 activity;
    
    @Override
    protected final Object doInBackground(Object[] paramArrayOfObject)
    {
      // Nothing is done without a playlist and a bound cache service; the result is true when any
      // cache entry changed.
      Playlist localPlaylist = this.activity.playlist;
      boolean bool = false;
      if ((localPlaylist != null) && (this.activity.audioCacheService != null))
      {
        // Network and cache availability are read once for the whole pass.
        boolean cacheAvailable = NetworkState.isCacheAvailable();
        boolean connected = NetworkState.isConnected();
        if (this.activity.audioService != null)
        {
          boolean samePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
          // When the service holds another list, rows are matched against an empty item, so no row
          // counts as current.
          AudioItem localAudioItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
          int k = this.activity.playlist.size();
          bool = false;
          for (int m = 0; (m < k) && (!isCancelled()); m++)
          {
            AudioItem localAudioItem4 = this.activity.playlist.getItem(m);
            if (localAudioItem4 != null)
            {
              String str1 = localAudioItem4.uri;
              boolean isCurrent = localAudioItem4.isSameAs(localAudioItem);
              if (this.activity.audioCacheService.containsItem(str1))
              {
                CacheItem localCacheItem1 = this.activity.audioCacheService.getItem(str1);
                if (localCacheItem1.downloaded)
                {
                  // Flag set but the file is gone, or the cache is unavailable: the downloaded
                  // flag is cleared.
                  if (!((cacheAvailable) && (this.activity.cachedFileExists(str1))))
                  {
                    this.activity.audioCacheService.setItemFlag(str1, false);
                    bool = true;
                  }
                }
                else if (localCacheItem1.state == CacheItem.CacheState.DOWNLOADED)
                {
                  // State DOWNLOADED without the flag: the flag is set if the file exists,
                  // otherwise the state falls back to NONE.
                  if ((cacheAvailable) && (this.activity.cachedFileExists(str1))) {
                    this.activity.audioCacheService.setItemFlag(str1, true);
                  } else {
                    this.activity.audioCacheService.setItemState(str1, CacheItem.CacheState.NONE);
                  }
                  bool = true;
                }
                CacheItem.CacheState localCacheState = localCacheItem1.state;
                // A queued item resumes downloading while connected, if it is downloadable and not
                // live.
                if ((connected) && (localCacheState == CacheItem.CacheState.QUEUED))
                {
                  if ((localAudioItem4.isDownloadable()) && (!localAudioItem4.type.isLiveStream())) {
                    this.activity.audioCacheService.download(localAudioItem4.uri);
                  }
                }
                else if (((localCacheState == CacheItem.CacheState.PLAYING) || (localCacheState == CacheItem.CacheState.STREAMING)) && ((!samePlaylist) || (!isCurrent)))
                {
                  // A row marked playing or streaming that is no longer the service's current item
                  // is set to STOPPED.
                  this.activity.audioCacheService.setItemState(str1, CacheItem.CacheState.STOPPED);
                  bool = true;
                }
              }
              // The current row takes its state from the player: STREAMING or PLAYING while
              // playing, PAUSED when paused; a stopped player leaves the state as it is.
              if ((samePlaylist) && (isCurrent))
              {
                CacheItem.CacheState localNewState;
                if (this.activity.audioService.isPlaying())
                {
                  if (this.activity.audioService.isStreaming()) {
                    localNewState = CacheItem.CacheState.STREAMING;
                  } else {
                    localNewState = CacheItem.CacheState.PLAYING;
                  }
                }
                else
                {
                  if (!this.activity.audioService.isPaused()) {
                    continue;
                  }
                  localNewState = CacheItem.CacheState.PAUSED;
                }
                this.activity.audioCacheService.setItemState(str1, localNewState);
                bool = true;
              }
            }
          }
        }
        else
        {
          // Without the service only the downloaded flags and states are checked against the
          // files.
          int j = this.activity.playlist.size();
          bool = false;
          for (int i = 0; (i < j) && (!isCancelled()); i++)
          {
            AudioItem localAudioItem1 = this.activity.playlist.getItem(i);
            if (localAudioItem1 != null)
            {
              String str2 = localAudioItem1.uri;
              if (this.activity.audioCacheService.containsItem(str2))
              {
                CacheItem localCacheItem2 = this.activity.audioCacheService.getItem(str2);
                if (localCacheItem2.downloaded)
                {
                  if ((cacheAvailable) && (this.activity.cachedFileExists(str2))) {
                    continue;
                  }
                  this.activity.audioCacheService.setItemFlag(str2, false);
                }
                else
                {
                  if (localCacheItem2.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if ((cacheAvailable) && (this.activity.cachedFileExists(str2))) {
                    this.activity.audioCacheService.setItemFlag(str2, true);
                  } else {
                    this.activity.audioCacheService.setItemState(str2, CacheItem.CacheState.NONE);
                  }
                }
                bool = true;
              }
            }
          }
        }
      }
      return bool;
    }
    
    @Override
    protected final void onCancelled() {}
    
    @Override
    protected final void onPostExecute(Object paramObject)
    {
      // Rows redraw only when something changed and the task was not cancelled.
      Boolean localBoolean = (Boolean)paramObject;
      if ((!isCancelled()) && (localBoolean) && (this.activity.recyclerView != null))
      {
        RecyclerView.Adapter localAdapter = this.activity.recyclerView.getAdapter();
        if (localAdapter != null) {
          localAdapter.notifyDataSetChanged();
        }
      }
    }
  }
}
