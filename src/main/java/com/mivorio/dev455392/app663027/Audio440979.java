package com.mivorio.dev455392.app663027;

import android.Manifest;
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
import android.support.v4.view.MenuItemCompat;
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
 * Listens to its own control buttons and to the PlaylistAdapter rows it creates in refreshList, so
 * row taps come back through onTrackSelected and long-press menus through onCreateRowContextMenu
 * and onContextItemSelected.
 */
public class Audio440979 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Starts at -1 as a "not resolved" marker. onCreate fills it from AppDefaults.getAppNameResId,
     * and the share actions use it for their fallback text when a track gives nothing to describe.
     */
    int appNameRes = -1;

    /**
     * Codes 1 to 3 pick the sound type. They are passed to requestPermissions, kept in
     * pendingRequestCode and routed back through onRequestPermissionsResult or
     * applySoundWithPermission. Code 50 marks the system write-settings screen, so
     * onActivityResult can tell that screen apart.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    private static final int REQUEST_SET_SETTINGS = 50;
    /**
     * Context menu group ids. onContextItemSelected switches on the group to pick the action, and
     * the item id carries the row position, so each group value must stay distinct.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY_NOW = 14;
    private static final int CONTEXT_MENU_PLAY = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_REWIND = 18;
    private static final int CONTEXT_MENU_DELETE_DOWNLOAD = 19;

    /**
     * Ids for the managed dialogs that showDialog opens and that onCreateDialog and
     * onPrepareDialog dispatch on.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Carry the chosen sound type and row position across the asynchronous confirm dialogs,
     * settings screen and permission prompt. A value of -1 means no request is in progress, and
     * every exit path of the flow resets both values to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;

    /**
     * The metadata task now running. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and showTrackInfo clears it when a result arrives.
     */
    MetadataLoadTask trackInfoTask;
    private Playlist playlist;

    /**
     * serviceBound becomes true only in onServiceConnected. serviceBinding is set as soon as
     * bindService is called, so onStart does not bind a second time while the first connection is
     * still pending, and onStop still unbinds in that window.
     */
    private AudioService audioService;
    private boolean serviceBound = false;

    private boolean serviceBinding = false;

    /**
     * Set from the binder in cacheConnection. While it is null, the download and delete actions
     * fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioCacheApi cacheApi;

    /**
     * Each receiver is registered in onStart only while its field is null and is set back to null
     * after onStop unregisters it, so a null field means "not registered".
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    private Audio440979.CacheSyncTask cacheSyncTask;

    /**
     * Gate which row context menu entries are added and which actions onContextItemSelected runs.
     * shareActionEnabled decides whether the toolbar share item is kept.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Replaced in onStart by the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * autoPlayTrack holds the index from the launch intent's "AutoPlayTrack" extra, or -1 for
     * none. It is consumed by whichever comes first with both a playlist and a service:
     * onServiceConnected or refreshList. autoPlayPending asks for track 0 in the same places.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;

    /**
     * startProgressWhenReady remembers a request to show refresh progress made before the menu
     * item existed, so onCreateOptionsMenu can show it later. needRefreshAction decides whether
     * the refresh item stays in the menu. Both are saved across recreation.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * Views are looked up lazily and kept. onStop clears trackTitleView and seekBar so they are
     * found again when the screen returns.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private MenuItem refreshMenuItem;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance, which runs during a configuration
     * change, and reset to false in onPause.
     */
    private boolean configChanging;
    /**
     * True when the tracks come from the playlist manager rather than a list built in place. It
     * selects the load, expand and save paths in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;

    /**
     * The track info dialog shows these fields, and onSaveInstanceState saves them, so after
     * recreation onPrepareDialog can fill the dialog again without fetching anything.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The item whose metadata is being fetched. It is saved as a Parcelable, and a non-null value
     * on restore marks a fetch that was in progress.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * The last text passed to setTrackTitle. Several branches compare it with the no_track string,
     * so that an error or track name is not overwritten by the placeholder or the other way round.
     */
    private String statusText;
    private int toolbarColor;

    /**
     * A live-stream uri equal to this value skips the stream info fetch (see
     * differsFromLastBadUrl). It is saved under the "LastBad7Html" key.
     */
    volatile String lastBadUrl;
    /**
     * One Toast is reused, so a new prompt replaces the text on screen rather than queueing
     * another toast.
     */
    private Toast toast = null;

    /**
     * Used only until applyThemeColors replaces them from the toolbar theme or the toolbar swatch.
     * Controls are tinted with primaryColor, and the shuffle and repeat indicators use
     * secondaryColor when their mode is off.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    private static MivorioActivity.MaterialThemeChecker parentChecker = new MivorioActivity.MaterialThemeChecker();

    /**
     * Flips on every blink tick, so the current time view alternates between shown and hidden
     * while the ticker runs.
     */
    private boolean textBlinkVisible = false;

    // Toggles the current time view while playback is paused
    private BlinkTimer blinkTicker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // A tick before currentTimeView has been looked up changes nothing, not even the flag.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(textBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                textBlinkVisible = !textBlinkVisible;
            }
        }
    });

    /**
     * Created on the thread that builds the activity. Track-info callbacks post to it so that
     * dialog and view work runs on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Polls the service once a second while it is playing. Each run schedules the next one only if
     * isPlaying still holds, so the chain ends by itself on pause or stop, and updatePlayerUi
     * starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentSeekPosition = audioService.getCurrentPosition();
                    // A position of -1 means the service has none to report. That value still goes
                    // to the bar, and the time label shows 0:00.
                    if (currentSeekPosition != -1) {
                        seekBar.setProgress(currentSeekPosition);

                        setCurrentTimeText(TimeFormat.format(currentSeekPosition));
                    } else {
                        seekBar.setProgress(currentSeekPosition);

                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Keep the handler going on a 1-second interval
                        seekBar.postDelayed(Audio440979.this.progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Read once in onCreate from the default display.
     */
    private int displayRotation = -1;

    /**
     * Binds both services and registers the three local receivers. onStop undoes each of these
     * steps, so a stop followed by a start always rebinds.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // See if we are bound to the Service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // BIND_AUTO_CREATE creates AudioService if it is not running. The connection arrives
            // later in playerConnection.
            Intent intent = new Intent("com.mivorio.dev455392.app663027.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev455392.app663027.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            // All five player broadcasts go to one receiver, which works out the action from the
            // intent itself.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev455392.app663027.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev455392.app663027.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev455392.app663027.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev455392.app663027.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev455392.app663027.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new Audio440979.AudioServiceReceiver();
            if (audioReceiver != null) {
                // localBroadcastManager is set in onCreate, which always runs before onStart.
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev455392.app663027.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev455392.app663027.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new Audio440979.SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev455392.app663027.Audio440979.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev455392.app663027.Audio440979.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev455392.app663027.Audio440979.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev455392.app663027.Audio440979.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev455392.app663027.Audio440979.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new Audio440979.PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // The service is usually not connected yet at this point, so this call shows the idle
        // state. onServiceConnected calls it again with real data.
        updatePlayerUi();
    }

    @Override
    protected void onUserLeaveHint() {
        // Intentionally does nothing
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Saves an expandable playlist unless a save is already under way, cancels the cache sync,
     * unbinds both services, unregisters the receivers and drops the cached views, reversing
     * onStart.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio440979_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbind from the Service, also when its connection has not arrived yet
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The blink starts again when the service connects to a paused player.
        stopCurrentTimeBlink();
        trackTitleView = null;
        seekBar = null;
        // Also clears startProgressWhenReady, so a refresh progress indicator is not restored
        // after the screen returns.
        hideRefreshButton();
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio440979_activity_title);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Audio440979_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onClick(View src) {
        if (src != null) {
            int id = src.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The playlist goes to the service before the start intent, so TRACK_INDEX
                    // refers to this list. The index is the list's current one, or 0 without a
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    // Start the AudioService, sending it the index of the track to play
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev455392.app663027.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev455392.app663027.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is playing this list, the service moves to the previous track.
                // Otherwise only the local current index moves and the rows are redrawn, so the
                // highlighted row changes without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // MANUAL is passed as the advance reason, just as a user tap on next would
                        // be.
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two modes. Any mode other than SEQUENTIAL counts as on, so a
                // tap turns it off.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF,
                // each step with its own toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is written only while the dialog is showing. Otherwise onCreate reads
        // the key's default of 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code chooses the sound type, and pendingPosition carries the playlist index
        // of the chosen track. Both pending values are cleared whatever the outcome.
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                // An empty result array counts as denied. In that case nothing is set, but the
                // pending values are still cleared below.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is kept only while the item stays in the menu. Otherwise it is nulled so
        // that showRefreshButton falls back to setting startProgressWhenReady.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshButton();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleMenu = shuffleModeItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();

                // SEQUENTIAL checks the off entry; any other mode checks the on entry.
                MenuItem menuItem = shuffleMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatMenu = repeatModeItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();

                // Starts at off, so OFF and any mode not listed below check the off entry.
                int repeatAction = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        repeatAction = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatAction = R.id.repeat_mode_all;
                        break;
                }
                MenuItem menuItem = repeatMenu.findItem(repeatAction);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int itemId = item.getItemId();
        // The repeat entries act only when a playlist exists. Without one they are passed to
        // super.
        if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                handled = false;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
        } else if (itemId == R.id.shuffle_mode_on) {
            // The mode is applied, but handled is set to false, so the base class also receives
            // the item.
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        } else if (itemId == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
        } else if (itemId == R.id.stop) {
            // Start the AudioService
            if (audioService != null) {
                Intent intentService = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intentService);
            }
        } else if (itemId == R.id.share) {
            // Builds the share text. With a prepared service it is the listening_to text around
            // the now-playing line, skipping the no_track placeholder, plus the uri for a remote
            // item. Otherwise describeTrack of the local current item is used. An empty result
            // falls back to the app name.
            String msg = "";
            if (audioService != null && audioService.isPrepared()) {
                String currentMetadata = audioService.getNowPlayingText();
                if (currentMetadata != null && currentMetadata.length() > 0 && !currentMetadata.equals(getString(R.string.no_track))) {
                    msg = getString(R.string.listening_to, currentMetadata);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isRemote()) {
                    if (msg.length() > 0) {
                        msg += " ";
                    }
                    msg = msg + audioItem.uri;
                }
            } else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    msg = describeTrack(audioItem);
                }
            }
            if (msg.length() == 0) {
                msg = getString(R.string.listening_to, AppDefaults.getAppName(this, appNameRes));
            }

            final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
            startActivity(shareIntent);
        } else if (itemId == R.id.refresh) {
            // Saves the scroll position first, since the expansion replaces the list and
            // refreshList restores the saved position.
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
        } else if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else {
            handled = false;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track's playlist position, set in onCreateRowContextMenu, and the
        // group id selects the action. An id of -1 carries no track and goes to the base class.
        if (item.getItemId() != -1) {
            switch (item.getGroupId()) {
                case CONTEXT_MENU_RINGTONE: {
                    // Setting a system sound takes two grants. If the system write-settings grant
                    // is present, the storage permission step runs at once. If not, the user is
                    // sent to the settings screen and onActivityResult resumes the flow from the
                    // pending fields.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            applySoundWithPermission(REQUEST_SET_RINGTONE, item.getItemId());
                        } else {
                            requestSettingsPermission(REQUEST_SET_RINGTONE, item.getItemId());
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_NOTIFICATION: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            applySoundWithPermission(REQUEST_SET_NOTIFICATION_SOUND, item.getItemId());
                        } else {
                            requestSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, item.getItemId());
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_ALARM: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            applySoundWithPermission(REQUEST_SET_ALARM_SOUND, item.getItemId());
                        } else {
                            requestSettingsPermission(REQUEST_SET_ALARM_SOUND, item.getItemId());
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_SHARE:
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        // Shares the row's describeTrack text. A missing item or missing playlist
                        // shows an error toast, and no intent is started.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(item.getItemId());
                            if (audioItem != null) {
                                String primaryText = describeTrack(audioItem);
                                if (primaryText.length() == 0) {
                                    primaryText = getString(R.string.listening_to, AppDefaults.getAppName(this, appNameRes));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, primaryText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case CONTEXT_MENU_PLAY_NOW:
                case CONTEXT_MENU_PLAY:
                    // Both groups play the row. The row position is the item id.
                    playTrack(item.getItemId());
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case CONTEXT_MENU_PAUSE: {
                    // Pause acts only when the row is the service's current track in the same
                    // playlist. Resume playback is turned off first so that the pause sticks.
                    boolean isCurrentTrack = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(item.getItemId())) {
                            isCurrentTrack = true;
                        }
                    }
                    if (isCurrentTrack) {
                        audioService.retryCount = 0;
                        audioService.setResumePlayback(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case CONTEXT_MENU_STOP: {
                    boolean isCurrentTrack = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(item.getItemId())) {
                            isCurrentTrack = true;
                        }
                    }
                    if (isCurrentTrack) {
                        audioService.retryCount = 0;
                        audioService.setResumePlayback(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case CONTEXT_MENU_REWIND: {
                    // On the current track, rewind seeks the player to 0 and resets the cached
                    // progress. On any other row it resets only the cached progress, and only if
                    // the cache service is bound. The rows are redrawn only when something
                    // changed.
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(item.getItemId())) {
                            audioService.retryCount = 0;
                            audioService.setResumePlayback(false);
                            audioService.seekTo(0); // Rewind current track

                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(item.getItemId()), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(item.getItemId()), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(item.getItemId());

                        // Only downloadable, non-live items are queued. Without a bound cache
                        // service, the request goes to AudioCacheService as a DOWNLOAD intent with
                        // AUTOPLAY false.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService == null) {
                                Intent intentService = new Intent("com.mivorio.dev455392.app663027.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intentService.putExtra("com.mivorio.dev455392.app663027.extra.FROM_URI", audioItem.uri);
                                intentService.putExtra("com.mivorio.dev455392.app663027.extra.AUTOPLAY", false);
                                startService(intentService);
                            } else {
                                cacheService.download(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_CANCEL_DOWNLOAD: {
                    // Cancelling needs the bound cache service. Without it the choice does
                    // nothing.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(item.getItemId());
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_DELETE_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(item.getItemId());
                        if (audioItem != null) {
                            // Without a bound cache service, the delete goes to AudioCacheService
                            // as a DELETE intent carrying the item's uri.
                            if (cacheService == null) {
                                Intent intentService = new Intent("com.mivorio.dev455392.app663027.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intentService.putExtra("com.mivorio.dev455392.app663027.extra.FROM_URI", audioItem.uri);
                                startService(intentService);
                            } else {
                                cacheService.deleteItem(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_DOWNLOAD_AND_PLAY: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(item.getItemId());
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Builds an AudioService play intent, wraps it in a PendingIntent and
                            // hands it to the cache service, which fires it when the download
                            // ends. The wrapped intent also carries a PendingIntent that reloads
                            // the saved playlist file, plus the playlist id and manager prefix, so
                            // the service can rebuild the list.
                            int requestId = RequestIds.next();

                            Playlist currentPlaylist = playlist;
                            String currentTitle = audioItem.title;

                            Intent playIntent = new Intent("com.mivorio.dev455392.app663027.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev455392.app663027.extra.TRACK_INDEX", item.getItemId());
                            playIntent.putExtra("com.mivorio.dev455392.app663027.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev455392.app663027.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev455392.app663027.extra.PLAYLIST_MANAGER_PREFIX", Audio440979_PlaylistManager.getActionPrefix());

                            if (currentTitle != null && !currentTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev455392.app663027.extra.TITLE", currentTitle);
                            }
                            Intent loadPlaylistIntent = Audio440979_PlaylistManager.createLoadIntent(this, "Audio440979_playlist.json");
                            playIntent.putExtra("com.mivorio.dev455392.app663027.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestIds.next(), loadPlaylistIntent, 0));

                            PendingIntent downloadResultIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                            if (downloadResultIntent != null) {
                                // Download the track and play it when done
                                if (cacheService != null) {
                                    cacheService.requestDownload(audioItem.uri, false, true, downloadResultIntent);
                                } else {
                                    Intent intentService = new Intent("com.mivorio.dev455392.app663027.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intentService.putExtra("com.mivorio.dev455392.app663027.extra.FROM_URI", audioItem.uri);
                                    intentService.putExtra("com.mivorio.dev455392.app663027.extra.AUTOPLAY", true);
                                    intentService.putExtra("com.mivorio.dev455392.app663027.extra.AUTOPLAY_INTENT", downloadResultIntent);
                                    startService(intentService);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Records the item and opens the progress dialog. The fetch itself starts in
                // onPrepareDialog.
                case CONTEXT_MENU_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(item.getItemId());
                        if (audioItem != null) {
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreateRowContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled) {
                if (isPhoneCapable()) {
                    menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationMenuEnabled) {
                menu.add(CONTEXT_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Returns the parent activity class names from resources.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isTheme(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int titleColor, int swatchColor) {
        if (titleColor != -1) {
            toolbarColor = titleColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatchColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onStart, which registers all three receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio440979_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout. If inflation returns
            // null, the stub is hidden.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The layout must contain the recycler. It is dereferenced here without a check, and other
        // methods rely on it being set.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            appNameRes = AppDefaults.getAppNameResId(this);
        }

        // Record whether a track info dialog was open or its data was being fetched before
        // recreation. Either one changes the load interval below.
        boolean wasShowingTrackInfo = false;
        boolean wasGettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            wasShowingTrackInfo = showingTrackInfo;

            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                wasGettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Shows the saved title at once, before the service connects and updatePlayerUi runs.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();
        // A recreated screen has already played its launch track.
        if (startIntent != null && savedInstanceState == null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);

            startIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the manager is not loading yet, the screen decides how to get its list. If it is
        // loading, the screen shows the manager's current playlist until the manager broadcasts a
        // result.
        if (!Audio440979_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio440979_track_types, R.array.Audio440979_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                long loadInterval = 0;
                if (!wasShowingTrackInfo && !wasGettingTrackInfo) {
                    // 60 × 60 × 24 × 1000 = 86,400,000 ms, one day, the same maximum age onRestart
                    // uses. While a track info dialog is being restored, 0 is passed instead.
                    loadInterval = 60 * 60 * 24 * 1000;
                }
                loadPlaylist(loadInterval);
            } else {
                // A non-expandable list is built synchronously from the resource arrays. Its id is
                // the activity class name, which isSameAs comparisons against the service's list
                // depend on.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio440979/playlist_5";

                builder = builder.fromResources(this, R.array.Audio440979_track_files, R.array.Audio440979_track_titles,
                        R.array.Audio440979_track_descriptions, R.array.Audio440979_track_types);
                builder.updateMode = Playlist.UpdateMode.AUTOMATIC;

                // The modes go through getShuffleMode and getRepeatMode, so the stored preferences
                // win over the defaults.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio440979_track_types, R.array.Audio440979_track_files);
                // The expandable check runs again only on a fresh start. After recreation the
                // saved flags are already restored.
                needRefreshAction = playlistExpandable;
            }
            if (Audio440979_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
            // Until the manager's result arrives, the screen lists the playlist that the manager
            // holds.
            playlist = Audio440979_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                refreshList();
            }
        }
        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Content Ad
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        // Remember the display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 makes applyThemeColors read the text color from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * A normalColor of -1 takes the primary color from the toolbar theme's text color, and any
     * other value is used as given. The secondary color is derived from the theme and the primary.
     * Playback controls, title and times get the primary color, and the shuffle and repeat
     * indicators get the secondary.
     */
    private void applyThemeColors(int normalColor) {
        if (normalColor == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeResId));
            }
        } else {
            primaryColor = normalColor;
        }
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), primaryColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView startTime = (TextView) findViewById(R.id.time_current);
        if (startTime != null) {
            startTime.setTextColor(primaryColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView endTime = (TextView) findViewById(R.id.time_total);
        if (endTime != null) {
            endTime.setTextColor(primaryColor);
        }
    }

    /**
     * False for a null link or one equal to lastBadUrl. While lastBadUrl is null, every non-null
     * link counts as different.
     */
    private boolean differsFromLastBadUrl(final String link) {
        return link != null && !link.equals(lastBadUrl);
    }

    /**
     * Sets the local current index, then looks the item up through the adapter, so the position
     * must be an adapter position. With a service and an item, it hands over the playlist and
     * starts the service with TRACK_INDEX. Without a service, only the local index changes.
     */
    private void playTrack(int which) {
        if (playlist != null) {
            playlist.setCurrentIndex(which);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(which) : null;
        if (audioItem != null) {
            // Start the AudioService, sending it the index of the track to play
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setResumePlayback(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev455392.app663027.extra.TRACK_INDEX", which);
                startService(intent);

                trackTitleView = null;
                // The service object can outlive a disconnect, since onServiceDisconnected clears
                // only serviceBound. In that case the connection is re-established with the same
                // intent, and the UI update waits for onServiceConnected.
                if (!serviceBound) {
                    serviceBinding = true; // Bind so we can get feedback next time
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            // Removing the dialog, rather than only dismissing it, makes the next
                            // showDialog run onCreateDialog again.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Nothing is filled when the dialog is not meant to be showing or its view was never
            // inflated.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (title != null) {
                // A null or empty title shows the track_has_no_title string instead.
                title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistLabel != null) {
                    artistLabel.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artist != null) {
                    artist.setText(trackInfoArtist);
                    artist.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistLabel != null) {
                    artistLabel.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artist != null) {
                    artist.setVisibility(View.GONE);
                }
            }

            View albumLabel = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumLabel != null) {
                    albumLabel.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (album != null) {
                    album.setText(trackInfoAlbum);
                    album.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumLabel != null) {
                    albumLabel.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (album != null) {
                    album.setVisibility(View.GONE);
                }
            }

            View yearLabel = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearLabel != null) {
                    yearLabel.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (year != null) {
                    year.setText(trackInfoYear);
                    year.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearLabel != null) {
                    yearLabel.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (year != null) {
                    year.setVisibility(View.GONE);
                }
            }

            View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastLabel != null) {
                    shoutcastLabel.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcast != null) {
                    shoutcast.setText(trackInfoShoutcast);
                    shoutcast.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastLabel != null) {
                    shoutcastLabel.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcast != null) {
                    shoutcast.setVisibility(View.GONE);
                }
            }

            View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionLabel != null) {
                    descriptionLabel.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (description != null) {
                    description.setText(trackInfoDescription);
                    description.setVisibility(View.VISIBLE);

                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so that it runs after the new description text is
                        // laid out. Scrolling at once would be clamped to the old content height.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionLabel != null) {
                    descriptionLabel.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (description != null) {
                    description.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem pendingItem = pendingTrackInfoItem;
            if (pendingItem != null) {
                // Live streams go to StreamInfoTask with a download listener. Other items go
                // through an InfoCallback, as a file descriptor for assets or by uri for remote
                // tracks.
                if (pendingItem.type.isLiveStream()) {
                    // A uri equal to lastBadUrl skips the fetch, and the dialog opens with empty
                    // stream info instead.
                    if (differsFromLastBadUrl(pendingItem.uri)) {
                        pendingTrackInfoItem = pendingItem;
                        StreamInfoTask task = new StreamInfoTask(new Audio440979TrackInfoDownloadListener(this, pendingItem));
                        trackInfoTask = task;
                        task.execute(pendingItem.uri);
                    } else {
                        handler.post(new Audio440979BasicTrackInfoRunnable(this, pendingItem));
                    }
                } else {
                    pendingTrackInfoItem = pendingItem;
                    InfoCallback callback = new Audio440979TrackInfoLoadedCallback(this, pendingItem);

                    if (pendingItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;

                        // Assets are looked up inside the playlist's audio folder
                        try {
                            String assetPath = pendingItem.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            // With folder "audio" and uri "a.mp3", the asset path is
                            // "audio/a.mp3". A null or empty folder keeps the bare uri.
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                assetPath = audioFolder + "/" + assetPath;
                            }
                            task.execute(getAssets().openFd(assetPath));
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio440979TrackInfoFailedRunnable(this));
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(pendingItem.uri);
                    }
                }
            } else {
                // Without a pending item there is nothing to fetch, and the failure runnable is
                // posted instead.
                if (handler != null) {
                    handler.post(new Audio440979TrackInfoFailedRunnable(this));
                }
            }
        }
    }

    /**
     * Builds "title (album, artist, year)" from whichever of those parts are present, adds the uri
     * for remote items, and uses the uri alone when there is no title. For example, title "T",
     * album "A", no artist and year "Y" gives "T (A, Y)". The result always goes through the
     * listening_to format.
     */
    private String describeTrack(AudioItem item) {
        String description = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                description = title;
                if (hasAlbum || hasArtist || hasYear) {
                    description += " (";
                    if (hasAlbum) {
                        description += album;

                        if (hasArtist) {
                            description += (", " + artist);
                        }
                        if (hasYear) {
                            description += (", " + year);
                        }
                    } else if (hasArtist) {
                        description += artist;

                        if (hasYear) {
                            description += (", " + year);
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                }
                if (item.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            } else {
                String fileUri = item.uri;
                if (fileUri != null && fileUri.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Called from the fetch callbacks. It clears the fetch state at once, then does the dialog
     * work in a posted runnable on the handler's thread.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcast = "";
                    // Compares by identity with the shared empty instance, so only a real result
                    // adds the song line and the listener statistics.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String newLine = System.getProperty("line.separator");

                        String songTitle = info.getSongTitle();
                        if (songTitle.length() > 0) {
                            // The stream's song title goes under the item title after a blank
                            // line. Title "Radio" and song "Song" become "Radio", a blank line,
                            // then "Song".
                            trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status is shown as online and zero as offline.
                        shoutcast = getString(info.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        shoutcast += newLine;
                        // Each statistic gets its own line, separated by the platform line
                        // separator.
                        shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        shoutcast += newLine;
                        shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners);
                        shoutcast += newLine;
                        shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners);
                        shoutcast += newLine;
                        shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    // Stream results clear artist, album and year, so those sections are hidden,
                    // and the scroll starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * Registered in onStart for the ringtone service's success and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev455392.app663027.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev455392.app663027.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this screen's playlist, so another
     * list playing in the background does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev455392.app663027.broadcast.STATE_CHANGED".equals(action)) {
                String playerState = intent.getStringExtra("com.mivorio.dev455392.app663027.extra.STATE");
                intent.getIntExtra("com.mivorio.dev455392.app663027.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws when the STATE extra is null or not a known name, so the
                // service must always send one.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playerState);
                switch (state) {
                    // While preparing, the pause button shows, the title shows the service text,
                    // and the position resets to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopCurrentTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopCurrentTimeBlink();
                        // Clears any title except the no_track placeholder, so an error message or
                        // a finished track's name disappears on stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // updatePlayerUi reads the new duration and restarts the once-a-second
                        // poll.
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopCurrentTimeBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTicker != null) {
                            // The current time blinks while paused. The Preparing, Stopped and
                            // Playing branches stop the blink.
                            blinkTicker.start();
                        }
                        break;
                }
                // Redraws the rows after any state change, so their per-track state stays current.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev455392.app663027.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int currentSeekPosition = intent.getIntExtra("com.mivorio.dev455392.app663027.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentSeekPosition);

                    setCurrentTimeText(TimeFormat.format(currentSeekPosition));
                }
            } else if ("com.mivorio.dev455392.app663027.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev455392.app663027.extra.NOW_PLAYING_TEXT");
                // Empty text shows the placeholder. Non-empty text is blanked when the service is
                // stopped and the title does not already show the placeholder.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev455392.app663027.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev455392.app663027.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev455392.app663027.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // The error message replaces the title until the next state or text broadcast.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Runs on a background thread with activity set by startCacheSync before execute. It reads the
     * playlist and services through that reference, returns whether any cache entry changed, and
     * onPostExecute redraws the rows if so.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio440979 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] o) {
            boolean anyChanged = false;
            // Does nothing, returning false, unless both a playlist and a bound cache service
            // exist.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheAvailable = NetworkState.isCacheAvailable();
                boolean online = NetworkState.isConnected();

                if (activity.audioService != null) {
                    final boolean haveServicePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    // When the service plays another list, the empty item stands in, so no row
                    // counts as the current item.
                    AudioItem currentItem = haveServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int playlistCount = activity.playlist.size();
                    // The cancellation check in the loop condition stops the scan between items
                    // after onStop cancels the task.
                    for (int i = 0; i < playlistCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String dataUri = item.uri;

                            final boolean isCurrentItem = item.isSameAs(currentItem);

                            if (activity.cacheService.containsItem(dataUri)) {
                                CacheItem currentCacheItem = activity.cacheService.getItem(dataUri);
                                if (currentCacheItem.downloaded) {
                                    // A cached entry stays cached only if the cache storage is mounted and its
                                    // file still exists under the cache path. Otherwise it is un-cached.
                                    boolean okToPlay = cacheAvailable;
                                    if (okToPlay) {
                                        okToPlay = activity.cacheService != null && dataUri != null
                                                && dataUri.length() > 0 && new File(activity.cacheService.getFilePath(dataUri)).exists();
                                    }
                                    if (!okToPlay) {
                                        activity.cacheService.setItemFlag(dataUri, false);
                                        anyChanged = true;
                                    }
                                } else {
                                    // An entry that is not flagged but whose state is DOWNLOADED
                                    // gets the flag if its file exists on mounted storage.
                                    // Otherwise its state resets to NONE.
                                    if (currentCacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean okToPlay = cacheAvailable;
                                        if (okToPlay) {
                                            okToPlay = activity.cacheService != null && dataUri != null
                                                    && dataUri.length() > 0 && new File(activity.cacheService.getFilePath(dataUri)).exists();
                                        }
                                        if (okToPlay) {
                                            activity.cacheService.setItemFlag(dataUri, true);
                                        } else {
                                            activity.cacheService.setItemState(dataUri, CacheItem.CacheState.NONE);
                                        }
                                        anyChanged = true;
                                    }
                                }
                                CacheItem.CacheState expectedState = currentCacheItem.state;
                                // Queued entries are started only when connected, and never for live
                                // streams or non-downloadable items.
                                if (online && expectedState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.cacheService.download(item.uri);
                                        }
                                    }
                                } else if (expectedState == CacheItem.CacheState.PLAYING || expectedState == CacheItem.CacheState.STREAMING) {
                                    boolean isCurrentCache = haveServicePlaylist && isCurrentItem;
                                    if (!isCurrentCache) {
                                        activity.cacheService.setItemState(dataUri, CacheItem.CacheState.STOPPED);
                                        anyChanged = true;
                                    }
                                }
                            }
                            // The current track's state mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other state it is left
                            // unchanged.
                            if (haveServicePlaylist && isCurrentItem) {
                                CacheItem.CacheState state = null;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                if (state != null) {
                                    activity.cacheService.setItemState(dataUri, state);
                                    anyChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded flags are checked against the disk.
                    // Queued downloads and playback states are left alone.
                    int playlistCount = activity.playlist.size();
                    for (int i = 0; i < playlistCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String dataUri = item.uri;

                            if (activity.cacheService.containsItem(dataUri)) {
                                CacheItem currentCacheItem = activity.cacheService.getItem(dataUri);
                                if (currentCacheItem.downloaded) {
                                    boolean okToPlay = cacheAvailable;
                                    if (okToPlay) {
                                        okToPlay = activity.cacheService != null && dataUri != null
                                                && dataUri.length() > 0 && new File(activity.cacheService.getFilePath(dataUri)).exists();
                                    }
                                    if (!okToPlay) {
                                        activity.cacheService.setItemFlag(dataUri, false);
                                        anyChanged = true;
                                    }
                                } else {
                                    if (currentCacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean okToPlay = cacheAvailable;
                                        if (okToPlay) {
                                            okToPlay = activity.cacheService != null && dataUri != null
                                                    && dataUri.length() > 0 && new File(activity.cacheService.getFilePath(dataUri)).exists();
                                        }
                                        if (okToPlay) {
                                            activity.cacheService.setItemFlag(dataUri, true);
                                        } else {
                                            activity.cacheService.setItemState(dataUri, CacheItem.CacheState.NONE);
                                        }
                                        anyChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return anyChanged;
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean anyChanged = (Boolean) result;
            if (!isCancelled()) {
                if (anyChanged) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's playlist, apply the user's modes again, sync
     * the service and redraw. LOADED also saves the list and refreshes the controls. NOT_LOADED
     * starts an expansion. An ERROR with ERROR_EXPANDING hides the progress indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev455392.app663027.Audio440979.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the field is replaced. It is true when the service has no
                // playlist or holds the old one, meaning the service should switch to the new
                // list.
                boolean isCurrent = false;
                if (audioService != null) {
                    if ((audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
                        isCurrent = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio440979_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The loaded list carries its own modes, which are replaced with the user's
                    // current choice.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlayerUi();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTicker != null) {
                                blinkTicker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev455392.app663027.Audio440979.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list exists, so a fresh expansion is started. Its result comes
                // back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev455392.app663027.Audio440979.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean isCurrent = false;
                if (audioService != null) {
                    if ((audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
                        isCurrent = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio440979_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Runs whether or not the manager returned a list, so the progress indicator
                // always ends.
                hideRefreshButton();
            } else if ("com.mivorio.dev455392.app663027.Audio440979.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev455392.app663027.Audio440979.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatus = intent.getStringExtra("com.mivorio.dev455392.app663027.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    // Enum valueOf throws on an unknown status name. Statuses other than
                    // ERROR_EXPANDING change nothing.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshButton();
                            break;
                    }
                }
            }
        }
    }

    // Hands the new playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Needs both a service and a list. If the service holds a list that does not match the
        // current one and is not the same list as the new one, nothing is changed. Otherwise the
        // new list gets the service's current track and state, and then becomes the service's
        // list.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.checkConsistency();
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    int serviceCurrent = serviceList.getCurrentIndex();
                    // If the service's index is unset or no longer points at its current item, the
                    // item is looked up in the new list, first by item and then by uri. For
                    // example, if the item moves from index 3 to index 5, the current index
                    // becomes 5.
                    if (serviceCurrent == -1 || !AudioItem.areSame(serviceList.getItem(serviceCurrent), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        serviceCurrent = currentItem != null ? newPlaylist.indexOf(currentItem) : -1;
                        if (serviceCurrent == -1 && currentItem != null) {
                            serviceCurrent = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    }
                    if (newPlaylist.isValidIndex(serviceCurrent)) {
                        newPlaylist.setCurrentIndex(serviceCurrent);
                    }
                }
                // The state copied here is what saveListPosition later writes as "playerState".
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * statusText is stored even when the view cannot be found, so the text can still be saved and
     * restored.
     */
    private void setTrackTitle(final String newTitle) {
        statusText = newTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(newTitle);
        }
    }

    private void setCurrentTimeText(final String newTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(newTime);
        }
    }

    private void setTotalTimeText(final String newTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(newTime);
        }
    }

    /**
     * Works only once the time view has been looked up, and always leaves it visible so a stopped
     * blink never hides the time.
     */
    private void stopCurrentTimeBlink() {
        if (blinkTicker != null && currentTimeView != null) {
            blinkTicker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of the two buttons is visible. Pause shows only when playing is true and the
        // service is playing this screen's playlist.
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service instance comes from the binder's serviceReference.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updatePlayerUi();
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTicker != null) {
                        blinkTicker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist != null && newPlaylist.size() != 0) {
                    // Switching to the service's own instance of the same list shares its index
                    // and state, so later changes from either side are seen by both.
                    if (playlist.isSameAs(newPlaylist)) {
                        playlist = newPlaylist;

                        audioService.retryCount = 0;
                        audioService.setResumePlayback(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                } else {
                    // A service with no list or an empty one takes this screen's list, without
                    // starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setResumePlayback(false);
                }
                // A launch track waiting for the service plays now and is consumed, so refreshList
                // does not play it again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder service) {
            // Selects the shared cache file, merges in this screen's own cache file, then starts
            // the sync so the rows show cache state.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrent("audio_cache.dat");
            cacheService.mergeCache("Audio440979_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheApi = null;
        }
    };

    /**
     * doInBackground reads activity, so it must be assigned before execute.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * A private preferences file that holds the PLAYLIST_MODE and REPEAT_MODE keys.
     * restoreListPosition uses the activity's own preferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev455392.app663027.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The playlist is published to the manager's static holder before the SAVE intent is sent, so
     * the manager saves this list.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev455392.app663027.Audio440979.PlaylistManager.action.SAVE", null, this, Audio440979_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev455392.app663027.PlaylistManager.extra.FILENAME", "Audio440979_playlist.json");
        Audio440979_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The interval is sent as the maximum age in milliseconds that the manager accepts for the
     * saved file.
     */
    private void loadPlaylist(long interval) {
        Intent intent = new Intent("com.mivorio.dev455392.app663027.Audio440979.PlaylistManager.action.LOAD", null, this, Audio440979_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev455392.app663027.PlaylistManager.extra.FILENAME", "Audio440979_playlist.json");
        intent.putExtra("com.mivorio.dev455392.app663027.PlaylistManager.extra.MAX_AGE_MILLISECS", interval);
        startService(intent);
    }

    /**
     * Creates the adapter the first time and swaps the list in later. It then restores the scroll
     * position, restarts the cache sync and plays any launch track waiting for the service.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio440979));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        startCacheSync();

        // Handle any pending auto-play requests once the service is bound
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so the launch track plays when the service is stopped,
                // or when it is paused on a different list. A service playing this or another list
                // is not interrupted.
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With nothing to auto-play, the method returns early. autoPlayPending is already
                // false here.
                if (!autoPlayPending) {
                    return;
                }
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * The saved preference wins. getSavedShuffleMode returns null only when getPrefs yields null,
     * and only then do the playlist, the service and finally SEQUENTIAL apply.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Same order as getShuffleMode: saved preference first, then playlist, then service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private void restoreListPosition() {
        // Reads the position that saveListPosition stored, defaulting to the top.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Stores the first fully visible row, or 0 when none is fully visible, together with
            // the player state and current track. commit writes synchronously.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // state must be non-null here, because name() is called on it.
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Looks up the seek bar again on every call. When the service plays this list, the controls
     * show duration, position and title and the poll starts. Otherwise the controls are disabled
     * and reset to the no_track state.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when none is shown or it shows the placeholder,
                    // so an error message set by a broadcast stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentSeekPosition = audioService.getCurrentPosition();
                    if (currentSeekPosition != -1) {
                        seekBar.setProgress(currentSeekPosition);

                        setCurrentTimeText(TimeFormat.format(currentSeekPosition));
                    } else {
                        seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                    }

                    int currentTotalLength = audioService.getDuration();
                    // A duration of -1 shows 0:00.
                    setTotalTimeText(currentTotalLength != -1 ? TimeFormat.format(currentTotalLength) : "0:00");

                    if (audioService.isPlaying()) {
                        // Kick off the handler at a one-second interval
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                        // Only drags by the user seek. Progress set by the poll or by broadcasts
                        // also calls this listener, and it is ignored here.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(i);
                                }
                                setCurrentTimeText(TimeFormat.format(i));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopCurrentTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Before API 23 apps need no runtime grant to write system settings, so this is always true
     * there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Records the pending request and asks for confirmation. OK opens the system write-settings
     * screen for this package with code 50, and onActivityResult continues from there. Any other
     * button or a cancel clears the pending values.
     */
    private void requestSettingsPermission(final int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev455392.app663027"));
                        startActivityForResult(intent, REQUEST_SET_SETTINGS);
                        break;
                    }
                    default:
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        });
    }

    /**
     * A device without a TelephonyManager counts as phone-capable. Otherwise any phone type other
     * than NONE qualifies.
     */
    private boolean isPhoneCapable() {
        TelephonyManager tel = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tel == null || tel.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SET_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    applySoundWithPermission(pendingRequestCode, pendingPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second step of the sound flow. With storage permission already granted, the sound is set at
     * once. Without it, a rationale dialog or a direct permission request follows, and its result
     * returns through onRequestPermissionsResult under the same request code.
     */
    private void applySoundWithPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        // Check for write permission
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Explain why the permission is needed before asking again
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio440979.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case REQUEST_SET_RINGTONE:
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_SOUND:
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM_SOUND:
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. Dismissing the
     * dialog any other way goes to the cancel listener.
     */
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid index, not a live stream, and
     * for ringtones a phone-capable device. Each failure shows its own toast. On success it hands
     * the item, folder and sound type to SetRingtoneService.
     */
    private void setAsSound(int index, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds are allowed on devices without a phone.
                        // Only the ringtone type needs one.
                        if (isPhoneCapable() || soundType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev455392.app663027.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev455392.app663027.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev455392.app663027.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Throws for any type other than the three RingtoneManager constants, which are the only
     * values the callers shown here pass.
     */
    private String getSoundTypeName(int soundType) {
        int nameId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(nameId);
    }

    /**
     * The check used throughout the screen: a service exists, this screen has a playlist, and the
     * service's list is the same list.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * SHUFFLE changes only the tint to the primary color and keeps the current drawable. Every
     * other mode resets the shuffle drawable and uses the secondary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local list and to the service's list. The service's list is shuffled
     * only when its order differs from the local one, so a single instance shared by both is not
     * shuffled twice. The mode is then stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String prompt) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            boolean sameOrder = playlist != null ? servicePlaylist.hasSameOrder(playlist) : false;
            if (mode == Playlist.ShuffleMode.SHUFFLE && !sameOrder) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (prompt != null && prompt.length() > 0) {
            showToast(prompt);
        }
    }

    /**
     * A missing key defaults to SEQUENTIAL. An unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * OFF and unknown modes show the plain repeat icon in the secondary color. ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the plain icon, both ending in the primary color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service and the local list, updates the indicator and stores the mode
     * under REPEAT_MODE. A null or empty prompt shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String prompt) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (prompt != null && prompt.length() > 0) {
            showToast(prompt);
        }
    }

    /**
     * A missing key defaults to OFF. An unknown stored name makes valueOf throw.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    /**
     * Creates the Toast on first use and then only changes its text. Empty prompts are ignored.
     */
    private void showToast(String prompt) {
        if (prompt != null && prompt.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(prompt);
                toast.show();
            }
        }
    }

    /**
     * Expands the refresh item's action view as a progress indicator. If the menu item does not
     * exist yet, the request is kept in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshButton() {
        boolean reAttempt = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            reAttempt = false;
        }

        startProgressWhenReady = reAttempt;
    }

    private void hideRefreshButton() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar if needed, then sets progress and current time to zero.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // The list position is saved on every pause, so restoreListPosition can return to it after
        // a refresh or recreation.
        super.onPause();
        saveListPosition();
        configChanging = false;
    }

    /**
     * Seeds the manager with an empty playlist carrying the name, user modes and owner class, then
     * sends the resource array ids, file name and save flag for the manager to fill and save it.
     * Progress stays visible until PLAYLIST_EXPANDED or an ERROR broadcast arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev455392.app663027.Audio440979.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio440979_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio440979/playlist_5";

        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio440979_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev455392.app663027.PlaylistManager.extra.FILES_RES_ID", R.array.Audio440979_track_files);
        intent.putExtra("com.mivorio.dev455392.app663027.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio440979_track_titles);
        intent.putExtra("com.mivorio.dev455392.app663027.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio440979_track_descriptions);
        intent.putExtra("com.mivorio.dev455392.app663027.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio440979_track_types);
        intent.putExtra("com.mivorio.dev455392.app663027.PlaylistManager.extra.FILENAME", "Audio440979_playlist.json");
        intent.putExtra("com.mivorio.dev455392.app663027.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshButton();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
}
