/*
 * Shows a playlist of audio tracks in a list with play, pause, skip, shuffle and repeat controls,
 * and drives a separate AudioService for playback and an AudioCacheService for downloads and
 * cached files. The playlist is either built at once from resource arrays or requested from
 * Audio18554-style manager service Audio188554_PlaylistManager through LOAD and EXPAND intents,
 * whose results come back as local broadcasts handled by PlaylistManagerReceiver. onStart binds
 * both services and registers three receivers, and onStop undoes all of it, so every service call
 * must cope with a null or stale service reference. Service state changes arrive through
 * AudioServiceReceiver and update the seek bar, title text and play/pause buttons. Shuffle and
 * repeat modes saved in SharedPreferences take priority over the playlist's own, and a pending
 * code/position pair carries a context-menu choice across the permission dialogs that precede
 * setting a ringtone.
 */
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
import android.support.v7.app.AlertDialog;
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
 * Acts as its own click listener for the control buttons and as the PlaylistAdapter callback for
 * row taps and row context menus, so the adapter reports back into onTrackSelected and
 * onCreateRowContextMenu.
 */
public class Audio188554 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean logEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the current theme is the
     * "material" one.
     */
    private static MivorioActivity.MaterialThemeChecker themeHelper = new MivorioActivity.MaterialThemeChecker();
    /**
     * Last primary colour received in onToolbarSwatchReady, painted as the background of the music
     * controls bar.
     */
    private int toolbarSwatch;
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    /**
     * A primary of -1 means no swatch, so the controls bar keeps its colour; primaryDark is passed
     * on even when it is -1, which makes applyToolbarTint derive the tint from the toolbar theme
     * instead.
     */
    @Override
    protected void onToolbarSwatchReady(int primary, int primaryDark) {
        if (primary != -1) {
            toolbarSwatch = primary;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatch);
            }
        }

        applyToolbarTint(primaryDark);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio188554_activity_title);
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    /**
     * Up navigation to a parent is offered only under the material theme.
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isTheme(this, "material");
    }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected void onUserLeaveHint() {
    }
    /**
     * Resource id of the app name, resolved once in onCreate while still -1; used as the fallback
     * text when sharing has nothing else to say.
     */
    int appNameRes = -1;
    /**
     * Which sound type a pending "set as" request is for: 1 ringtone, 2 notification, 3 alarm,
     * matching the context-menu group ids; -1 when nothing is pending. It doubles as the
     * permission request code, so onRequestPermissionsResult can map the answer back.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist row position of the pending "set as" request, or -1; kept in a field because the
     * position must survive a settings screen and a permission dialog before it is used.
     */
    private int permissionRequestValue = -1;
    /**
     * Request code 50 is the return from the system write-settings screen opened by
     * requestWriteSettingsPermission. resultCode is not used; canWriteSettings reads the real
     * permission state, so returning without granting simply drops the pending request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        switch (requestCode) {
            case 50:
                // With write-settings now granted and a request still pending, the flow continues
                // to the storage-permission step with the same code and position, e.g. code 3 and
                // position 7 lead to setMediaAsType(7, TYPE_ALARM) once storage is also granted.
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && permissionRequestValue != -1) {
                        ensureStoragePermissionAndSet(permissionRequestCode, permissionRequestValue);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionRequestValue = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Second step of setting a track as a ringtone, notification or alarm sound, reached after
     * write-settings is granted. It stores the code and position first so the asynchronous dialog
     * and permission callbacks can read them. With storage permission already granted it applies
     * the sound at once and clears the pending pair; otherwise it asks for permission, either
     * behind an explanation dialog or directly.
     */
    private void ensureStoragePermissionAndSet(int permissionCode, int setAsValue) {
        permissionRequestCode = permissionCode;
        permissionRequestValue = setAsValue;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The user denied the permission before, explain why it is needed.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored code rather than the parameter, which is
                                        // the same value, so the answer reaches the matching case
                                        // 1, 2 or 3 in onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Audio188554.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionRequestValue = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionRequestValue = -1;
                            }
                        });
            } else {
                // The request code is the sound type code, so codes outside 1 to 3 would fall
                // through to the superclass when answered.
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        permissionCode);
            }
        } else {
            // Code 1, 2 or 3 selects the RingtoneManager type; any other code applies nothing, yet
            // the pending pair is still cleared below.
            switch (permissionCode) {
                case 1:
                    setMediaAsType(setAsValue, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setMediaAsType(setAsValue, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setMediaAsType(setAsValue, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionRequestValue = -1;
        }
    }
    /**
     * Answers to the storage request started in ensureStoragePermissionAndSet. The request code
     * picks the sound type and the position comes from permissionRequestValue, which was stored
     * before the request was made.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty result array, which the platform gives when the request is interrupted,
                // counts as a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAsType(permissionRequestValue, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAsType(permissionRequestValue, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAsType(permissionRequestValue, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending pair is cleared on every answer, granted or not, and also for codes handed
        // to the superclass.
        permissionRequestCode = -1;
        permissionRequestValue = -1;
    }
    /**
     * Refreshed from PodcastPreferences at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Placeholder tints until applyToolbarTint, called at the end of onCreate, replaces both with
     * colours from the toolbar theme or swatch.
     */
    private int activeTint = 0xdfffffff;
    private int inactiveTint = 0xdfffffff;
    /**
     * True between onServiceConnected and onStop or a disconnect; audioService itself is not
     * cleared on disconnect.
     */
    private boolean serviceBound = false;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Set as soon as bindService is called and cleared in onStop, so a second onStart or playTrack
     * does not bind again while the connection is still pending.
     */
    private boolean serviceBindRequested = false;
    private boolean cacheServiceBound;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * All four row options and the share menu item are on here; the context menu and the options
     * menu both read these flags.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareMenu = true;
    /**
     * Holds the most recently started sync task, which onStop cancels.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Listens for the result broadcasts of SetRingtoneService; registered in onStart and
     * unregistered in onStop together with the other receivers.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev455392.app663027.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev455392.app663027.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    /**
     * Turns playlist manager results into screen updates. LOADED and EXPANDED both take the
     * manager's current playlist, give it the modes in effect, push it to the service and redraw
     * the list; LOADED also saves it back and refreshes the player controls. NOT_LOADED starts an
     * expansion from the resources, and ERROR with status ERROR_EXPANDING stops the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev455392.app663027.Audio188554.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old playlist before it is replaced. It is true when the
                // service has no playlist or plays one that isSameAs the old one, and false when
                // there is no service, so the later audioService call inside "if (isCurrent)"
                // never sees null.
                boolean isCurrent = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    isCurrent = false;
                }

                // Read before the field changes, so the loaded copy takes the saved preference
                // modes or, failing that, those of the playlist being replaced.
                Playlist.RepeatMode m = currentRepeatMode();
                Playlist.ShuffleMode s = currentShuffleMode();

                Playlist p = Audio188554_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = m;
                    playlist.shuffleMode = s;

                    // The playlist field already holds the new copy here, so syncServicePlaylist
                    // compares the service's playlist against it when deciding whether to carry
                    // over the current track.
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateModeIndicators();

                    // Writes the freshly loaded copy, now carrying the current modes, back through
                    // the manager.
                    savePlaylist();

                    if (isCurrent) {
                        // The service plays this playlist, hand it the newly loaded copy.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlayerControls();

                    // A paused player of this playlist gets the blinking time display back once
                    // the controls are refreshed.
                    if (audioService != null && isServicePlaylistCurrent()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startCurrentTimeBlink();
                    }
                }
            } else if ("com.mivorio.dev455392.app663027.Audio188554.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was found, build it from the resources.
                expandPlaylist();
            } else if ("com.mivorio.dev455392.app663027.Audio188554.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same rule as in the LOADED branch: true with no service playlist or a matching
                // one, false with no service.
                boolean isCurrent = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    isCurrent = false;
                }

                Playlist.RepeatMode m = currentRepeatMode();
                Playlist.ShuffleMode s = currentShuffleMode();

                Playlist p = Audio188554_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = m;
                    playlist.shuffleMode = s;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateModeIndicators();

                    if (isCurrent) {
                        // The service plays this playlist, hand it the newly expanded copy.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // Runs even when the manager returned no playlist, so the spinner started by
                // expandPlaylist always stops on an EXPANDED broadcast.
                stopRefreshAnimation();
            } else if (!"com.mivorio.dev455392.app663027.Audio188554.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev455392.app663027.Audio188554.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR broadcasts reach this branch; SAVED needs no handling.
                String statusName = intent.getStringExtra("com.mivorio.dev455392.app663027.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException if the extra is not the name of a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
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
    /**
     * Inflated once per dialog creation in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Row tap from the adapter. Negative indices are ignored; any other index is played through
     * playTrack.
     */
    @Override
    public final void onTrackSelected(int i) {
        if (i < 0) {
            return;
        }

        playTrack(i);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Always yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    /**
     * Builds the long-press menu for one row. Each entry's group id names the action (6 track
     * info, 1 ringtone, 2 notification, 3 alarm, 4 share) and its item id is the row position,
     * which onContextItemSelected reads back. An invalid position produces a menu with no entries.
     */
    @Override
    public final void onCreateRowContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);

                // Track info is offered only when the row has an item; the "set as" and share
                // entries do not depend on that.
                menu.add(6, position,
                        0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is hidden on devices reporting no telephony, since setMediaAsType would
            // refuse it there anyway.
            if (showRingtoneOption && isPhoneDevice()) {
                menu.add(1, position,
                        0, R.string.audio_context_menu_ringtone);
            }

            if (showNotificationOption) {
                menu.add(2, position,
                        0, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmOption) {
                menu.add(3, position,
                        0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareOption) {
                menu.add(4, position,
                        0, R.string.audio_context_menu_share);
            }
        }
    }
    /**
     * Dispatches on the group id set when the menu entries were added, using the item id as the
     * row position. Groups 1 to 3 go through the write-settings and storage permission chain, 4
     * shares, 6 shows track info, and groups 11 to 19 act on playback or the download cache for
     * that row.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 means the entry carries no row position, so the superclass handles it.
        int contextPosition = item.getItemId();
        if (contextPosition == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent;
        switch (item.getGroupId()) {
            case 1:
                // Write-settings is checked first; only when it is granted does the storage step
                // run, otherwise the settings screen is opened and onActivityResult resumes the
                // chain.
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionAndSet(1, contextPosition);
                    } else {
                        requestWriteSettingsPermission(1, contextPosition);
                    }
                }
                break;
            case 2:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionAndSet(2, contextPosition);
                    } else {
                        requestWriteSettingsPermission(2, contextPosition);
                    }
                }
                break;
            case 3:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionAndSet(3, contextPosition);
                    } else {
                        requestWriteSettingsPermission(3, contextPosition);
                    }
                }
                break;
            case 4:
                if (showShareOption) {
                    // Share text comes from formatNowPlaying, which already wraps the row's title,
                    // album, artist, year and, for remote items, the uri in the listening_to
                    // string.
                    String shareText = "";
                    intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(contextPosition);
                        if (audioItem != null) {
                            shareText = formatNowPlaying(audioItem);

                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        AppDefaults.getAppName(this, appNameRes));
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Only records the item and shows the progress dialog; onPrepareDialog for
            // DIALOG_GETTING_TRACK_INFO is what starts the lookup.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(contextPosition);
                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Both groups play the row just as a tap would.
            case 14:
            case 15:
                playTrack(contextPosition);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Download and then play. A PLAY intent for AudioService is built with the row index,
            // playlist id, manager prefix, title and a PendingIntent that reloads the saved
            // playlist, then wrapped in a service PendingIntent the cache service fires when the
            // download ends. Live streams and non-downloadable items are skipped silently.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(contextPosition);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // A fresh request id keeps this PendingIntent distinct from those of
                        // earlier downloads, so one does not replace another with the same intent.
                        int downloadRequestId = RequestIds.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent autoplayIntent = new Intent("com.mivorio.dev455392.app663027.audio.action.PLAY",
                            null, this, AudioService.class);
                        autoplayIntent.putExtra("com.mivorio.dev455392.app663027.extra.TRACK_INDEX", contextPosition);
                        autoplayIntent.putExtra("com.mivorio.dev455392.app663027.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            autoplayIntent.putExtra("com.mivorio.dev455392.app663027.extra.PLAYLIST_ID",
                                currentPlaylist.id);
                        }
                        autoplayIntent.putExtra("com.mivorio.dev455392.app663027.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio188554_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            autoplayIntent.putExtra("com.mivorio.dev455392.app663027.extra.TITLE", title);
                        }
                        // The playlist reload request travels inside the autoplay intent so the
                        // service can restore this playlist before playing the downloaded track.
                        Intent loadIntent = Audio188554_PlaylistManager.loadIntent(
                            this, "Audio188554_playlist.json");
                        autoplayIntent.putExtra("com.mivorio.dev455392.app663027.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestIds.next(), loadIntent, 0));
                        PendingIntent downloadResultIntent = PendingIntent.getService(this,
                            downloadRequestId, autoplayIntent, 0);
                        if (downloadResultIntent != null) {
                            // A bound cache service takes the request directly; otherwise an
                            // explicit DOWNLOAD intent carries the same uri and autoplay intent,
                            // starting the service if needed.
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(audioItem.uri,
                                    false, true, downloadResultIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev455392.app663027.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev455392.app663027.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev455392.app663027.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev455392.app663027.extra.AUTOPLAY_INTENT",
                                    downloadResultIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only, no autoplay: the same direct-or-intent choice as group 11, with
            // AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(contextPosition);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev455392.app663027.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev455392.app663027.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev455392.app663027.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.download(audioItem.uri);
                        }
                    }
                }
                break;
            // Deletes the row's cached file, directly when the cache service is bound and through
            // a DELETE intent otherwise; no live-stream check applies here.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(contextPosition);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev455392.app663027.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev455392.app663027.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; without one the entry does nothing.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(contextPosition);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Pause acts only when the service plays this playlist and the row is its current
            // track; retries are reset and resume-on-restart is turned off before the pause intent
            // is sent.
            case 16:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(contextPosition)) {
                        audioService.retryCount = 0;
                        audioService.setResumePlayback(false);
                        startService(new Intent(audioService.getPauseAction(),
                            null, Audio188554.this, audioService.getClass()));
                    }
                }
                break;
            // Stop follows the same rule as pause: this playlist, current row only.
            case 17:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(contextPosition)) {
                        audioService.retryCount = 0;
                        audioService.setResumePlayback(false);
                        startService(new Intent(audioService.getStopAction(),
                            null, Audio188554.this, audioService.getClass()));
                    }
                }
                break;
            // Rewinds the row to the start. For the current track of the service's playlist the
            // player seeks to 0 and the cached progress is reset; for any other row only the
            // cached progress is reset, which needs a bound cache service.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // Example: with the service playing row 2 of this playlist, choosing row 2
                    // seeks to 0 and clears its cache progress; choosing row 5 only clears row 5's
                    // cache progress.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(contextPosition)) {
                        audioService.retryCount = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(contextPosition), 0);
                        }

                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(contextPosition), 0);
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
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group reports true, even when a disabled flag or a missing playlist meant
        // nothing was done.
        return true;
    }
    /**
     * Builds the "listening to" text for one item. With a title, the non-empty album, artist and
     * year follow in brackets, comma-separated in that order, and remote items get the uri
     * appended. Example: title "Song", album "A", no artist, year "1999" gives "Song (A, 1999)".
     * Without a title the uri is used, and with neither the string is formatted with an empty
     * name.
     */
    private String formatNowPlaying(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean gotAlbum = album != null && album.length() > 0;
                boolean gotArtist = artist != null && artist.length() > 0;
                boolean gotYear = year != null && year.length() > 0;

                // The bracket is added only if at least one of the three parts is non-empty, so a
                // bare title stays bare.
                if (gotAlbum || gotArtist || gotYear) {
                    title = title + " (";
                    if (gotAlbum) {
                        title = title + album;
                        if (gotArtist) {
                            title = title + ", " + artist;
                        }
                        if (gotYear) {
                            title = title + ", " + year;
                        }
                    } else {
                        if (gotArtist) {
                            title = title + artist;
                            if (gotYear) {
                                title = title + ", " + year;
                            }
                        } else {
                            if (gotYear) {
                                title = title + year;
                            }
                        }
                    }
                    title = title + ")";
                }

                // Remote items also carry their address, e.g. "Song (A)" becomes "Song (A) "
                // followed by the uri.
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + audioItem.uri;
                }
                nowPlaying = title;
            } else {
                // A title-less item falls back to its uri; a null or empty uri leaves nowPlaying
                // empty.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }
        }
        // The result always passes through the listening_to format string, including the
        // empty-name case.
        return getString(R.string.listening_to, nowPlaying);
    }
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean isRetainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * True when startRefreshAnimation ran before the refresh menu item existed;
     * onCreateOptionsMenu then starts the spinner. Saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set when the playlist is expandable and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheApi cacheApi;
    /**
     * Whether the track resource arrays need the manager to expand them; when false the playlist
     * is built directly in onCreate. Expandable playlists are also saved in onStop and reloaded in
     * onRestart.
     */
    private boolean playlistIsExpandable;
    private boolean pendingPlaylistRefresh;
    /**
     * Item whose track info is being fetched; set before the progress dialog is shown, saved as a
     * parcelable across recreation and cleared when the lookup finishes or is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The track info fields are filled by fillTrackInfo, saved and restored through the instance
     * bundle, and read by onPrepareDialog to show or hide each section.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the track info dialog, restored by a post in onPrepareDialog so it
     * applies after layout.
     */
    int trackInfoScrollY;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; several branches
     * compare it with the no_track string to decide whether to overwrite it.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Current phase of the blinking time display; the blink runnable flips it on each tick.
     */
    private boolean textBlinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the thread that created it, the UI
     * thread.
     */
    private final Handler handler = new Handler();

    /**
     * Shared preferences file holding the shuffle and repeat modes; list position and playlist
     * state go to getPreferences, a separate per-activity file.
     */
    static final String PREFS_FILENAME = "com.mivorio.dev455392.app663027.AudioActivity";
    private static final String PLAYER_STATE_PREFERENCE_NAME = "playerState";
    private static final String PLAYLIST_STATE_PREFERENCE_NAME = "currentTrack";
    private static final String REPEAT_MODE_PREFERENCE_NAME = "REPEAT_MODE";
    private static final String SHUFFLE_MODE_PREFERENCE_NAME = "PLAYLIST_MODE";

    /**
     * Key for the first fully visible row, written by saveListPosition and read by
     * restoreListPosition.
     */
    private static final String LIST_STATE_PREFERENCE_NAME = "listIndex";

    /**
     * Stream uri whose info lookup is treated as failed; saved across recreation, and
     * onPrepareDialog skips the network lookup for it.
     */
    volatile String lastBadUrl;

    /**
     * Sets up the controls and list, restores saved dialog and status state, reads a requested
     * auto-play track, then gets a playlist in one of three ways: reuse the one the manager is
     * busy with, ask the manager to load a saved copy, or build it from resources at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers all three receivers with this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Audio188554_activity_title);

        // The controls bar is a ViewStub; it is inflated from the music_controls layout, and
        // setInflatedId(View.NO_ID) keeps the inflated view's own id rather than replacing it. If
        // inflation yields nothing the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Wire button listeners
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
        ImageButton shuffleModeButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleModeButton != null) {
            shuffleModeButton.setOnClickListener(this);
        }
        ImageButton repeatModeButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatModeButton != null) {
            repeatModeButton.setOnClickListener(this);
        }

        // The recycler view is used without a null check, so the audio_main layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Rows do not change the list's own size, so adapter changes skip a full relayout of the
        // RecyclerView.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app name resource is looked up only while the field still holds -1.
        if (appNameRes == -1) {
            appNameRes = AppDefaults.getAppNameResId(this);
        }

        boolean shouldGetLatestMetadata;

        // A visible track info dialog or a lookup in progress at save time both set
        // shouldGetLatestMetadata, which later forces a zero cache age for the playlist load.
        if (savedInstanceState != null) {
            shouldGetLatestMetadata = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = shouldGetLatestMetadata;

            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // Track info was being loaded when the state was saved.
            if (pendingTrackInfoItem != null) {
                shouldGetLatestMetadata = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These flags restore the refresh menu item and spinner state after recreation.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            shouldGetLatestMetadata = false;
        }

        Intent intent = getIntent();
        // autoPlayTrack stays -1 unless the intent asks for a track. The track is played once both
        // the playlist and the service are ready, in refreshList or in onServiceConnected,
        // whichever comes last; a recreated screen does not ask again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // pendingPlaylistRefresh starts false on every creation.
        pendingPlaylistRefresh = false;
        if (Audio188554_PlaylistManager.isLoadingOrExpanding(this)) {
            // The manager is already busy, don't start another load or expansion.
            if (savedInstanceState == null) {
                // On a fresh start the expandable check is repeated, since no saved state carries
                // it.
                playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Audio188554_track_types, R.array.Audio188554_track_files);
                needRefreshAction = playlistIsExpandable;
            }

            // Only an expansion shows the spinner; a plain load does not.
            if (Audio188554_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
            // Until the manager's result arrives, the screen lists the playlist that the manager
            // holds.
            playlist = Audio188554_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                refreshList();
            }
        } else {
            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Audio188554_track_types, R.array.Audio188554_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;

                // One day: 24 * 60 * 60 * 1000 = 86,400,000 ms is the largest age accepted for a
                // saved playlist.
                long cacheTTL = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || shouldGetLatestMetadata) {
                    // Track info was shown or being loaded, don't accept cached metadata.
                    cacheTTL = 0;
                }

                loadPlaylistWithMaxAge(cacheTTL);
            } else {
                // Non-expandable resources give a playlist at once, so the list is shown without
                // waiting for any broadcast.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio188554/playlist_4";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio188554_track_files, R.array.Audio188554_track_titles,
                        R.array.Audio188554_track_descriptions, R.array.Audio188554_track_types);
                // The built playlist takes the saved modes, and its owner class name is this
                // activity's.
                resourceBuilder.updateMode = Playlist.UpdateMode.AUTOMATIC;
                resourceBuilder.shuffleMode = currentShuffleMode();
                resourceBuilder.repeatMode = currentRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                refreshList();
            }
        }

        // Control the OS volume with the buttons
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad goes into R.id.contentAdLayout; onDelayedAdLoad repeats the same call.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
            .getDefaultDisplay();
        // The screen rotation at creation is recorded in lastRotation.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarTint take the tint from the toolbar theme until a swatch arrives.
        applyToolbarTint(-1);
    }

    /**
     * Managed dialogs: DIALOG_TRACK_INFO is built once with an empty view and filled in
     * onPrepareDialog each time it is shown; DIALOG_GETTING_TRACK_INFO is an indeterminate
     * progress dialog whose preparation starts the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                {
                    // Cancelling this dialog stops the lookup with interruption and removes the
                    // dialog, so the next request builds and prepares a fresh one.
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            // With no task running, cancelling only dismisses the dialog and the
                            // pending item stays set.
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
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

    /**
     * Binds the playback and cache services if not already bound, registers the three local
     * receivers and refreshes the controls. Each receiver is created only while its field is null,
     * and onStop nulls them, so there is one registration per start.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The player type is re-read on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding uses a START action intent for AudioService with player type 0.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev455392.app663027.audio.action.START", null,
                Audio188554.this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev455392.app663027.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start unless the flag says it is still bound.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app663027.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev455392.app663027.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev455392.app663027.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev455392.app663027.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev455392.app663027.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app663027.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev455392.app663027.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app663027.Audio188554.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev455392.app663027.Audio188554.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev455392.app663027.Audio188554.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev455392.app663027.Audio188554.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev455392.app663027.Audio188554.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs before the service connects, so at this point the controls usually show the
        // disabled, no-track state; onServiceConnected refreshes them again.
        updatePlayerControls();
    }

    // Restarts an expansion or load that may have been interrupted while stopped.
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are reloaded. A status of EXPANDED re-expands from the
        // resources; SAVED loads the saved copy with the one-day maximum age; any other status
        // leaves the playlist as it is.
        if (playlistIsExpandable) {
            AdHelper.onActivityRestart();

            PlaylistStatus status = Audio188554_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long cacheTTL = 24 * 60 * 60 * 1000;
                loadPlaylistWithMaxAge(cacheTTL);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running track info lookup with interruption and drops the service reference before
     * the activity is torn down.
     */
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
    public Object onRetainCustomNonConfigurationInstance() {
        isRetainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * The list position and playlist state are written on each pause, so they survive the activity
     * being killed while in the background.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();
        isRetainingInstance = false;
    }
    /**
     * Track index requested by the launching intent's "AutoPlayTrack" extra, or -1. Read only on a
     * fresh start and reset to -1 once refreshList or onServiceConnected has acted on it.
     */
    private int autoPlayTrack = -1;
    /**
     * Stores the track info state, dialog flags, refresh flags and status text that onCreate reads
     * back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // no offset is written and onCreate restores 0.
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
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }
    /**
     * Polls the service once a second while it plays, moving the seek bar and current time. It
     * stops rescheduling itself as soon as the service is not playing, so updatePlayerControls
     * must post it again when playback resumes.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    // A position of -1 from the service is shown as "0:00", while the bar is given
                    // -1 as is.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    // Rescheduled on the seek bar's own message queue, 1000 ms ahead.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Handles the control buttons. Play hands this playlist to the service and starts its current
     * track; prev and next go to the service when it plays this playlist and otherwise only move
     * the selection in the local playlist; the mode buttons cycle shuffle and repeat.
     */
    @Override
    public void onClick(View v) {
        Intent intent;

        if (v == null) {
            return;
        }

        switch (v.getId()) {
        case R.id.play:
            if (audioService != null) {
                // Pressing play always makes this playlist the service's playlist, even if it was
                // playing another one.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                intent = new Intent(audioService.getPlayAction(),
                    null, Audio188554.this, audioService.getClass());
                // Starts at the playlist's current index, or index 0 when there is no playlist.
                intent.putExtra("com.mivorio.dev455392.app663027.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev455392.app663027.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
            break;
        case R.id.pause:
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(),
                    null, Audio188554.this, audioService.getClass());
                startService(intent);
            }
            break;
        case R.id.stop:
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(),
                    null, Audio188554.this, audioService.getClass());
                startService(intent);
            }
            break;
        // When the service is on another playlist or absent, prev only moves the local selection
        // and redraws the list; no sound plays.
        case R.id.prev:
            if (isServicePlaylistCurrent()) {
                intent = new Intent(audioService.getPreviousAction(),
                    null, Audio188554.this, audioService.getClass());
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
            break;
        case R.id.next:
            if (isServicePlaylistCurrent()) {
                intent = new Intent(audioService.getNextAction(),
                    null, Audio188554.this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            break;
        // Shuffle toggles between SEQUENTIAL and SHUFFLE, judged from the saved mode first.
        case R.id.indicator_shuffle:
            if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            break;
        // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
        // new mode.
        case R.id.indicator_repeat:
            Playlist.RepeatMode repeatMode = currentRepeatMode();
            switch (repeatMode) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                    getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                    getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF,
                    getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
            break;
        default:
            break;
        }
    }

    /**
     * Maps a RingtoneManager type to its user-facing label for error toasts.
     */
    private String getRingtoneTypeLabel(int type) {
        int resId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            // Callers here pass only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM; any other
            // value throws.
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }
    /**
     * Ids for the managed dialogs created in onCreateDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Lookup currently running for the track info dialog, or null; cancelled from the progress
     * dialog and in onDestroy.
     */
    MetadataLoadTask trackInfoTask;

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service. They are
     * active only when the service plays this playlist; otherwise everything resets to "0:00" and
     * the no_track title.
     */
    private void updatePlayerControls() {
        // Looked up afresh on each call because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Both checks matter: a bound service playing a different playlist leaves the controls
            // disabled here.
            if (audioService != null && isServicePlaylistCurrent()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's now-playing text replaces the title only when there is no
                    // title view yet, no status text or the no_track placeholder, so an error
                    // message already shown is kept.
                    if (trackTitleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String posText;
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        posText = TimeFormat.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        posText = "0:00";
                    }
                    setCurrentTimeText(posText);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on every call. Only user drags seek, and only while the
                // service still plays this playlist; the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isServicePlaylistCurrent()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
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
                // The list is also redrawn so rows stop showing any playing state.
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
     * Turns an item and its optional Shoutcast data into the text fields of the track info dialog.
     * Artist, album and year are always cleared, so their sections stay hidden in this dialog.
     */
    private void fillTrackInfo(AudioItem audioItem, ShoutcastInfo shoutcastInfo) {
        String shoutcastText;
        // The comparison with ShoutcastInfo.empty() is by reference, so only that exact instance
        // counts as having no data.
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String newline = System.getProperty("line.separator");
            // A non-empty song title is placed after the item title, separated by two line breaks.
            if (shoutcastInfo.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + newline + newline + shoutcastInfo.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }
            // Status is online when the status field is non-zero, followed by current and unique
            // listeners, peak, maximum and bitrate, one per line.
            shoutcastText = getString(shoutcastInfo.status != 0 ?
                R.string.metadata_status_online : R.string.metadata_status_offline) +
                newline +

                getString(R.string.metadata_current_listeners,
                    shoutcastInfo.currentListeners,
                    shoutcastInfo.uniqueListeners) +
                newline +

                getString(R.string.metadata_peak_listeners,
                    shoutcastInfo.peakListeners) +
                newline +

                getString(R.string.metadata_max_listeners,
                    shoutcastInfo.maxListeners) +
                newline +

                getString(R.string.metadata_bitrate,
                    shoutcastInfo.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }
    /**
     * Called when a lookup ends with data. It clears the task and pending item at once, and posts
     * the dialog change to the UI-thread handler.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            // The progress dialog is removed, not only dismissed, so the next request creates and
            // prepares a new one.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    fillTrackInfo(audioItem, shoutcastInfo);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    differsFromLastBadUrl(audioItem.uri);
                }
            });
        }
    }
    void clearTrackInfoTask() {
        trackInfoTask = null;
    }
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }
    void clearPendingTrackInfoItem() {
        pendingTrackInfoItem = null;
    }

    /**
     * Fills the track info dialog from the stored fields, or for the progress dialog starts the
     * matching lookup. Showing the progress dialog again, as after recreation, starts a new lookup
     * for the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each section below is shown only when its text is non-null and non-empty, and
                // hidden, heading and divider line included, otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View heading, line;
                    TextView content;

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    content = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (content != null) {
                            content.setText(trackInfoArtist);
                            content.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (content != null) {
                            content.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    content = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (content != null) {
                            content.setText(trackInfoAlbum);
                            content.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (content != null) {
                            content.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    content = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (content != null) {
                            content.setText(trackInfoYear);
                            content.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (content != null) {
                            content.setVisibility(View.GONE);
                        }
                    }

                    // Display shoutcast information

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    content = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (content != null) {
                            content.setText(trackInfoShoutcast);
                            content.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (content != null) {
                            content.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    content = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (content != null) {
                            content.setText(trackInfoDescription);
                            content.setVisibility(View.VISIBLE);
                            // The scroll restore is posted so it runs after the description text
                            // has been laid out.
                            final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (content != null) {
                            content.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                {
                    // Without a pending item, the failure runnable is posted instead of a lookup.
                    final AudioItem trackItem = pendingTrackInfoItem;
                    if (trackItem != null) {
                        // Live streams ask the stream for its info unless their uri equals
                        // lastBadUrl; then a basic info runnable is posted without a network call.
                        if (trackItem.type.isLiveStream()) {
                            // Skip the lookup for the stream url that failed last time.
                            if (differsFromLastBadUrl(trackItem.uri)) {
                                this.pendingTrackInfoItem = trackItem;
                                StreamInfoTask streamInfoTask = new StreamInfoTask(
                                        new TrackInfoDownloadListener(this, trackItem));
                                trackInfoTask = streamInfoTask;
                                streamInfoTask.execute(trackItem.uri);
                            } else {
                                handler.post(new BasicTrackInfoRunnable(this, trackItem));
                            }
                        } else {
                            this.pendingTrackInfoItem = trackItem;
                            InfoCallback listener = new TrackInfoLoadedCallback(this, trackItem);
                            // Asset tracks are opened from the APK's assets and read by
                            // AssetInfoTask; other tracks are read from their uri by
                            // RemoteInfoTask.
                            if (trackItem.isAsset()) {
                                AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                                trackInfoTask = assetInfoTask;
                                try {
                                    String filenameToOpen = trackItem.uri;
                                    // A non-empty playlist folder is prefixed, e.g. folder
                                    // "tracks" and uri "a.mp3" open "tracks/a.mp3".
                                    String assetPath = playlist != null ? playlist.folder : null;
                                    if (assetPath != null && !"".equals(assetPath)) {
                                        filenameToOpen = assetPath + "/" + filenameToOpen;
                                    }
                                    AssetFileDescriptor afd = getAssets().openFd(filenameToOpen);
                                    assetInfoTask.execute(afd);
                                } catch (IOException e) {
                                    // When the asset cannot be opened, the task and pending item
                                    // are dropped and the failure runnable is posted to close the
                                    // progress dialog.
                                    e.printStackTrace();
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    if (handler != null) {
                                        handler.post(new TrackInfoFailedRunnable(this));
                                    }
                                }
                            } else {
                                RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                                trackInfoTask = remoteInfoTask;
                                remoteInfoTask.execute(trackItem.uri);
                            }
                        }
                    } else {
                        if (handler != null) {
                            handler.post(new TrackInfoFailedRunnable(this));
                        }
                    }
                }
                break;
        }
    }

    /**
     * Pins the share item to the action bar when sharing is enabled, and keeps the refresh item
     * only when needRefreshAction is set, starting its spinner now if a start was deferred.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareMenu) {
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

        // The refresh item is kept so startRefreshAnimation can expand it; a null refreshMenuItem
        // makes later starts wait for this method.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    /**
     * Ticks the submenu entries that match the current modes each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleModeMenu = shuffleMenuItem.getSubMenu();
            if (shuffleModeMenu != null) {
                // The shuffle submenu ticks shuffle_mode_off for SEQUENTIAL and shuffle_mode_on
                // for any other mode.
                MenuItem off = shuffleModeMenu.findItem(
                    currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (off != null) {
                    off.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatModeMenu = repeatMenuItem.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode rm = currentRepeatMode();
                // Repeat defaults to repeat_mode_off for any mode other than ONE_TRACK or
                // ALL_TRACKS.
                int id = R.id.repeat_mode_off;
                switch (rm) {
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem repeatMode = repeatModeMenu.findItem(id);
                if (repeatMode != null) {
                    repeatMode.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * Handles the options menu. Entries that set retVal are consumed here; the rest fall through
     * to the superclass, including the shuffle entries, which change the mode but leave retVal
     * false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        boolean retVal = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                retVal = true;
                break;
            case R.id.refresh:
                {
                    // The current scroll position is saved before the playlist is rebuilt, so
                    // refreshList can restore it.
                    saveListPosition();
                    expandPlaylist();

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                retVal = true;
                break;

            case R.id.share:
                {
                    String shareText = "";

                    // A prepared service supplies the now-playing text and, for remote items, the
                    // uri; without one, the playlist's current item is formatted instead, and
                    // failing both, the app name is shared.
                    if (audioService != null && audioService.isPrepared()) {
                        String title = audioService.getNowPlayingText();
                        if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, title);
                        }
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null && audioItem.isRemote()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += audioItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        // Used only when the playlist has a current index, that is, not -1.
                        shareText = formatNowPlaying(playlist.getCurrentItem());
                    }

                    if (shareText.length() == 0) {
                        shareText = getString(R.string.listening_to,
                                AppDefaults.getAppName(this, appNameRes));
                    }

                    intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);

                    startActivity(intent);
                }
                retVal = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat changes need a playlist; without one they are passed to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    retVal = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    retVal = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    retVal = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                        null, Audio188554.this, audioService.getClass());
                    startService(intent);
                }
                retVal = true;
                break;
            default:
                break;

        }

        if (retVal) {
            return retVal;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
    /**
     * Attaches or updates the adapter with the current playlist, restores the scroll position and
     * starts a cache sync. If a track was requested at launch and the service is bound, it is
     * played here, unless the service is already busy with this same playlist.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter; later calls swap the playlist into the existing one.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio188554));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        startCacheSync();

        if (playlist != null && audioService != null) {
            // Plays only when the service is stopped, or paused on a different playlist, so a
            // paused or active track of this playlist is not interrupted. The request is cleared
            // either way.
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                    || (audioService.isPaused() && !isCurrent)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingPlaylistRefresh = false;
            } else if (pendingPlaylistRefresh) {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                    || (audioService.isPaused() && !isCurrent)) {
                    playTrack(0);
                }
                pendingPlaylistRefresh = false;
            }
        }
    }
    /**
     * Asks the manager to load the saved playlist file if it is no older than the given age; the
     * answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylistWithMaxAge(long cacheTTL) {
        Intent loadIntent = new Intent("com.mivorio.dev455392.app663027.Audio188554.PlaylistManager.action.LOAD",
            null, this, Audio188554_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev455392.app663027.PlaylistManager.extra.FILENAME",
            "Audio188554_playlist.json");
        loadIntent.putExtra("com.mivorio.dev455392.app663027.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheTTL);
        startService(loadIntent);
    }
    /**
     * The playlist is set as the manager's current one before the SAVE intent starts, so the
     * service writes this instance to the file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev455392.app663027.Audio188554.PlaylistManager.action.SAVE",
            null, this, Audio188554_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev455392.app663027.PlaylistManager.extra.FILENAME",
            "Audio188554_playlist.json");
        Audio188554_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    // Hands the given playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service plays a playlist that does not match the playlist field and is not the
        // same playlist as the new one, the service is left alone. Otherwise the new copy gets the
        // service's current track and state and becomes the service's playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service copy's current index is kept when it points at the item actually
                    // playing. Otherwise the playing item is searched in the new copy, first as an
                    // item and then by uri; e.g. a playing uri at index 4 in the old copy and
                    // index 2 in the new one selects 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service has a playlist, matching or
                // not.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }
    /**
     * When the playback service connects, the controls are refreshed and this playlist and the
     * service's are reconciled: a service already playing the same playlist keeps its copy and the
     * activity adopts it, a service with none or an empty one receives this playlist, and a
     * service on another playlist is left as it is.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service is taken from the binder's serviceReference, which may yield null; every
            // later use here checks for that.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updatePlayerControls();

            if (audioService != null && isServicePlaylistCurrent()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startCurrentTimeBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Adopting the service's copy means the activity and service share one playlist
                // object, including its current index.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // The service already plays this playlist, use its copy.
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setResumePlayback(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist or an empty one, give it ours.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setResumePlayback(false);
                }

                // Unlike refreshList, a launch request is played here whatever the service state.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingPlaylistRefresh = false;
                } else if (pendingPlaylistRefresh) {
                    playTrack(0);
                    pendingPlaylistRefresh = false;
                }
            }

            updateModeIndicators();
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Once the cache service connects, it is pointed at its data file, this screen's cache file is
     * merged in, and a cache sync starts so the rows show fresh download states.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.setCurrent("audio_cache.dat");
            audioCacheService.mergeCache("Audio188554_cache.dat");
            startCacheSync();
        }

        // Clearing the flag lets the next onStart bind again.
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            cacheApi = null;
        }
    };
    /**
     * Updates the controls from playback broadcasts. Nothing is done unless the service plays this
     * playlist, so broadcasts for another playlist leave this screen untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isServicePlaylistCurrent()) {
                return;
            }

            if ("com.mivorio.dev455392.app663027.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev455392.app663027.extra.STATE");
                intent.getIntExtra("com.mivorio.dev455392.app663027.extra.PLAYER_TYPE", 0);

                // valueOf throws if the STATE extra is missing or not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                // Preparing already shows the pause button and resets the time, before any sound
                // plays.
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
                // On stop the progress resets and the title is emptied unless it already shows the
                // no_track placeholder.
                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopCurrentTimeBlink();
                    if (statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                case Playing:
                    updatePlayerControls();
                    updatePlayPauseButtons(true);
                    stopCurrentTimeBlink();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    startCurrentTimeBlink();
                    break;
                default:
                    break;
                }

                // Every state change redraws the list so the rows can show the new playing state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev455392.app663027.broadcast.POSITION_CHANGED".equals(action)) {
                // Moves the bar and time to the SEEK_POSITION extra, defaulting to 0.
                if (seekBar != null) {
                    int newPosition = intent.getIntExtra("com.mivorio.dev455392.app663027.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);

                    String posText = TimeFormat.format(newPosition);
                    setCurrentTimeText(posText);
                }
            } else if ("com.mivorio.dev455392.app663027.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev455392.app663027.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder; while stopped, non-empty text clears
                // a real title rather than replacing it.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if (!"com.mivorio.dev455392.app663027.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev455392.app663027.broadcast.ERROR".equals(action)) {
                // Error broadcasts show their message in the title line; TRACK_CHANGED has no
                // handling here.
                String text = intent.getStringExtra("com.mivorio.dev455392.app663027.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }
    /**
     * True only with a bound cache service, a non-empty path and a file at the location the cache
     * service gives for it.
     */
    private boolean isFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }
    /**
     * Reconciles the cache service's records for every playlist row with the files on disk and the
     * player's state, in the background. Its result tells onPostExecute whether any record changed
     * and the list needs redrawing. A cancel stops the row loop early.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * Set by startCacheSync before execute; the task reads the activity's playlist and
         * services through it.
         */
        Audio188554 activity;
        @Override
        protected Object doInBackground(Object ... args) {
            boolean notifyNeeded = false;

            // With no playlist or no bound cache service, nothing is checked and the result is
            // false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheAvailable = NetworkState.isCacheAvailable();
                boolean online = NetworkState.isConnected();

                if (activity.audioService != null) {
                    // The playing item is used only when the service plays this playlist;
                    // otherwise AudioItem.empty() stands in so no row counts as current.
                    boolean isCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem =
                        isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    Playlist pl = activity.playlist;
                    int end = pl.size();
                    // Example: a row recorded as PLAYING that is not the service's current item is
                    // set to STOPPED, and the result becomes true so the list is redrawn.
                    for (int i = 0; i < end && !isCancelled(); ++i) {
                        AudioItem audioItem = pl.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String source = audioItem.uri;

                        boolean isCurrentItem = audioItem.isSameAs(currentItem);

                        if (activity.audioCacheService.containsItem(source)) {
                            CacheItem item = activity.audioCacheService.getItem(source);
                            // Items marked downloaded stay so only while the cache is available
                            // and the file present. DOWNLOADED items are marked under the same
                            // condition and otherwise reset to NONE.
                            if (item.downloaded) {
                                if (!(cacheAvailable && activity.isFileAvailable(source))) {
                                    activity.audioCacheService.setItemFlag(source, false);
                                    notifyNeeded = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheAvailable && activity.isFileAvailable(source)) {
                                    activity.audioCacheService.setItemFlag(source, true);
                                } else {
                                    activity.audioCacheService.setItemState(source, CacheItem.CacheState.NONE);
                                }
                                notifyNeeded = true;
                            }

                            // The state was read before the updates above, so a record just reset
                            // from DOWNLOADED to NONE is still judged here with its old state.
                            CacheItem.CacheState state = item.state;
                            // Queued downloads resume only while online, and only for
                            // downloadable, non-live items.
                            if (online && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.download(audioItem.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING)
                                && (!isCurrent || !isCurrentItem)) {
                                activity.audioCacheService.setItemState(source, CacheItem.CacheState.STOPPED);
                                notifyNeeded = true;
                            }
                        }

                        // The current row's record follows the player: STREAMING or PLAYING while
                        // playing, PAUSED while paused, and unchanged otherwise.
                        if (isCurrent && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemState(source,
                                        CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemState(source,
                                        CacheItem.CacheState.PLAYING);
                                }
                                notifyNeeded = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemState(source,
                                    CacheItem.CacheState.PAUSED);
                                notifyNeeded = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the downloaded-file check runs; playing
                    // states are left as they are.
                    Playlist pl = activity.playlist;
                    int end = pl.size();
                    for (int i = 0; i < end && !isCancelled(); ++i) {
                        AudioItem audioItem = pl.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String source = audioItem.uri;
                        if (activity.audioCacheService.containsItem(source)) {
                            CacheItem item = activity.audioCacheService.getItem(source);
                            if (item.downloaded) {
                                if (!(cacheAvailable && activity.isFileAvailable(source))) {
                                    activity.audioCacheService.setItemFlag(source, false);
                                    notifyNeeded = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheAvailable && activity.isFileAvailable(source)) {
                                    activity.audioCacheService.setItemFlag(source, true);
                                } else {
                                    activity.audioCacheService.setItemState(source, CacheItem.CacheState.NONE);
                                }
                                notifyNeeded = true;
                            }
                        }
                    }
                }
            }

            return notifyNeeded;
        }

        @Override
        protected void onPostExecute(Object result) {
            // A cancelled task does not touch the list; otherwise it is redrawn only when a record
            // changed.
            if (!isCancelled() && (Boolean) result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
    /**
     * Starts a new sync each call; only the task stored last is the one onStop cancels.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }
    /**
     * Selects the row in the activity playlist, then, if the adapter has an item there and the
     * service reference is set, hands the playlist to the service and sends PLAY with the index.
     * Without a service only the selection changes.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // The item is taken from the adapter, so an index the adapter cannot resolve skips
        // playback.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setResumePlayback(false);

            Intent startIntent = new Intent(audioService.getPlayAction(),
                    null, Audio188554.this, audioService.getClass());
            startIntent.putExtra("com.mivorio.dev455392.app663027.extra.TRACK_INDEX", position);
            startService(startIntent);
            // Nulling the title view makes the next setTrackTitle look the view up again.
            trackTitleView = null;

            // If the service is not bound yet, binding with the same PLAY intent connects it, and
            // onServiceConnected refreshes the controls; otherwise they are refreshed now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerControls();
            }
        }
    }

    /**
     * The saved preference wins, then the playlist's mode, then the service's, then OFF. Since
     * getSharedPreferences returns a preferences object, the saved value, defaulting to OFF,
     * normally decides.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode mode = savedRepeatMode();
        if (mode != null) {
            return mode;
        }
        if (playlist != null) {
            return playlist.repeatMode;
        }
        if (audioService != null) {
            return audioService.getRepeatMode();
        }
        return Playlist.RepeatMode.OFF;
    }
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode mode = savedShuffleMode();
        if (mode != null) {
            return mode;
        }
        if (playlist != null) {
            return playlist.shuffleMode;
        }
        if (audioService != null) {
            return audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }
    /**
     * Reads the saved repeat name, defaulting to OFF; valueOf throws if the stored text is not a
     * RepeatMode name.
     */
    private Playlist.RepeatMode savedRepeatMode() {
        SharedPreferences p = getPrefs();
        if (p != null) {
            return Playlist.RepeatMode.valueOf(p.getString(
                    REPEAT_MODE_PREFERENCE_NAME, Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }
    /**
     * Private file named PREFS_FILENAME, shared by the shuffle and repeat settings.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
    }
    private Playlist.ShuffleMode savedShuffleMode() {
        SharedPreferences p = getPrefs();
        if (p != null) {
            return Playlist.ShuffleMode.valueOf(p.getString(
                    SHUFFLE_MODE_PREFERENCE_NAME, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }
    /**
     * Applies a shuffle mode to this playlist, reshuffling it when switching to SHUFFLE, then to
     * the service's playlist, updates the indicator, saves the mode and shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's playlist may be the same object as this one, as after onServiceConnected
        // adopts it; the order check then prevents shuffling it a second time.
        Playlist p = audioService != null ? audioService.getPlaylist() : null;
        if (p != null) {
            p.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Only reshuffle the service playlist if it isn't the activity's playlist
                if (playlist != null ? (!p.hasSameOrder(playlist)) : true) {
                    p.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences p2 = getPrefs();
        if (p2 != null) {
            SharedPreferences.Editor prefsEditor = p2.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(SHUFFLE_MODE_PREFERENCE_NAME, shuffleMode.name());
                // commit writes synchronously, so the new mode is stored before the toast shows.
                prefsEditor.commit();
            }
        }

        // Menu selections pass null and show no toast; the button passes a message.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }
    /**
     * Sends the repeat mode to the service, sets it on this playlist, updates the indicator, saves
     * it and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences p = getPrefs();
        if (p != null) {
            SharedPreferences.Editor prefsEditor = p.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(REPEAT_MODE_PREFERENCE_NAME, repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }
    /**
     * Draws both indicators from the effective modes, saved preferences first.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(currentShuffleMode());
        updateRepeatIndicator(currentRepeatMode());
    }
    /**
     * Scrolls to the row saved by saveListPosition in the per-activity preferences, or to row 0
     * when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
        if (p != null) {
            int pos = p.getInt(LIST_STATE_PREFERENCE_NAME, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
    }
    /**
     * Saves the first fully visible row, 0 when none is, together with the playlist's state name
     * and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION, returned when no row is fully visible, is stored as 0.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
            if (p != null) {
                SharedPreferences.Editor prefsEditor = p.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt(LIST_STATE_PREFERENCE_NAME, pos);
                    if (playlist != null) {
                        prefsEditor.putString(PLAYER_STATE_PREFERENCE_NAME,
                            playlist.state.name());
                        prefsEditor.putInt(PLAYLIST_STATE_PREFERENCE_NAME, playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }
    /**
     * Saves an expandable playlist, cancels the cache sync, unbinds both services, unregisters all
     * three receivers and drops cached views, so onStart can set everything up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The save is skipped while the manager is already saving or expanding, to avoid starting
        // a second write of the same file.
        if (playlistIsExpandable && !Audio188554_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both bind flags are cleared so the next onStart binds again; a bind still waiting for
        // its connection is undone as well.
        if (serviceBound || serviceBindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The blink starts again when the service connects to a paused player.
        stopCurrentTimeBlink();
        // These views are found again on the next update, so a recreated layout is not written
        // through stale references.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }
    /**
     * Expands the refresh item's action view when the item exists; otherwise records the request
     * so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        boolean deferStart = true;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            deferStart = false;
        }

        startProgressWhenReady = deferStart;
    }
    /**
     * Clearing the deferred flag also stops a start that was still waiting for the menu.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }
    /**
     * Asks the manager to rebuild the playlist from the track resource arrays and save it
     * afterwards; the result arrives as PLAYLIST_EXPANDED or ERROR. A playlist built only from the
     * name and current modes is set as the manager's current one first, and the refresh spinner
     * starts.
     */
    private void expandPlaylist() {
        Intent loadIntent = new Intent("com.mivorio.dev455392.app663027.Audio188554.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio188554_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio188554/playlist_4";
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = currentRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio188554_PlaylistManager.setCurrentPlaylist(builder.build());

        // The arrays are passed as resource ids, and the manager reads them itself.
        loadIntent.putExtra("com.mivorio.dev455392.app663027.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio188554_track_files);

        loadIntent.putExtra("com.mivorio.dev455392.app663027.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio188554_track_titles);

        loadIntent.putExtra("com.mivorio.dev455392.app663027.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio188554_track_descriptions);

        loadIntent.putExtra("com.mivorio.dev455392.app663027.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio188554_track_types);

        loadIntent.putExtra("com.mivorio.dev455392.app663027.PlaylistManager.extra.FILENAME",
                "Audio188554_playlist.json");

        // SAVE_AFTER_EXPANDING makes the manager write the expanded playlist to the same file that
        // loadPlaylistWithMaxAge reads.
        loadIntent.putExtra("com.mivorio.dev455392.app663027.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(loadIntent);
        startRefreshAnimation();
    }
    /**
     * Screen rotation recorded in onCreate, -1 until then.
     */
    private int lastRotation = -1;
    /**
     * Stores the text in statusText first, so it is kept even while the title view cannot be
     * found.
     */
    private void setTrackTitle(String newTitle) {
        statusText = newTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(newTitle);
        }
    }
    /**
     * The view is looked up lazily and cached; a missing view makes the call a no-op.
     */
    private void setCurrentTimeText(String newText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(newText);
        }
    }
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView!= null) {
            totalTimeView.setText(timeText);
        }
    }
    /**
     * Resets the bar and current time to zero, finding the seek bar first if onStop cleared it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }
    /**
     * True only with a service reference, a playlist and the service playing that same playlist;
     * most control updates and broadcasts are gated on this.
     */
    private boolean isServicePlaylistCurrent() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }
    /**
     * Started when the player is paused on this playlist; stopped on Preparing, Stopped, Playing
     * and in onStop.
     */
    private void startCurrentTimeBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }
    /**
     * Stopping also forces the time visible, so it never stays hidden mid-blink; with no time view
     * cached, the timer keeps running.
     */
    private void stopCurrentTimeBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Each tick shows or hides the current time and flips the phase, giving an on-off blink while
     * paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(textBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                textBlinkVisible = !textBlinkVisible;
            }
        }
    });
    /**
     * Shows exactly one of play or pause.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // A playing flag counts only when the service plays this playlist, so another playlist's
        // playback shows the play button here.
        playing = playing && isServicePlaylistCurrent();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * False for a null url and for the url stored in lastBadUrl; true for any other.
     */
    private boolean differsFromLastBadUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Sets activeTint from the given colour or, for -1, from the toolbar theme's text colour,
     * derives inactiveTint as that theme's secondary text colour, and applies them to the controls
     * bar.
     */
    private void applyToolbarTint(int color) {
        if (color == -1) {
            int toolbarStyleId = ThemeUtils.getAttrResourceId(Audio188554.this, R.attr.toolbar_theme);
            if (toolbarStyleId != 0) {
                activeTint = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarStyleId));
            }
        } else {
            activeTint = color;
        }
        // If the theme has no toolbar style, inactiveTint stays equal to activeTint.
        inactiveTint = activeTint;

        int toolbarStyleId = ThemeUtils.getAttrResourceId(Audio188554.this, R.attr.toolbar_theme);
        if (toolbarStyleId != 0) {
            inactiveTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarStyleId), activeTint);
        }

        // Play, pause, prev and next icons and the title and time texts get the active tint.
        ImageView icon;
        icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText;
        titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeTint);
        }
        TextView timeText;
        timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(activeTint);
        }
        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        // Both mode icons start with the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator switch them to active when a mode is on.
        ImageView modeIcon;
        modeIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (modeIcon != null) {
            modeIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        modeIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (modeIcon != null) {
            modeIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        timeText = (TextView) findViewById(R.id.time_total);
        if (timeText != null) {
            timeText.setTextColor(activeTint);
        }
    }
    /**
     * SEQUENTIAL and any other mode show the plain shuffle icon in the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                break;
            // SHUFFLE keeps the current drawable and only switches it to the active tint.
            case SHUFFLE:
                shuffleIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }
    /**
     * OFF shows the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon in the
     * active tint, and ALL_TRACKS the plain icon in the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView modeIcon;
        modeIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (modeIcon != null) {
            switch (repeatMode) {
                case OFF:
                    modeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    modeIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    modeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    modeIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    modeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    modeIcon.setColorFilter(ThemeUtils.getAttrColor(Audio188554.this, R.attr.colorPrimary));
                    modeIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    modeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    modeIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * One Toast is reused and its text replaced, so fast repeated mode changes update a single
     * toast instead of queueing several.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    /**
     * The same click listener serves both buttons; it tells them apart by the button id it is
     * given, and cancelling the dialog calls the cancel listener.
     */
    private void showConfirmDialog(String description,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(description)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }
    /**
     * Before Android 6.0 the permission is granted at install time, so the answer is always true
     * there.
     */
    private boolean canWriteSettings() {
        boolean hasPermission = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        }

        return hasPermission;
    }
    /**
     * Stores the pending code and position, then asks the user before opening the system
     * write-settings screen for this package. The screen's return is handled as request 50 in
     * onActivityResult; declining or cancelling clears the pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int setAsAction) {
        permissionRequestCode = requestCode;
        permissionRequestValue = setAsAction;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The screen is opened with the app's package uri, so it shows this
                            // app's own toggle.
                            Intent settingsIntent = new Intent(
                                    "android.settings.action.MANAGE_WRITE_SETTINGS");
                            settingsIntent.setData(Uri.parse("package:com.mivorio.dev455392.app663027"));
                            startActivityForResult(settingsIntent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            permissionRequestCode = -1;
                            permissionRequestValue = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    permissionRequestCode  = -1;
                    permissionRequestValue = -1;
                }
            });
    }
    /**
     * Final step of setting a sound. It requires mounted external storage, a playlist and a valid
     * row; live streams are refused with a toast, and ringtones are refused on devices without
     * telephony. Otherwise SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setMediaAsType(int position, int type) {
        if (isExternalStorageMounted()) {

            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else {
                AudioItem contextAudioItem = null;
                if (playlist.isValidIndex(position)) {
                    contextAudioItem = playlist.getItem(position);
                }
                if (contextAudioItem != null) {
                    // A live stream has no file to copy, so it cannot become a sound of any type.
                    if (contextAudioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                              getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else if (isPhoneDevice() || type != RingtoneManager.TYPE_RINGTONE) {
                        // Notification and alarm sounds pass on any device; the ringtone type
                        // needs isPhoneDevice.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev455392.app663027.SetRingtoneService.AUDIO_ITEM", contextAudioItem);
                        intent.putExtra("com.mivorio.dev455392.app663027.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev455392.app663027.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        // Reached only for TYPE_RINGTONE on a device reporting no telephony.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                  getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }
    // True when the device has telephony or the telephony service is unavailable.
    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as a phone, so the ringtone option stays available
        // then.
        return telephonyManager == null
            || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    /**
     * True only when the external storage state is exactly MEDIA_MOUNTED; read-only mounts do not
     * count.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
