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
 * Receives clicks from the control buttons, and row selections and row context-menu requests from
 * the PlaylistAdapter that refreshPlaylistView creates with this activity as its listeners.
 */
public class Audio188218 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Group ids for row context-menu items. onCreateRowContextMenu adds TRACK_INFO, RINGTONE,
     * NOTIFICATION, ALARM and SHARE items with the row position as item id, and
     * onContextItemSelected switches on the group id to pick the action and reads the item id as
     * the track index. RINGTONE, NOTIFICATION and ALARM have the values 1, 2 and 3, the same
     * request codes that setItemAsSound and onRequestPermissionsResult map to ringtone types.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_DOWNLOAD = 11;
    private static final int CONTEXT_MENU_DOWNLOAD_NO_PLAY = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY_FROM_LIST = 14;
    private static final int CONTEXT_MENU_MARK_AS_PLAYED = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESTART = 18;
    private static final int CONTEXT_MENU_DELETE_DOWNLOAD = 19;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;

    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether this activity is using the
     * "material" theme.
     */
    private static MivorioActivity.MaterialThemeChecker parentThemeChecker = new MivorioActivity.MaterialThemeChecker();

    /**
     * Switches for the ringtone, notification, alarm and share row items. Each is checked when the
     * row menu is built and again when its item is chosen, so clearing one both hides the item and
     * ignores a selection of it.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the toolbar share action is pinned to the toolbar or
     * removed from the menu.
     */
    private boolean shareActionEnabled = true;

    /**
     * Taken from the binder in playerServiceConnection and cleared in onDestroy. It stays null
     * until the service connects, so its uses are guarded by a null check or by
     * isThisPlaylistPlaying, which is false while it is null.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * serviceBound turns true when the player connection arrives; serviceBinding turns true when a
     * bind is requested in onStart or playTrack. onStart binds only while both are false, and
     * onStop unbinds when either is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * True from the cache connection callback until onStop or a disconnect; onStart binds the
     * cache service only while it is false.
     */
    private boolean cacheServiceBound;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers one only when its field is null, and onStop unregisters it and nulls the
     * field.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * In-process broadcast manager, obtained in onCreate so it exists before onStart registers
     * receivers with it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * The most recent CacheSyncTask started by startCacheSync; onStop cancels it and drops the
     * reference.
     */
    private CacheSyncTask syncTask;
    /**
     * App name string resource, -1 while not yet looked up. onCreate resolves it once, and both
     * share actions pass it to AppDefaults.getAppName for their fallback text.
     */
    int appNameRes = -1;

    /**
     * Blink phase of the current-time label: each timer tick shows the label when this is true,
     * hides it when false, then flips it.
     */
    private boolean blinkVisible = false;

    /**
     * Root view of the track-info dialog layout, inflated in onCreateDialog(2) and filled from the
     * trackInfo fields in onPrepareDialog(2); it stays null until that dialog is first created.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog; onSaveInstanceState captures it while the dialog shows,
     * and onPrepareDialog reapplies it with a posted scroll when a description is present.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track-info dialog. showTrackInfo writes them, onSaveInstanceState and
     * onCreate carry them across recreation, and onPrepareDialog hides each row whose text is null
     * or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Background metadata task feeding the info dialog; cancelled when the progress dialog is
     * cancelled or the activity is destroyed, and cleared by showTrackInfo when results arrive.
     */
    MetadataLoadTask infoTask;
    /**
     * Item whose info is being fetched. A non-null value is written to the instance state, and
     * onCreate then counts the info dialog as showing, which makes a stale-playlist load pass a
     * maximum age of 0.
     */
    AudioItem pendingInfoItem;
    /**
     * Stream URI that onPrepareDialog(3) does not fetch again; it is saved and restored under the
     * key "LastBad7Html". Being volatile, a write made on one thread is seen by reads on any
     * other.
     */
    volatile String lastBadUrl;
    /**
     * Text last passed to setTrackTitle, kept even when the title view is missing so
     * onSaveInstanceState can carry it and onCreate can put it back.
     */
    private String statusText;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;
    /**
     * When true and no explicit autoPlayTrack is set, track 0 is played once the service and
     * playlist are both available; the connection callback and refreshPlaylistView clear it after
     * acting.
     */
    private boolean autoPlayPending;
    /**
     * Whether the track resource arrays describe a list that the playlist manager must load or
     * expand; it decides whether onStop saves, onRestart reloads and the refresh action appears.
     */
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh toolbar item, set in onCreateOptionsMenu when needRefreshAction holds and null
     * otherwise; showRefreshAction and hideRefreshAction expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshAction runs before the menu exists, so onCreateOptionsMenu expands the
     * refresh item once it is created; it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is showing; showTrackInfo sets it and the dialog's OK and
     * cancel listeners clear it.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list. It is replaced by the manager's loaded or expanded list, and by
     * the service's own instance when the connection callback finds both are the same list, so the
     * screen and the service then share one object.
     */
    private Playlist playlist;
    private AudioCacheApi cacheApi;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Created on the thread that constructs the activity, so runnables posted to it run on that
     * thread; dialog work from the info fetch is posted through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index requested by the launching intent, -1 for none; it is played once the service
     * and playlist are both ready and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Asks the playlist manager service to load the saved playlist file, giving a maximum age in
     * milliseconds. PlaylistManagerReceiver handles the answer: a PLAYLIST_LOADED broadcast adopts
     * the list, and PLAYLIST_NOT_LOADED falls back to expandPlaylist.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent playlistLoadIntent = new Intent("com.mivorio.dev455392.app663027.Audio188218.PlaylistManager.action.LOAD", null, this, Audio188218_PlaylistManager.class);
        playlistLoadIntent.putExtra("com.mivorio.dev455392.app663027.PlaylistManager.extra.FILENAME", "Audio188218_playlist.json");
        playlistLoadIntent.putExtra("com.mivorio.dev455392.app663027.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(playlistLoadIntent);
    }

    /**
     * Ringtone request code (1, 2 or 3) and row index waiting for a permission outcome, -1 for
     * none. They must survive the trip through the permission dialog or the system settings
     * screen, and each outcome path resets them to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the same toast instead
     * of creating another one per call.
     */
    private Toast toast = null;

    /**
     * Receives the bound AudioService. On connection it redraws the player controls, reconciles
     * this playlist with the service's and runs any pending auto-play.
     */
    private ServiceConnection playerServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder holds a reference whose get() can yield null, which is why the steps
            // below check audioService again.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // Controls are redrawn from the service before the playlists are compared, so the seek
            // bar and times reflect the player at once.
            refreshPlayerState();
            if (audioService != null) {
                // If the service is paused on this list, the time label starts blinking again,
                // since onStop stopped the blink.
                if (isThisPlaylistPlaying()) {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Paused) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist svcPl = audioService.getPlaylist();
                    // A service with no list or an empty one takes this screen's playlist, with
                    // its retry count reset and resume playback turned off.
                    if (svcPl == null || svcPl.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        audioService.setResumePlayback(false);
                    } else if (playlist.isSameAs(svcPl)) {
                        playlist = svcPl;
                        audioService.retryCount = 0;
                        audioService.setResumePlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPl);
                        }
                    }
                    // An explicit track from the launching intent wins over autoPlayPending, and
                    // both are cleared after playing so the request runs once. playTrack gives the
                    // service this playlist, so auto-play also replaces a different list the
                    // service held.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
            // Indicators take the saved preferences, falling back to the playlist or service modes
            // only when no preferences object is available.
            updateShuffleIndicator(getShuffleModeSetting());
            updateRepeatIndicator(getRepeatModeSetting());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps pointing at the old instance until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Receives the bound AudioCacheService, calls setCurrent with "audio_cache.dat" and then
     * mergeCache with this screen's own cache file, and starts a cache sync.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.setCurrent("audio_cache.dat");
            audioCacheService.mergeCache("Audio188218_cache.dat");
            // The sync does work only when audioCacheService is set, so a sync started before this
            // connection changed nothing; this one runs with the service present.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // cacheApi is dropped together with the connection.
            cacheApi = null;
        }
    };

    // Toggles the current-time label while playback is paused.
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Alternates the label's visibility on each tick; nothing happens until setCurrentTime
            // has looked up and cached the label.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service position to the seek bar and current-time label, then reposts itself one
     * second later while the service reports playing, so the loop ends by itself once playback
     * stops; refreshPlayerState starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has none; the label then shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        // Posting on the seek bar ties the next tick to that view's message queue.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls and list, restores saved state, obtains the playlist either from the
     * resource arrays or from the playlist manager, then records the rotation and applies the
     * theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio188218_activity_title);

        // The player controls are inflated from a stub; if inflation yields no view the stub is
        // hidden.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own root id rather than replacing it.
            musicControls.setInflatedId(View.NO_ID);
            View v = musicControls.inflate();
            if (v == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons toggles them on every
        // state change; the other buttons only need their click listener.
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

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffleInd = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleInd != null) {
            shuffleInd.setOnClickListener(this);
        }

        ImageButton repeatInd = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatInd != null) {
            repeatInd.setOnClickListener(this);
        }

        // The layout must contain the recycler; it is used without a null check here and in later
        // redraws.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the app name resource as unresolved, so it is looked up only once.
        if (appNameRes == -1) {
            appNameRes = AppDefaults.getAppNameResId(this);
        }

        // Records whether the info dialog was showing or being fetched, which later sets the
        // playlist load's maximum age.
        boolean showInfo = false;

        // Restores what onSaveInstanceState wrote, using the same keys.
        if (savedInstanceState != null) {
            showInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            // A saved pending item means an info fetch was under way, which counts as showing
            // info.
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                showInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once, before any service connection can replace it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // -1 means no track was requested; any value of 0 or more is played once the service
            // binds or the playlist is ready. A recreated screen does not ask again.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play of the first track is off here; only an explicit AutoPlayTrack extra can start
        // playback.
        autoPlayPending = false;
        // When the manager is not already loading or expanding there are two paths. Expandable
        // track lists are loaded or expanded by the playlist manager service; others are built
        // synchronously from resource arrays.
        if (!Audio188218_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio188218_track_types, R.array.Audio188218_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // With no info dialog on either count, the load accepts a saved list up to
                // 86400000 ms old; otherwise it passes 0.
                boolean loadOffline = !showingTrackInfo && !showInfo;
                long maxAgeMillis = loadOffline ? 86400000L : 0L;
                loadPlaylistIfStale(maxAgeMillis);
            } else {
                // Non-expandable lists are built directly from the file, title, description and
                // type resource arrays, taking their shuffle and repeat modes from saved
                // preferences.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio188218/playlist_3";
                Playlist.PlaylistBuilder loaded = builder.fromResources(this, R.array.Audio188218_track_files,
                        R.array.Audio188218_track_titles, R.array.Audio188218_track_descriptions,
                        R.array.Audio188218_track_types);
                loaded.updateMode = Playlist.UpdateMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleModeSetting();
                loaded.repeatMode = getRepeatModeSetting();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                // The adapter is created here, before any service connects; auto-play waits until
                // the connection callback has a service.
                refreshPlaylistView();
            }
        } else {
            // After recreation the restored playlistExpandable and needRefreshAction are kept;
            // only a fresh start recomputes them while the manager is busy.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio188218_track_types, R.array.Audio188218_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the refresh progress while the manager is still expanding; without a menu yet
            // the request is deferred.
            if (Audio188218_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
            // Until the manager's result arrives, the screen lists the playlist that the manager
            // holds.
            playlist = Audio188218_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                refreshPlaylistView();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdHelper.loadContentAd(this, adLayout);

        // The rotation at creation is recorded in displayRotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyTheme read the toolbar theme's text color instead of using a given one.
        applyTheme(-1);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds a share text for an item: the title, then album, artist and year inside parentheses
     * separated by commas, then for a remote item a space and its URI. Without a title the URI
     * alone is used, with no extras. Example: title "Song", artist "Band", no album or year, not
     * remote gives "Song (Band)", passed as the argument of the listening_to string. A null item
     * gives an empty label.
     */
    private String buildTrackLabel(AudioItem selected) {
        String itemLabel = "";
        if (selected != null) {
            String title = selected.title;
            if (title == null || title.length() <= 0) {
                String trackUri = selected.uri;
                if (trackUri != null && trackUri.length() > 0) {
                    itemLabel = selected.uri;
                }
            } else {
                itemLabel = title;
                String album = selected.album;
                String artist = selected.artist;
                String year = selected.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    itemLabel = itemLabel + " (";
                    if (hasAlbum) {
                        itemLabel = itemLabel + album;
                        if (hasArtist) {
                            itemLabel = itemLabel + ", " + artist;
                        }
                        if (hasYear) {
                            itemLabel = itemLabel + ", " + year;
                        }
                    } else if (hasArtist) {
                        itemLabel = itemLabel + artist;
                        if (hasYear) {
                            itemLabel = itemLabel + ", " + year;
                        }
                    } else if (hasYear) {
                        itemLabel = itemLabel + year;
                    }
                    itemLabel = itemLabel + ")";
                }
                // The URI suffix applies only to titled items; an untitled item already shows its
                // URI.
                if (selected.isRemote()) {
                    if (itemLabel.length() > 0) {
                        itemLabel = itemLabel + " ";
                    }
                    itemLabel = itemLabel + selected.uri;
                }
            }
        }

        int stringId = R.string.listening_to;
        Object[] objArr = new Object[] {itemLabel};
        return getString(stringId, objArr);
    }

    /**
     * statusText is stored before the view lookup, so it is kept even when the view is not
     * present.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        // The view is cached; onStop and playTrack null the field so the next call looks it up
        // again.
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Finds and caches the total-time label on first use; nothing happens if the layout lacks it.
     */
    private void setTotalTime(String formattedTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(formattedTime);
        }
    }

    /**
     * Same lazy lookup for the current-time label; the blink timer and stopTimeBlink act only once
     * this field is set.
     */
    private void setCurrentTime(String formattedTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(formattedTime);
        }
    }

    /**
     * True only for a non-null url that differs from lastBadUrl; null always counts as
     * unchanged.
     */
    private boolean differsFromLastBadUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Despite its name, this only checks that the service holds a playlist isSameAs this screen's;
     * it is true for a paused or stopped service too, and false while either side is null.
     */
    private boolean isThisPlaylistPlaying() {
        if (audioService != null && playlist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (playlist.isSameAs(audioPlaylist)) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * cache service's path for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * The saved preference comes first; loadRepeatModePref supplies OFF when nothing is stored, so
     * the playlist and service fallbacks apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatModeSetting() {
        Playlist.RepeatMode repeatMode = loadRepeatModePref();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order for shuffle: preference, then playlist, then service, then SEQUENTIAL; the
     * preference defaults to SEQUENTIAL when nothing is stored.
     */
    private Playlist.ShuffleMode getShuffleModeSetting() {
        Playlist.ShuffleMode shuffleMode = loadShuffleModePref();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatModePref() {
        SharedPreferences prefs = getActivityPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            // The stored enum name is turned back with valueOf; a name not in RepeatMode would
            // throw IllegalArgumentException.
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleModePref() {
        SharedPreferences prefs = getActivityPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            // Shuffle is stored under "PLAYLIST_MODE" and read back the same way, with the same
            // valueOf rule.
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }
        return shuffleMode;
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the secondary tintColor; SHUFFLE keeps the current icon
     * in the full themeColor; any other mode falls back to the plain icon in tintColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleInd = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleInd != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleInd.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
                case SHUFFLE:
                    color = themeColor;
                    break;
                default:
                    shuffleInd.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleInd.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleInd.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this playlist and to the service's playlist, updates the indicator,
     * saves it under "PLAYLIST_MODE" and toasts toastText when it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when this playlist is missing or its order
                // differs, so a service list already in this playlist's new order is left as it
                // is.
                if (playlist == null || !audioPlaylist.hasSameOrder(playlist)) {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getActivityPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                String name = shuffleMode.name();
                prefsEditor.putString("PLAYLIST_MODE", name);
                // commit writes the change before returning, so the next getShuffleModeSetting
                // reads the new value.
                prefsEditor.commit();
            }
        }
        if (toastText != null) {
            int length = toastText.length();
            if (length > 0) {
                showToast(toastText);
            }
        }
    }

    /**
     * OFF shows the repeat icon in tintColor, ONE_TRACK the repeat-one icon in themeColor, and
     * ALL_TRACKS the repeat icon ending in themeColor; an unknown mode resets to the repeat icon
     * in tintColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatInd = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatInd != null) {
            int colorFilter;
            switch (repeatMode) {
                case OFF:
                    repeatInd.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorFilter = tintColor;
                    break;
                case ONE_TRACK:
                    repeatInd.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorFilter = themeColor;
                    break;
                case ALL_TRACKS:
                    repeatInd.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    repeatInd.setColorFilter(color);
                    colorFilter = themeColor;
                    break;
                default:
                    repeatInd.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatInd.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatInd.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and this playlist, updates the indicator, saves it under
     * "REPEAT_MODE" and toasts a non-empty message. Unlike shuffle, the service is told through
     * setRepeatMode rather than by editing its playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String str) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences sharedPreferences = getActivityPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (str != null && str.length() > 0) {
            showToast(str);
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its button argument; a dismissal
     * by back or outside touch reaches cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener responseListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, responseListener).setNegativeButton(android.R.string.cancel, responseListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Fixed preferences file holding the shuffle and repeat settings, separate from
     * getPreferences, which holds the list scroll position.
     */
    private SharedPreferences getActivityPrefs() {
        return getSharedPreferences("com.mivorio.dev455392.app663027.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text == null) {
            return;
        }
        if (text.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the track resource arrays. A playlist with
     * only the name, modes and owner set is first registered as the manager's current list; the
     * EXPAND intent then carries the four array ids, the file name and a request to save
     * afterwards. Refresh progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * arrives.
     */
    private void expandPlaylist() {
        Intent playlistExpand = new Intent("com.mivorio.dev455392.app663027.Audio188218.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio188218_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio188218/playlist_3";
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.shuffleMode = getShuffleModeSetting();
        builder.repeatMode = getRepeatModeSetting();
        builder.ownerClassName = getClass().getName();
        Playlist expandedPlaylist = builder.build();
        Audio188218_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
        playlistExpand.putExtra("com.mivorio.dev455392.app663027.PlaylistManager.extra.FILES_RES_ID", R.array.Audio188218_track_files);
        playlistExpand.putExtra("com.mivorio.dev455392.app663027.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio188218_track_titles);
        playlistExpand.putExtra("com.mivorio.dev455392.app663027.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio188218_track_descriptions);
        playlistExpand.putExtra("com.mivorio.dev455392.app663027.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio188218_track_types);
        playlistExpand.putExtra("com.mivorio.dev455392.app663027.PlaylistManager.extra.FILENAME", "Audio188218_playlist.json");
        playlistExpand.putExtra("com.mivorio.dev455392.app663027.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistExpand);
        showRefreshAction();
    }

    /**
     * The manager's current list is set to this playlist before the SAVE request starts, and the
     * request names the same file that LOAD reads.
     */
    private void savePlaylist() {
        Intent playlistSave = new Intent("com.mivorio.dev455392.app663027.Audio188218.PlaylistManager.action.SAVE", null, this, Audio188218_PlaylistManager.class);
        playlistSave.putExtra("com.mivorio.dev455392.app663027.PlaylistManager.extra.FILENAME", "Audio188218_playlist.json");
        Audio188218_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistSave);
    }

    /**
     * Creates the adapter on first use or points it at the current playlist, restores the scroll
     * and starts a cache sync, then runs any pending auto-play once the service is bound.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter == null) {
                adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio188218);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            restoreListScroll();
            startCacheSync();
            if (playlist != null && audioService != null) {
                // Example: autoPlayTrack 2 plays track 2 when the service is stopped, or paused on
                // a different list; if it is paused on this list or playing, nothing starts.
                // Either way autoPlayTrack returns to -1, so the request is not retried.
                if (autoPlayTrack >= 0) {
                    Playlist svcPl = audioService.getPlaylist();
                    boolean equal = playlist.isSameAs(svcPl);
                    boolean stopped = audioService.isStopped();
                    if (stopped || (audioService.isPaused() && !equal)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (!autoPlayPending) {
                    // With no request of either kind the method returns here.
                    return;
                } else {
                    Playlist svcPl = audioService.getPlaylist();
                    boolean equal = playlist.isSameAs(svcPl);
                    boolean stopped = audioService.isStopped();
                    // Same rule as above, applied to the first track.
                    if (stopped || (audioService.isPaused() && !equal)) {
                        playTrack(0);
                    }
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Each call starts a new task and keeps it in syncTask for onStop to cancel.
     */
    private void startCacheSync() {
        syncTask = new CacheSyncTask();
        syncTask.activity = this;
        syncTask.execute();
    }

    /**
     * Scrolls to the row saved by saveListScroll, or to row 0 when none is stored.
     */
    private void restoreListScroll() {
        SharedPreferences prefValues = getPreferences(MODE_PRIVATE);
        if (prefValues != null) {
            int firstVisible = prefValues.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisible);
            }
        }
    }

    /**
     * Saves the first fully visible row, 0 when none is fully visible (-1), together with the
     * playlist's state name and current index, in the activity's own preferences.
     */
    private void saveListScroll() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefValues = getPreferences(MODE_PRIVATE);
            if (prefValues != null) {
                SharedPreferences.Editor editor = prefValues.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        AudioService.PlaybackState playbackState = playlist.state;
                        String stateName = playbackState.name();
                        editor.putString("playerState", stateName);
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Reloads the content ad into the same container when the base class signals a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdHelper.loadContentAd(this, adLayout);
    }

    /**
     * Before API 23 there is no runtime check, so the method returns true.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * Records the pending request and asks the user to open the system page for changing system
     * settings. OK launches it for this package with request code 50, which onActivityResult
     * continues; Cancel or dismissal clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        String prompt = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener responseListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        String settingsAction = "android.settings.action.MANAGE_WRITE_SETTINGS";
                        Intent intent = new Intent(settingsAction);
                        Uri uri = Uri.parse("package:com.mivorio.dev455392.app663027");
                        intent.setData(uri);
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };
        showConfirmDialog(prompt, responseListener, cancelListener);
    }

    /**
     * Request codes 1, 2 and 3 stand for ringtone, notification and alarm; a granted storage
     * permission sets the pending row as that sound. The pending fields are cleared whatever the
     * outcome, other codes included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Back from the settings page: without the permission the request is dropped; with it, the
     * saved code and row go on to the storage-permission step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            boolean canWrite = canWriteSettings();
            if (!canWrite) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            } else if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                setItemAsSound(pendingRequestCode, pendingItemIndex);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second step of setting a sound, which needs WRITE_EXTERNAL_STORAGE. Without it a rationale
     * dialog or a direct permission request follows, keeping the pending fields for
     * onRequestPermissionsResult; with it the sound is set at once. Example: requestCode 2 with
     * the permission held sets the row as the notification sound and clears the pending fields.
     */
    private void setItemAsSound(final int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        int permissionState = ContextCompat.checkSelfPermission(this, permission);
        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
            if (showRationale) {
                String prompt = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener responseListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode equals the requestCode stored on entry, so
                                // the permission result returns under the same 1, 2 or 3 code.
                                ActivityCompat.requestPermissions(Audio188218.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };
                showConfirmDialog(prompt, responseListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setItemAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Counts the device as phone-capable unless the TelephonyManager reports PHONE_TYPE_NONE; with
     * no TelephonyManager it returns true.
     */
    private boolean isPhoneCapable() {
        boolean phoneable = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            int type = manager.getPhoneType();
            if (type == TelephonyManager.PHONE_TYPE_NONE) {
                phoneable = false;
            }
        }
        return phoneable;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid and
     * the item is not a live stream, toasting the reason when one fails. A device without
     * telephony can still set notification and alarm sounds; only the ringtone is refused. The
     * work goes to SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setItemAsRingtone(int itemIndex, int ringtoneType) {
        boolean mounted = isExternalStorageMounted();
        if (mounted) {
            if (playlist != null) {
                AudioItem selected = null;
                if (playlist.isValidIndex(itemIndex)) {
                    selected = playlist.getItem(itemIndex);
                }
                if (selected != null) {
                    if (!selected.type.isLiveStream()) {
                        if (!isPhoneCapable()) {
                            if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                                Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                                toast.show();
                                return;
                            }
                        }
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.mivorio.dev455392.app663027.SetRingtoneService.AUDIO_ITEM", selected);
                        ringtoneIntent.putExtra("com.mivorio.dev455392.app663027.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.mivorio.dev455392.app663027.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtoneIntent);
                    } else {
                        String ringtoneTypeString = getSoundTypeLabel(ringtoneType);
                        int stringId = R.string.unable_to_set_live_stream;
                        Object[] objArr = new Object[] {ringtoneTypeString};
                        String toastText = getString(stringId, objArr);
                        Toast toast2 = Toast.makeText(this, toastText, Toast.LENGTH_LONG);
                        toast2.show();
                    }
                } else {
                    int stringId = R.string.error_could_not_get_selected_item;
                    Toast toast = Toast.makeText(this, stringId, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                int stringId = R.string.error_no_playlist;
                Toast toast = Toast.makeText(this, stringId, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            String ringtoneTypeString = getSoundTypeLabel(ringtoneType);
            int stringId = R.string.unable_to_set_no_external_storage;
            Object[] objArr = new Object[] {ringtoneTypeString};
            String toastText = getString(stringId, objArr);
            Toast toast = Toast.makeText(this, toastText, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Maps a RingtoneManager type to its label string; any other value throws
     * IllegalArgumentException, and the callers here pass only the three handled types.
     */
    private String getSoundTypeLabel(int soundType) {
        int stringId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(stringId);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the player and cache services, registers the player, ringtone and playlist-manager
     * receivers, and redraws the controls from whatever service state is known.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The preferred player type is read on each start.
        playbackMode = PodcastPreferences.getPlayerType(this);
        // The bind is requested once; later calls skip it while serviceBinding or serviceBound is
        // set. PLAYER_TYPE 0 travels with the start action.
        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                String audioAction = "com.mivorio.dev455392.app663027.audio.action.START";
                Intent audioIntent = new Intent(audioAction, null, this, AudioService.class);
                int audioType = 0;
                audioIntent.putExtra("com.mivorio.dev455392.app663027.extra.PLAYER_TYPE", audioType);
                // BIND_AUTO_CREATE creates the service if it is not running.
                bindService(audioIntent, playerServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Registered through LocalBroadcastManager, so only broadcasts sent within this process
        // reach it.
        if (audioServiceReceiver == null) {
            String stateChanged = "com.mivorio.dev455392.app663027.broadcast.STATE_CHANGED";
            IntentFilter filter = new IntentFilter(stateChanged);
            String nowPlaying = "com.mivorio.dev455392.app663027.broadcast.NOW_PLAYING_TEXT_CHANGED";
            filter.addAction(nowPlaying);
            String positionChanged = "com.mivorio.dev455392.app663027.broadcast.POSITION_CHANGED";
            filter.addAction(positionChanged);
            String trackChanged = "com.mivorio.dev455392.app663027.broadcast.TRACK_CHANGED";
            filter.addAction(trackChanged);
            String error = "com.mivorio.dev455392.app663027.broadcast.ERROR";
            filter.addAction(error);
            String defaultCategory = "android.intent.category.DEFAULT";
            filter.addCategory(defaultCategory);
            AudioServiceReceiver serviceReceiver = new AudioServiceReceiver();
            audioServiceReceiver = serviceReceiver;
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            String action = "com.mivorio.dev455392.app663027.SetRingtoneService.RINGTONE_SET";
            IntentFilter filter = new IntentFilter(action);
            String action2 = "com.mivorio.dev455392.app663027.SetRingtoneService.ERROR";
            filter.addAction(action2);
            String category = "android.intent.category.DEFAULT";
            filter.addCategory(category);
            SetRingtoneReceiver ringtoneReceiver = new SetRingtoneReceiver();
            setRingtoneReceiver = ringtoneReceiver;
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        // Receives the manager's loaded, not-loaded, saved, expanded and error broadcasts.
        if (playlistManagerReceiver == null) {
            String action = "com.mivorio.dev455392.app663027.Audio188218.PlaylistManager.broadcast.PLAYLIST_LOADED";
            IntentFilter filter = new IntentFilter(action);
            String action2 = "com.mivorio.dev455392.app663027.Audio188218.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
            filter.addAction(action2);
            String action3 = "com.mivorio.dev455392.app663027.Audio188218.PlaylistManager.broadcast.PLAYLIST_SAVED";
            filter.addAction(action3);
            String action4 = "com.mivorio.dev455392.app663027.Audio188218.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
            filter.addAction(action4);
            String action5 = "com.mivorio.dev455392.app663027.Audio188218.PlaylistManager.broadcast.ERROR";
            filter.addAction(action5);
            String category = "android.intent.category.DEFAULT";
            filter.addCategory(category);
            PlaylistManagerReceiver managerReceiver = new PlaylistManagerReceiver();
            playlistManagerReceiver = managerReceiver;
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Draws the idle or current state right away; onServiceConnected redraws again when the
        // service arrives.
        refreshPlayerState();
    }

    /**
     * For an expandable playlist, reads the manager's saved status: EXPANDED expands again, SAVED
     * reloads the file with a maximum age of 86400000 ms, and any other status does nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Audio188218_PlaylistManager.readStatus(this);
            if (status != PlaylistStatus.EXPANDED) {
                if (status == PlaylistStatus.SAVED) {
                    loadPlaylistIfStale(86400000L);
                }
            } else {
                expandPlaylist();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is saving or expanding, so
        // its work in progress is not written over.
        if (playlistExpandable && !Audio188218_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling ends the task's loops at the next item, and AsyncTask then runs onCancelled
        // instead of onPostExecute.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinding clears both flags, so the next onStart binds again; a bind still waiting for
        // its connection is undone as well.
        if (serviceBound || serviceBinding) {
            unbindService(playerServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The blink starts again when the service connects to a paused player.
        stopTimeBlink();
        // Dropping the cached title and seek bar makes the next refresh look them up again.
        titleView = null;
        seekBar = null;
        // Collapses the refresh action and clears any deferred request for it.
        hideRefreshAction();
    }

    /**
     * Finds the seek bar, then either mirrors the service when it holds this playlist or shows an
     * idle player. For a prepared track it sets the maximum to the duration, the progress and both
     * times, starts the one-second progress loop while playing and installs a seek listener; an
     * unprepared track only gets progress 0.
     */
    private void refreshPlayerState() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isThisPlaylistPlaying()) {
                seekBar.setEnabled(true);
                boolean prepared = audioService.isPrepared();
                if (prepared) {
                    int total = audioService.getDuration();
                    seekBar.setMax(total);
                    // The service's now-playing text replaces the title only when no title view is
                    // cached, no title is known, or the title reads "no track"; another text
                    // already shown is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String trackTitle = audioService.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }
                    int position = audioService.getCurrentPosition();
                    String positionText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTime(positionText);
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        // Each call made while playing posts another run of progressRunnable.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int seekPosition, boolean fromUser) {
                        // Only user drags seek; a drag while the service holds another list just
                        // moves the time label.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isThisPlaylistPlaying()) {
                                    audioService.seekTo(seekPosition);
                                }
                                setCurrentTime(TimeFormat.format(seekPosition));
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
                return;
            }

            // Idle state: a disabled seek bar at 0, the play button, 0:00 for both times, the "no
            // track" title and a steady label, then the rows are redrawn.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            String total = "0:00";
            setCurrentTime(total);
            setTotalTime(total);
            String noTrack = getString(R.string.no_track);
            setTrackTitle(noTrack);
            stopTimeBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The pause button shows only when the player is playing and holds this playlist; otherwise
     * the play button shows.
     */
    private void updatePlayPauseButtons(boolean playerInPlayState) {
        int playing = 0;
        if (playerInPlayState) {
            boolean thisPlaying = isThisPlaylistPlaying();
            if (thisPlaying) {
                playing = 1;
            }
        }
        if (playButton == null) {
            int itemId = R.id.play;
            playButton = (ImageButton) findViewById(itemId);
        }
        if (playButton != null) {
            if (playing != 0) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            int itemId = R.id.pause;
            pauseButton = (ImageButton) findViewById(itemId);
        }
        if (pauseButton != null) {
            if (playing != 0) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stops the blink and leaves the label visible; nothing happens before the label has been
     * looked up.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise records the request so
     * onCreateOptionsMenu applies it.
     */
    private void showRefreshAction() {
        boolean prog = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            prog = false;
        }
        startProgressWhenReady = prog;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and playlist state are saved on every pause, so restoreListScroll
        // can return to them.
        saveListScroll();
        retainingConfig = false;
    }

    @Override
    public void onDestroy() {
        // The running info task is cancelled, and the pending item and service reference are
        // dropped with the activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the configuration change; onPause clears the flag again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is written only when set, so onCreate reads null otherwise.
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll is read from the dialog only while the info dialog is showing; otherwise no
        // scroll value is written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                int scrollY = scrollView.getScrollY();
                trackInfoScrollY = scrollY;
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public final void onTrackSelected(int i) {
        // Negative positions are ignored.
        if (i < 0) {
            return;
        }

        playTrack(i);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Makes track the current index of this playlist; then, if the adapter has an item there and
     * the service is connected, gives the service this playlist and starts it with its play action
     * and the index. Without a connected service only the current index changes.
     */
    private void playTrack(int track) {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }

        AudioItem selected = null;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            selected = playlistAdapter.getItem(track);
        }

        if (selected != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setResumePlayback(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev455392.app663027.extra.TRACK_INDEX", track);
                startService(playIntent);

                titleView = null;
                // If the connection is not established, binding again with the play intent
                // reattaches; otherwise the controls are redrawn at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, playerServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerState();
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            // Play resumes at the playlist's current index, 0 without a playlist, and hands the
            // service this playlist each time.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int track = 0;
                    if (playlist != null) {
                        track = playlist.getCurrentIndex();
                    }

                    playIntent.putExtra("com.mivorio.dev455392.app663027.extra.TRACK_INDEX", track);

                    int audioType = 0;
                    playIntent.putExtra("com.mivorio.dev455392.app663027.extra.PLAYER_TYPE", audioType);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {

                if (audioService != null) {
                    Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
            } else if (viewId == R.id.stop) {

                if (audioService != null) {
                    Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
            } else if (viewId == R.id.prev) {

                // When the service holds this list, the service moves the track; otherwise only
                // this playlist's current index moves and the rows are redrawn, without starting
                // playback.
                if (isThisPlaylistPlaying()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String noPlaylist = getString(R.string.error_no_playlist);
                    Toast.makeText(this, noPlaylist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {

                // Same split as previous: the service skips forward, or this playlist advances
                // with a MANUAL reason.
                if (isThisPlaylistPlaying()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    Playlist.AdvanceReason reason = Playlist.AdvanceReason.MANUAL;
                    playlist.next(reason);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String noPlaylist = getString(R.string.error_no_playlist);
                    Toast.makeText(this, noPlaylist, Toast.LENGTH_LONG).show();
                }

            } else if (viewId == R.id.indicator_shuffle) {

                // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
                Playlist.ShuffleMode shuffleOff = Playlist.ShuffleMode.SEQUENTIAL;
                boolean shuffleIsOff = shuffleMode == shuffleOff;
                if (shuffleIsOff) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    Playlist.ShuffleMode shuffleMode3 = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode3, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each step.
                Playlist.RepeatMode mode = getRepeatModeSetting();
                switch (mode) {
                    case OFF:
                        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        String repeatingSomething = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, repeatingSomething);
                        break;
                    case ONE_TRACK:
                        Playlist.RepeatMode repeatMode2 = Playlist.RepeatMode.ALL_TRACKS;
                        String repeatingSomething2 = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode2, repeatingSomething2);
                        break;
                    case ALL_TRACKS:
                        Playlist.RepeatMode repeatMode3 = Playlist.RepeatMode.OFF;
                        String repeatingSomething3 = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode3, repeatingSomething3);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Builds a row's context menu: the item's title as header with a track-info item, or a generic
     * header when the row has no item, then the enabled sound and share items. Each item uses the
     * row position as its id. The ringtone item is left out on devices without telephony; an
     * invalid position or a missing playlist leaves the menu empty.
     */
    @Override
    public final void onCreateRowContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem selectedItem = playlist.getItem(position);
                if (selectedItem != null) {
                    String title = selectedItem.title;
                    menu.setHeaderTitle(title);
                    int groupId = CONTEXT_MENU_TRACK_INFO;
                    String infoText = getString(R.string.audio_context_menu_track_info);
                    int order = 0;
                    menu.add(groupId, position, order, infoText);
                } else {
                    int title = R.string.audio_context_menu_title;
                    menu.setHeaderTitle(title);
                }

                if (ringtoneMenuEnabled) {
                    if (isPhoneCapable()) {
                        int groupId = CONTEXT_MENU_RINGTONE;
                        String ringtoneText = getString(R.string.audio_context_menu_ringtone);
                        int order = 0;
                        menu.add(groupId, position, order, ringtoneText);
                    }
                }
                if (notificationMenuEnabled) {
                    int groupId = CONTEXT_MENU_NOTIFICATION;
                    String ringtoneText = getString(R.string.audio_context_menu_notification_sound);
                    int order = 0;
                    menu.add(groupId, position, order, ringtoneText);
                }
                if (alarmMenuEnabled) {
                    int groupId = CONTEXT_MENU_ALARM;
                    String ringtoneText = getString(R.string.audio_context_menu_alarm_sound);
                    int order = 0;
                    menu.add(groupId, position, order, ringtoneText);
                }
                if (shareMenuEnabled) {
                    int groupId = CONTEXT_MENU_SHARE;
                    String ringtoneText = getString(R.string.audio_context_menu_share);
                    int order = 0;
                    menu.add(groupId, position, order, ringtoneText);
                }
            }
        }
    }

    /**
     * Inflates the options menu, pins the share action or removes it, and keeps the refresh item
     * only for expandable playlists, expanding it at once when a refresh was requested before the
     * menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is reset with each inflation, so show and hide act on the current menu's
        // item.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the current settings before the
     * menu shows; repeat modes other than ALL_TRACKS and ONE_TRACK check the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleSubmenu = shuffleModeItem.getSubMenu();
            if (shuffleSubmenu != null) {
                boolean shuffleOff = getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL;
                int shuffleItemId;
                if (shuffleOff) {
                    shuffleItemId = R.id.shuffle_mode_off;
                } else {
                    shuffleItemId = R.id.shuffle_mode_on;
                }
                MenuItem item = shuffleSubmenu.findItem(shuffleItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubmenu = repeatMenu.getSubMenu();
            if (repeatSubmenu != null) {
                int itemId;
                Playlist.RepeatMode mode = getRepeatModeSetting();
                switch (mode) {
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                }
                MenuItem item = repeatSubmenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles toolbar actions. The shuffle cases leave handled false, so the base class also
     * receives the item after the mode changes; the repeat cases report handled only when a
     * playlist exists, and without one the mode stays and the base class gets the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The scroll is saved before the expansion replaces the list.
                saveListScroll();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_off:
                handled = false;
                Playlist.ShuffleMode shuffleOff = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleOff, null);
                break;
            case R.id.shuffle_mode_on:
                handled = false;
                Playlist.ShuffleMode shuffleOn = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleOn, null);
                break;
            case R.id.repeat_mode_off:
                handled = false;
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                handled = false;

                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                handled = false;

                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
                break;
            case R.id.share:
                // Share text comes from the service's now-playing text when a track is prepared,
                // plus the URI of a remote current item; otherwise from this playlist's current
                // item through buildTrackLabel.
                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String selectedTitle = audioService.getNowPlayingText();
                    if (selectedTitle != null && selectedTitle.length() > 0
                            && !selectedTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, selectedTitle);
                    }
                    AudioItem selectedItem = audioService.getCurrentItem();
                    if (selectedItem != null && selectedItem.isRemote()) {
                        shareText = shareText.length() > 0 ? shareText + " " : shareText;
                        shareText = shareText + selectedItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem selectedItem = playlist.getCurrentItem();
                    shareText = buildTrackLabel(selectedItem);
                }

                // An empty share text falls back to a label built from the app's name.
                if (shareText.length() == 0) {
                    // The app name resolved in onCreate fills the listening_to text when nothing
                    // else produced one.
                    String appName = AppDefaults.getAppName(this, appNameRes);
                    shareText = getString(R.string.listening_to, appName);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            default:
                handled = false;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * The item id carries the row index; -1 and unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int selectedIndex = item.getItemId();
        if (selectedIndex != -1) {
            AudioItem selectedItem;
            int groupId = item.getGroupId();
            switch (groupId) {
                // Downloads the row and plays it afterwards. The play intent names the track
                // index, playlist id, manager action prefix and title, and carries a pending
                // intent that reloads the playlist file. It is wrapped in a PendingIntent and
                // passed to the bound cache service, or in a DOWNLOAD intent when the service is
                // not bound.
                case CONTEXT_MENU_DOWNLOAD:
                    if (playlist != null) {
                        selectedItem = playlist.getItem(selectedIndex);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            int requestId = RequestIds.next();
                            Playlist playlistCopy = playlist;
                            String fileTitle = selectedItem.title;
                            String audioAction = "com.mivorio.dev455392.app663027.audio.action.PLAY";
                            Intent playIntent = new Intent(audioAction, null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev455392.app663027.extra.TRACK_INDEX", selectedIndex);
                            int audioType = 0;
                            playIntent.putExtra("com.mivorio.dev455392.app663027.extra.PLAYER_TYPE", audioType);
                            if (playlistCopy != null) {
                                String listId = playlistCopy.id;
                                playIntent.putExtra("com.mivorio.dev455392.app663027.extra.PLAYLIST_ID", listId);
                            }
                            String managerPrefix = Audio188218_PlaylistManager.getActionPrefix();
                            playIntent.putExtra("com.mivorio.dev455392.app663027.extra.PLAYLIST_MANAGER_PREFIX", managerPrefix);
                            if (fileTitle != null && !fileTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev455392.app663027.extra.TITLE", fileTitle);
                            }
                            Intent loadIntent = Audio188218_PlaylistManager.createLoadIntent(this, "Audio188218_playlist.json");
                            // Each PendingIntent gets its own code from RequestIds.next().
                            PendingIntent autoStartIntent = PendingIntent.getService(this, RequestIds.next(), loadIntent, 0);
                            playIntent.putExtra("com.mivorio.dev455392.app663027.extra.PLAYLIST_LOAD_INTENT", autoStartIntent);
                            int pendingFlags = 0;
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, pendingFlags);
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    String cacheUri = selectedItem.uri;
                                    audioCacheService.requestDownload(cacheUri, false, true, pendingIntent);
                                } else {
                                    String audioCacheAction = "com.mivorio.dev455392.app663027.AudioCache.action.DOWNLOAD";
                                    Intent downloadIntent = new Intent(audioCacheAction, null, getApplicationContext(), AudioCacheService.class);
                                    String downloadUri = selectedItem.uri;
                                    downloadIntent.putExtra("com.mivorio.dev455392.app663027.extra.FROM_URI", downloadUri);
                                    boolean autoplay = true;
                                    downloadIntent.putExtra("com.mivorio.dev455392.app663027.extra.AUTOPLAY", autoplay);
                                    downloadIntent.putExtra("com.mivorio.dev455392.app663027.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                int intentErrorStringId = R.string.error_unable_to_start_audio_service;
                                Toast toast = Toast.makeText(this, intentErrorStringId, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                    }
                    break;
                // Same download without autoplay; live streams and non-downloadable items are
                // ignored.
                case CONTEXT_MENU_DOWNLOAD_NO_PLAY:
                    if (playlist != null) {
                        selectedItem = playlist.getItem(selectedIndex);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                String audioCacheAction = "com.mivorio.dev455392.app663027.AudioCache.action.DOWNLOAD";
                                Intent downloadIntent = new Intent(audioCacheAction, null, getApplicationContext(), AudioCacheService.class);
                                String downloadUri = selectedItem.uri;
                                downloadIntent.putExtra("com.mivorio.dev455392.app663027.extra.FROM_URI", downloadUri);
                                downloadIntent.putExtra("com.mivorio.dev455392.app663027.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                String downloadUri = selectedItem.uri;
                                audioCacheService.download(downloadUri);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it this choice does nothing.
                case CONTEXT_MENU_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        selectedItem = playlist.getItem(selectedIndex);
                        if (selectedItem != null) {
                            String downloadUri = selectedItem.uri;
                            audioCacheService.cancelDownload(downloadUri);
                        }
                    }
                    break;
                // Deletes the cached copy through the bound service, or through a DELETE intent
                // when it is not bound.
                case CONTEXT_MENU_DELETE_DOWNLOAD:
                    if (playlist != null) {
                        selectedItem = playlist.getItem(selectedIndex);
                        if (selectedItem != null) {
                            if (audioCacheService == null) {
                                String audioCacheAction = "com.mivorio.dev455392.app663027.AudioCache.action.DELETE";
                                Intent downloadIntent = new Intent(audioCacheAction, null, getApplicationContext(), AudioCacheService.class);
                                String downloadUri = selectedItem.uri;
                                downloadIntent.putExtra("com.mivorio.dev455392.app663027.extra.FROM_URI", downloadUri);
                                startService(downloadIntent);
                            } else {
                                String downloadUri = selectedItem.uri;
                                audioCacheService.deleteItem(downloadUri);
                            }
                        }
                    }
                    break;
                // Remembers the row and shows progress dialog 3; onPrepareDialog(3) starts the
                // fetch.
                case CONTEXT_MENU_TRACK_INFO:
                    if (playlist != null) {
                        selectedItem = playlist.getItem(selectedIndex);
                        if (selectedItem != null) {
                            pendingInfoItem = selectedItem;
                            int dialogId = 3;
                            showDialog(dialogId);
                        }
                    }
                    break;
                case CONTEXT_MENU_PLAY_FROM_LIST:
                // Both choices play the row.
                case CONTEXT_MENU_MARK_AS_PLAYED: {
                    playTrack(selectedIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pauses only when the service holds this list and the chosen row is its current
                // track; other rows are ignored.
                case CONTEXT_MENU_PAUSE:
                    if (audioService != null && playlist != null) {
                        boolean playing = playlist.isSameAs(audioService.getPlaylist());
                        if (playing) {
                            boolean sameTrack = playlist.isCurrentIndex(selectedIndex);
                            if (sameTrack) {
                                audioService.retryCount = 0;
                                audioService.setResumePlayback(false);
                                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(pauseIntent);
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_STOP:
                    if (audioService != null && playlist != null) {
                        boolean playing = playlist.isSameAs(audioService.getPlaylist());
                        if (playing) {
                            boolean sameTrack = playlist.isCurrentIndex(selectedIndex);
                            if (sameTrack) {
                                audioService.retryCount = 0;
                                audioService.setResumePlayback(false);
                                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(stopIntent);
                            }
                        }
                    }
                    break;
                // For the current track of the playing list it seeks to 0 and resets the saved
                // progress; for any other row only the saved progress is reset, and only when the
                // cache service is bound. The rows are redrawn when either happened.
                case CONTEXT_MENU_RESTART:
                    if (audioService != null && playlist != null) {
                        boolean playing = playlist.isSameAs(audioService.getPlaylist());
                        boolean sameTrack = false;
                        if (playing) {
                            sameTrack = playlist.isCurrentIndex(selectedIndex);
                        }
                        if (sameTrack) {
                            audioService.retryCount = 0;
                            audioService.setResumePlayback(false);
                            int startPosition = 0;
                            audioService.seekTo(startPosition);
                            if (audioCacheService != null) {
                                String itemKey = playlist.getUri(selectedIndex);
                                audioCacheService.setItemProgress(itemKey, 0);
                            }
                            sameTrack = true;
                        } else if (audioCacheService != null) {
                            String itemKey = playlist.getUri(selectedIndex);
                            audioCacheService.setItemProgress(itemKey, 0);
                            sameTrack = true;
                        }
                        if (sameTrack) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // The system-settings write permission comes first; setItemAsSound then handles
                // the storage permission.
                case CONTEXT_MENU_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setItemAsSound(1, selectedIndex);
                        } else {
                            requestWriteSettingsPermission(1, selectedIndex);
                        }
                    }
                    break;
                case CONTEXT_MENU_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setItemAsSound(2, selectedIndex);
                        } else {
                            requestWriteSettingsPermission(2, selectedIndex);
                        }
                    }
                    break;
                case CONTEXT_MENU_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setItemAsSound(3, selectedIndex);
                        } else {
                            requestWriteSettingsPermission(3, selectedIndex);
                        }
                    }
                    break;
                // Shares the row's label, falling back to the app name when it is empty; a missing
                // playlist or item shows an error toast instead.
                case CONTEXT_MENU_SHARE:
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem selectedItem2 = playlist.getItem(selectedIndex);
                            if (selectedItem2 != null) {
                                String shareText = buildTrackLabel(selectedItem2);
                                if (shareText.length() == 0) {
                                    String appName = AppDefaults.getAppName(this, appNameRes);
                                    shareText = getString(R.string.listening_to, appName);
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                            } else {
                                int stringId = R.string.error_could_not_get_selected_item;
                                Toast toast = Toast.makeText(this, stringId, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        } else {
                            int stringId = R.string.error_no_playlist;
                            Toast toast = Toast.makeText(this, stringId, Toast.LENGTH_LONG);
                            toast.show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable() {
        return parentThemeChecker.isTheme(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Fills the two managed dialogs before they show. Dialog 2 shows the cached track info, hiding
     * the artist, album, year, stream and description rows whose text is null or empty. Dialog 3
     * starts the background fetch for pendingInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String text;
                        // An empty title shows the track_has_no_title text.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            text = trackInfoTitle;
                        } else {
                            int textId = R.string.track_has_no_title;
                            text = getString(textId);
                        }
                        titleText.setText(text);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    boolean show = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
                    if (show) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    show = trackInfoYear != null && trackInfoYear.length() > 0;
                    if (show) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    show = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
                    if (show) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    show = trackInfoDescription != null && trackInfoDescription.length() > 0;
                    if (show) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The saved scroll is posted to the scroll view so it runs later on
                            // the UI thread, and only when a description row is shown.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                Runnable scroller = new Runnable() {
                                    @Override
                                    public void run() {
                                        int x = 0;
                                        scrollView.scrollTo(x, trackInfoScrollY);
                                    }
                                };
                                scrollView.post(scroller);
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Live streams are queried with StreamInfoTask, assets with AssetInfoTask and other
            // items with RemoteInfoTask; with no pending item a failure runnable is posted.
            final AudioItem selectedItem = pendingInfoItem;
            if (selectedItem != null) {
                if (selectedItem.type.isLiveStream()) {
                    String selectedUri = selectedItem.uri;
                    boolean differsFromLast = differsFromLastBadUrl(selectedUri);
                    // A stream whose URI matches lastBadUrl is not fetched again; empty info is
                    // shown in its place.
                    if (differsFromLast) {
                        pendingInfoItem = selectedItem;
                        StreamInfoTask.DownloadListener downloadListener = new Audio188218TrackInfoDownloadListener(this, selectedItem);
                        StreamInfoTask streamTask = new StreamInfoTask(downloadListener);
                        infoTask = streamTask;
                        streamTask.execute(new String[]{selectedItem.uri});
                    } else {
                        handler.post(new Audio188218BasicTrackInfoRunnable(this, selectedItem));
                    }
                } else {
                    pendingInfoItem = selectedItem;
                    InfoCallback infoCallback = new Audio188218TrackInfoLoadedCallback(this, selectedItem);
                    if (selectedItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
                        infoTask = assetTask;
                        try {
                            String selectedUri = selectedItem.uri;
                            // Asset paths are relative to the playlist folder when one is set:
                            // folder "tracks" and uri "a.mp3" open "tracks/a.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            boolean hasFolder = folder != null && !"".equals(folder);
                            if (hasFolder) {
                                selectedUri = folder + "/" + selectedUri;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(selectedUri);
                            assetTask.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            // A missing asset clears the task and pending item and posts the
                            // failure runnable.
                            e.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                Runnable r = new Audio188218TrackInfoFailedRunnable(this);
                                handler.post(r);
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(infoCallback);
                        infoTask = remoteTask;
                        remoteTask.execute(new String[]{selectedItem.uri});
                    }
                }
            } else if (handler != null) {
                Runnable r = new Audio188218TrackInfoFailedRunnable(this);
                handler.post(r);
            }
        }
    }

    /**
     * Creates dialog 2, the track-info alert whose OK and cancel clear showingTrackInfo, and
     * dialog 3, an indeterminate progress dialog whose cancel stops the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                int layout = R.layout.audio_track_info;
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(layout, null);
                int infoTitle = R.string.track_info_dialog_title;
                DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(infoTitle).setView(trackInfoView).setPositiveButton(android.R.string.ok, okClickListener).setOnCancelListener(cancelListener).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                int dialogString = R.string.getting_track_info;
                String getTrackInfoString = getString(dialogString);
                progressDialog.setMessage(getTrackInfoString);
                boolean indeterminateProgress = true;
                progressDialog.setIndeterminate(indeterminateProgress);
                DialogInterface.OnCancelListener progressCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        int dialogId = 3;
                        // Cancelling removes the dialog only while a task is set; removeDialog
                        // makes the next showDialog(3) build a fresh one.
                        if (infoTask != null) {
                            boolean mayInterruptIfRunning = true;
                            infoTask.cancel(mayInterruptIfRunning);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(dialogId);
                        }
                    }
                };
                progressDialog.setOnCancelListener(progressCancelListener);
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Clears the task and pending item, then on the handler's thread removes the progress dialog,
     * fills the info fields and shows dialog 2. Artist, album and year are set empty, so those
     * rows stay hidden on this path.
     */
    private void showTrackInfo(final AudioItem selectedItem, final ShoutcastInfo shoutcastInfo) {
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    int dialogId = 3;
                    removeDialog(dialogId);
                    String shoutcast;
                    // Stream info counts as present unless it is null or the ShoutcastInfo.empty()
                    // instance itself, compared by reference. With item title "Radio" and song
                    // "Tune" the title becomes "Radio", two line separators, then "Tune"; a
                    // nonzero status reads as online, followed by listener, peak, maximum and
                    // bitrate lines.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = selectedItem.title + lineSep + lineSep + shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = selectedItem.title;
                        }

                        boolean up = shoutcastInfo.status != 0;
                        int statusStringId = up ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        String statusPre = getString(statusStringId);
                        shoutcast = statusPre + lineSep;

                        String currentListenersText = getString(R.string.metadata_current_listeners,
                                Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners));
                        shoutcast += currentListenersText + lineSep;

                        String peakListenersText = getString(R.string.metadata_peak_listeners,
                                Integer.valueOf(shoutcastInfo.peakListeners));
                        shoutcast += peakListenersText + lineSep;

                        String maxListenersText = getString(R.string.metadata_max_listeners,
                                Integer.valueOf(shoutcastInfo.maxListeners));
                        shoutcast += maxListenersText + lineSep;

                        String bitrateText = getString(R.string.metadata_bitrate,
                                Integer.valueOf(shoutcastInfo.bitrate));
                        shoutcast += bitrateText;
                    } else {
                        trackInfoTitle = selectedItem.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The description comes from the item itself, whatever the stream info says.
                    trackInfoDescription = selectedItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBadUrl(selectedItem.uri);
                }
            };
            handler.post(r);
        }
    }

    /**
     * Package-level entry points that let the info listener and runnable classes change this
     * activity's private fields.
     */
    static void showTrackInfo(Audio188218 owner, AudioItem selectedItem, ShoutcastInfo shoutcastInfo) {
        owner.showTrackInfo(selectedItem, shoutcastInfo);
    }

    static void clearTrackInfoTask(Audio188218 owner) {
        owner.infoTask = null;
    }

    static void resetTrackInfoScroll(Audio188218 owner) {
        owner.trackInfoScrollY = 0;
    }

    static void clearPendingTrackInfoItem(Audio188218 owner) {
        owner.pendingInfoItem = null;
    }

    // Hands the freshly loaded playlist to the audio service, keeping the current track if it is the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Gives the service the new list. If the service holds a list that neither matches the
        // current playlist nor is the same list as the new one, nothing changes. Otherwise, when
        // they do not match, the new list's index is set to the service's current track, and the
        // service's state is copied before the handover. Both callers assign the field first, so
        // playlist and newPlaylist are one object here.
        if (audioService != null && newPlaylist != null) {
            Playlist svcPl = audioService.getPlaylist();
            if (svcPl != null) {
                // The consistency hook runs before the lists are compared.
                Playlist.checkConsistency();
                if (!svcPl.matches(playlist)) {
                    if (!svcPl.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = svcPl.getCurrentIndex();
                    // Example: if the service's index 4 no longer holds its current item, that
                    // item is searched in the new list by identity, then by URI; found at 6, index
                    // 6 becomes current, while -1 is invalid and leaves the index unchanged.
                    if (index == -1 || !AudioItem.areSame(svcPl.getItem(index), audioService.getCurrentItem())) {
                        AudioItem selected = audioService.getCurrentItem();
                        if (selected != null) {
                            index = newPlaylist.indexOf(selected);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(selected.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Acts on player broadcasts only while the service holds this playlist, updating the title,
     * seek bar, times, buttons and blink to match.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean thisPlaying = isThisPlaylistPlaying();
            if (!thisPlaying) {
                return;
            }

            String stateChanged = "com.mivorio.dev455392.app663027.broadcast.STATE_CHANGED";
            boolean sameAction = stateChanged.equals(action);
            if (sameAction) {
                String currentStateText = intent.getStringExtra("com.mivorio.dev455392.app663027.extra.STATE");
                intent.getIntExtra("com.mivorio.dev455392.app663027.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState currentState = AudioService.PlaybackState.valueOf(currentStateText);

                switch (currentState) {
                    // Preparing shows the new title with the pause button and resets the position
                    // to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped resets position and buttons and blanks a title other than "no
                    // track".
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing does a full redraw, which also restarts the progress loop.
                    case Playing:
                        refreshPlayerState();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    // Paused shows the play button and a blinking time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state broadcast.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                String positionChanged = "com.mivorio.dev455392.app663027.broadcast.POSITION_CHANGED";
                sameAction = positionChanged.equals(action);
                if (sameAction) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev455392.app663027.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        String seekPositionText = TimeFormat.format(seekPosition);
                        setCurrentTime(seekPositionText);
                    }
                } else {
                    String nowPlaying = "com.mivorio.dev455392.app663027.broadcast.NOW_PLAYING_TEXT_CHANGED";
                    sameAction = nowPlaying.equals(action);
                    if (sameAction) {
                        String nowPlayingText = intent.getStringExtra("com.mivorio.dev455392.app663027.extra.NOW_PLAYING_TEXT");
                        // An empty text reads as "no track"; a non-empty text that arrives while
                        // the service is stopped and another title is already shown becomes an
                        // empty title.
                        if (nowPlayingText != null && nowPlayingText.length() != 0) {
                            if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                                    && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        } else {
                            nowPlayingText = getString(R.string.no_track);
                        }
                        setTrackTitle(nowPlayingText);
                    } else {
                        // TRACK_CHANGED changes nothing here; ERROR shows its message as the
                        // title.
                        String trackChanged = "com.mivorio.dev455392.app663027.broadcast.TRACK_CHANGED";
                        sameAction = trackChanged.equals(action);
                        if (!sameAction) {
                            String errorAction = "com.mivorio.dev455392.app663027.broadcast.ERROR";
                            sameAction = errorAction.equals(action);
                            if (sameAction) {
                                String errorMessage = intent.getStringExtra("com.mivorio.dev455392.app663027.extra.ERROR_MESSAGE");
                                if (errorMessage != null) {
                                    setTrackTitle(errorMessage);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String setRingtoneAction = "com.mivorio.dev455392.app663027.SetRingtoneService.RINGTONE_SET";
            boolean same = setRingtoneAction.equals(action);
            if (!same) {
                String errorAction = "com.mivorio.dev455392.app663027.SetRingtoneService.ERROR";
                errorAction.equals(action);
            }
        }
    }

    /**
     * Adopts playlists the manager loaded or expanded, falls back to expansion when loading fails,
     * and stops the refresh progress when an expansion finishes or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String loadedAction = "com.mivorio.dev455392.app663027.Audio188218.PlaylistManager.broadcast.PLAYLIST_LOADED";
            boolean equal = loadedAction.equals(action);
            if (equal) {
                // Computed before the field is replaced, so it compares the service's list with
                // the old playlist; it is also true when the service has no list.
                boolean servicePlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Modes are read before the switch because the getters can fall back to the old
                // playlist's modes.
                Playlist.RepeatMode currentRepeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode currentShuffleMode = getShuffleModeSetting();
                Playlist newPlaylist = Audio188218_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    Playlist.ShuffleMode playlistShuffleMode = getShuffleModeSetting();
                    updateShuffleIndicator(playlistShuffleMode);

                    Playlist.RepeatMode playlistRepeatMode = getRepeatModeSetting();
                    updateRepeatIndicator(playlistRepeatMode);

                    // The loaded list is written back to the manager's file at once.
                    savePlaylist();

                    // A service that held the old list or none takes the new one again after
                    // syncServicePlaylist.
                    if (servicePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    refreshPlayerState();

                    if (audioService != null && isThisPlaylistPlaying()) {
                        AudioService.PlaybackState wasState = audioService.getState();
                        boolean paused = wasState == AudioService.PlaybackState.Paused;
                        if (paused) {
                            if (timeBlinker != null) {
                                timeBlinker.start();
                            }
                        }
                    }
                }

            } else {
                String notLoadedAction =
                        "com.mivorio.dev455392.app663027.Audio188218.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
                boolean notLoaded = notLoadedAction.equals(action);
                if (notLoaded) {
                    // A failed load rebuilds the list from the resource arrays.
                    expandPlaylist();
                } else {
                    String expandedActionText =
                            "com.mivorio.dev455392.app663027.Audio188218.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
                    boolean expanded = expandedActionText.equals(action);
                    // Same adoption as a load, without saving, and the refresh progress stops even
                    // when no new list is available.
                    if (expanded) {
                        boolean servicePlaylist = audioService != null &&
                                (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                        Playlist.RepeatMode currentRepeatMode = getRepeatModeSetting();
                        Playlist.ShuffleMode currentShuffleMode = getShuffleModeSetting();
                        Playlist newPlaylist = Audio188218_PlaylistManager.getCurrentPlaylist();
                        if (newPlaylist != null) {
                            playlist = newPlaylist;
                            playlist.repeatMode = currentRepeatMode;
                            playlist.shuffleMode = currentShuffleMode;

                            syncServicePlaylist(playlist);

                            refreshPlaylistView();

                            Playlist.ShuffleMode playlistShuffleMode = getShuffleModeSetting();
                            updateShuffleIndicator(playlistShuffleMode);

                            Playlist.RepeatMode playlistRepeatMode = getRepeatModeSetting();
                            updateRepeatIndicator(playlistRepeatMode);

                            if (servicePlaylist) {
                                audioService.setPlaylist(playlist);
                                audioService.retryCount = 0;
                            }
                        }

                        hideRefreshAction();
                    } else {
                        String savedAction =
                                "com.mivorio.dev455392.app663027.Audio188218.PlaylistManager.broadcast.PLAYLIST_SAVED";
                        boolean saved = savedAction.equals(action);
                        if (!saved) {
                            String errorAction =
                                    "com.mivorio.dev455392.app663027.Audio188218.PlaylistManager.broadcast.ERROR";
                            boolean error = errorAction.equals(action);
                            if (error) {
                                // The status extra is a PlaylistStatus name; only ERROR_EXPANDING
                                // has an effect.
                                String currentError = intent.getStringExtra("com.mivorio.dev455392.app663027.PlaylistManager.extra.STATUS");
                                if (currentError != null) {
                                    PlaylistStatus status = PlaylistStatus.valueOf(currentError);
                                    switch (status) {
                                        case ERROR_EXPANDING:
                                            hideRefreshAction();
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int pColor, int pTextColor) {
        // -1 means no toolbar color: the controls keep their background and applyTheme(-1) looks
        // up the theme's text color.
        if (pColor != -1) {
            toolbarColor = pColor;

            int controlsId = R.id.music_controls;
            LinearLayout controls = (LinearLayout) findViewById(controlsId);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(pTextColor);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio188218_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private int toolbarColor;
    /**
     * Starting colors, used until applyTheme sets them in onCreate.
     */
    private int themeColor = -536870913;
    private int tintColor = -536870913;

    /**
     * Picks themeColor from the given text color or the toolbar theme, and tintColor as that
     * theme's secondary text color with themeColor as default. Playback buttons and labels get
     * themeColor and the shuffle and repeat indicators tintColor; updateShuffleIndicator and
     * updateRepeatIndicator later switch active modes to themeColor.
     */
    private void applyTheme(int textColor) {

        if (textColor == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
            }
        } else {
            themeColor = textColor;
        }

        // Without a toolbar theme, tintColor equals themeColor.
        tintColor = themeColor;
        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId), themeColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView track_title = (TextView) findViewById(R.id.track_title);
        if (track_title != null) {
            track_title.setTextColor(themeColor);
        }

        TextView time_current = (TextView) findViewById(R.id.time_current);
        if (time_current != null) {
            time_current.setTextColor(themeColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView time_total = (TextView) findViewById(R.id.time_total);
        if (time_total != null) {
            time_total.setTextColor(themeColor);
        }
    }

    // Reconciles the cache service's per-track state with the playlist and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Owning activity, set by startCacheSync before execute; the background thread reads its
         * playlist and service fields directly.
         */
        Audio188218 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // Rows are redrawn only when the task changed something and was not cancelled.
            Boolean changed = (Boolean) result;
            boolean cancelled = isCancelled();
            if (!cancelled && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Reconciles each playlist item that has a cache entry. A downloaded flag without an
         * available file is cleared; a DOWNLOADED state without the flag gains it when the file
         * exists or reverts to NONE; a QUEUED item is downloaded while connected; a PLAYING or
         * STREAMING mark on any but the service's current track becomes STOPPED. Without the
         * player service only the file checks run.
         */
        @Override
        protected Object doInBackground(Object[] objArr) {
            Playlist currentPlaylist = activity.playlist;
            boolean updated = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean audioCacheAvailable = NetworkState.isCacheAvailable();
                boolean connected = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean audioServicePlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another list, playingItem is AudioItem.empty();
                    // isPlayingTrack then has no effect, because each use of it also needs
                    // audioServicePlaying.
                    AudioItem playingItem = audioServicePlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String downloadUri = audioItem.uri;
                        boolean isPlayingTrack = audioItem.isSameAs(playingItem);
                        if (activity.audioCacheService.containsItem(downloadUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(downloadUri);
                            if (cacheItem.downloaded) {
                                // Example: an entry flagged as downloaded while the cache is
                                // unavailable or its file is gone loses the flag, and the rows are
                                // redrawn after the task.
                                if (!(audioCacheAvailable && activity.cachedFileExists(downloadUri))) {
                                    activity.audioCacheService.setItemFlag(downloadUri, false);
                                    updated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (audioCacheAvailable && activity.cachedFileExists(downloadUri)) {
                                    activity.audioCacheService.setItemFlag(downloadUri, true);
                                } else {
                                    activity.audioCacheService.setItemState(downloadUri, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                            CacheItem.CacheState itemState = cacheItem.state;
                            // Queued downloads resume only with a connection, and never for live
                            // streams or items that are not downloadable.
                            if (connected && itemState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.download(audioItem.uri);
                                }
                            } else if ((itemState == CacheItem.CacheState.PLAYING
                                    || itemState == CacheItem.CacheState.STREAMING)
                                    && (!audioServicePlaying || !isPlayingTrack)) {
                                activity.audioCacheService.setItemState(downloadUri, CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }
                        // The service's current track is marked STREAMING or PLAYING while
                        // playing, PAUSED while paused, and left alone otherwise; this runs even
                        // for items without a cache entry.
                        if (audioServicePlaying && isPlayingTrack) {
                            CacheItem.CacheState playState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    playState = CacheItem.CacheState.STREAMING;
                                } else {
                                    playState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                playState = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService.setItemState(downloadUri, playState);
                            updated = true;
                        }
                    }
                } else {
                    // Service-less pass: the same file checks as above, skipping items without a
                    // cache entry or without anything to fix.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String downloadUri = audioItem.uri;
                        if (!activity.audioCacheService.containsItem(downloadUri)) {
                            continue;
                        }
                        CacheItem cacheItem = activity.audioCacheService.getItem(downloadUri);
                        if (cacheItem.downloaded) {
                            if (audioCacheAvailable && activity.cachedFileExists(downloadUri)) {
                                continue;
                            }
                            activity.audioCacheService.setItemFlag(downloadUri, false);
                        } else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }
                            if (audioCacheAvailable && activity.cachedFileExists(downloadUri)) {
                                activity.audioCacheService.setItemFlag(downloadUri, true);
                            } else {
                                activity.audioCacheService.setItemState(downloadUri, CacheItem.CacheState.NONE);
                            }
                        }
                        updated = true;
                    }
                }
            }
            // The Boolean is unboxed in onPostExecute.
            return updated;
        }
    }
}
