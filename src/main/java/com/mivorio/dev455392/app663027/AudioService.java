package com.mivorio.dev455392.app663027;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist that the screens hand it: assets from the playlist's folder,
 * remote files (from the audio cache once downloaded) and live streams. Screens bind it with audio.action.START and send it the actions
 * that getPlayAction() and its siblings return; it tells them of each change by local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

	/**
	 * Copied into the playlist's state on every change and sent by its name in STATE_CHANGED.
	 */
	public enum PlaybackState { Preparing, Stopped, Playing, Paused }

	private static final String PREFIX = "com.mivorio.dev455392.app663027.";
	private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	private static final long POSITION_INTERVAL_MS = 1000;
	/** The audio cache file that every screen makes current. */
	private static final String CACHE_FILE = "audio_cache.dat";

	/** The running service, or null. */
	private static volatile AudioService instance;

	/** Set to 0 by the screens whenever they hand over a playlist. */
	public int retryCount;

	/**
	 * Changed only on the main thread; volatile so a reader on another thread sees the latest
	 * list.
	 */
	private volatile Playlist playlist;
	private LocalBroadcastManager broadcaster;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private MediaPlayer player;
	/**
	 * True only from onPrepared until the next releasePlayer; player calls that need a prepared
	 * player check it first.
	 */
	private boolean prepared;
	private boolean streaming;
	private PlaybackState state = PlaybackState.Stopped;
	/** Resume a stopped track at the offset it stopped at when it is played again. */
	private boolean resumePlayback;
	/**
	 * Recorded by stop() only while a track was prepared. onPrepared reads it when resumePlayback
	 * is set.
	 */
	private String stoppedUri;
	private int stoppedPosition;
	/** A PLAY that waits for its playlist to be loaded by its manager. */
	private String pendingPlaylistId;
	/**
	 * -1 means no index was given, so play falls back to the current track.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Reposts itself every second while Playing. setState removes it before reposting, so only one
	 * chain runs.
	 */
	private final Runnable positionUpdate = new Runnable() {
		@Override
		public void run() {
			if (state == PlaybackState.Playing) {
				broadcastPosition();
				handler.postDelayed(this, POSITION_INTERVAL_MS);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
		instance = this;
	}

	@Override
	public void onDestroy() {
		instance = null;
		// The handler runs on the main looper, which outlives the service, so queued position
		// updates are dropped here.
		handler.removeCallbacksAndMessages(null);
		releasePlayer();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent is treated as no action.
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
			String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
			PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
			// Only a playlist other than the one held goes through its manager. Without an id or a
			// load intent, PLAY acts on the current list.
			if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
				// Played once the manager has loaded the playlist (onPlaylistLoaded).
				pendingPlaylistId = playlistId;
				pendingTrackIndex = index;
				try {
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					// Cleared so a later load of that playlist starts no playback.
					pendingPlaylistId = null;
					broadcastError(e.getMessage());
				}
			} else {
				play(index);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREVIOUS.equals(action)) {
			// Guards an empty list, since previous() reports nothing back.
			if (playlist != null && playlist.size() > 0) {
				playlist.previous();
				playTrack(playlist.getCurrentIndex());
			}
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
				playTrack(playlist.getCurrentIndex());
			}
		}
		// A killed service is not recreated to repeat the last action.
		return START_NOT_STICKY;
	}

	/**
	 * A manager loaded this playlist: a running service that holds no playlist, or the same one,
	 * takes it, before the screens hear of it. A PLAY that waited for it starts now.
	 */
	static void onPlaylistLoaded(final Playlist loaded) {
		// Read once, because onDestroy may null the field at any time.
		final AudioService service = instance;
		if (service == null) {
			return;
		}
		// Posted to the main thread so the playlist and the pending fields change on the same
		// thread as onStartCommand.
		service.handler.post(new Runnable() {
			@Override
			public void run() {
				// A waiting PLAY takes priority. setPlaylist stops a track from another list
				// before the new one plays.
				if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
					service.pendingPlaylistId = null;
					service.setPlaylist(loaded);
					service.playTrack(service.pendingTrackIndex);
				} else if (service.playlist == null || service.playlist.isSameAs(loaded)) {
					service.playlist = loaded;
				}
			}
		});
	}

	/**
	 * A manager expanded a playlist: a running service holding the same playlist takes the
	 * expanded one in its place, before the screens hear of it.
	 */
	static void onPlaylistExpanded(final Playlist expanded) {
		final AudioService service = instance;
		if (service == null) {
			return;
		}
		service.handler.post(new Runnable() {
			@Override
			public void run() {
				if (expanded.isSameAs(service.playlist)) {
					service.setPlaylist(expanded);
				}
			}
		});
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** Takes the screen's playlist; what was playing from another list stops. */
	public void setPlaylist(Playlist newPlaylist) {
		// Stops before replacing, so the old list's track never plays on under the new list's
		// index.
		if (playlist != null && !playlist.isSameAs(newPlaylist)) {
			stop();
		}
		playlist = newPlaylist;
		if (playlist != null) {
			// A new list starts out with the service's current state.
			playlist.state = state;
		}
	}

	public void setResumePlayback(boolean resume) {
		resumePlayback = resume;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	public boolean isPrepared() {
		return prepared;
	}

	/** The current track comes from the network. */
	public boolean isStreaming() {
		return streaming;
	}

	/** The position in ms, or -1 with no track prepared. */
	public int getCurrentPosition() {
		// MediaPlayer position calls are only valid once prepared, which is why prepared guards
		// them.
		return prepared ? player.getCurrentPosition() : -1;
	}

	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	public void seekTo(int position) {
		if (prepared) {
			player.seekTo(position);
		}
	}

	public AudioItem getCurrentItem() {
		return playlist != null ? playlist.getCurrentItem() : null;
	}

	/** The current track's title, or "" with none. */
	public String getNowPlayingText() {
		// When Stopped no title is shown, even though the playlist keeps a current item.
		AudioItem item = state == PlaybackState.Stopped ? null : getCurrentItem();
		return item != null && item.title != null ? item.title : "";
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/** Resumes the paused track when it is the one asked for; else plays the track from its start. */
	private void play(int index) {
		if (playlist == null) {
			return;
		}
		if (index < 0) {
			// With currentIndex -1 this gives 0, the first track.
			index = Math.max(playlist.getCurrentIndex(), 0);
		}
		// Only a prepared, paused player on the same index resumes. Anything else rebuilds the
		// player.
		if (state == PlaybackState.Paused && prepared && playlist.isCurrentIndex(index)) {
			player.start();
			setState(PlaybackState.Playing);
		} else {
			playTrack(index);
		}
	}

	private void playTrack(int index) {
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}
		releasePlayer();
		playlist.setCurrentIndex(index);
		AudioItem item = playlist.getCurrentItem();
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnSeekCompleteListener(this);
		try {
			if (item.isAsset()) {
				String folder = playlist.folder;
				// Folder "Audio12" and uri "a.mp3" open "Audio12/a.mp3". A null or empty folder
				// opens the uri alone.
				AssetFileDescriptor afd = getAssets().openFd(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
				streaming = false;
			} else {
				// A downloaded copy in the screens' audio cache plays instead of the network.
				AudioCacheMap cache = AudioCacheService.findCache(CACHE_FILE);
				// The cached path is used only when the entry is marked downloaded; otherwise it
				// is "".
				String cached = cache != null && cache.contains(item.uri) && cache.getItem(item.uri).downloaded ? cache.getFilePath(item.uri) : "";
				// A cached path whose file is gone falls back to the network.
				streaming = cached.length() == 0 || !new File(cached).exists();
				player.setDataSource(streaming ? item.uri : cached);
			}
			// Preparing and TRACK_CHANGED go out before prepareAsync, so the screens hear of the
			// new track before onPrepared.
			setState(PlaybackState.Preparing);
			broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
			player.prepareAsync();
		} catch (IOException | IllegalArgumentException | IllegalStateException e) {
			// stop() releases the half-built player, leaving the state Stopped before the error
			// goes out.
			stop();
			broadcastError(getString(R.string.unable_to_play_track, item.title));
		}
	}

	private void pause() {
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		// The offset is kept only while prepared, because asking an unprepared player for its
		// position is invalid.
		if (prepared) {
			AudioItem item = getCurrentItem();
			stoppedUri = item != null ? item.uri : null;
			stoppedPosition = player.getCurrentPosition();
		}
		releasePlayer();
		// An already stopped service broadcasts no second STATE_CHANGED.
		if (state != PlaybackState.Stopped) {
			setState(PlaybackState.Stopped);
		}
	}

	private void releasePlayer() {
		prepared = false;
		if (player != null) {
			player.release();
			player = null;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		AudioItem item = getCurrentItem();
		// Seeks only when the same uri is played again and resumePlayback is set.
		if (resumePlayback && item != null && item.uri.equals(stoppedUri)) {
			player.seekTo(stoppedPosition);
		}
		player.start();
		setState(PlaybackState.Playing);
	}

	/** The end of a track moves on by the repeat mode; at the end of the list playback stops. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// Under ONE_TRACK, next returns true without moving, so the same index is rebuilt and
		// replayed.
		if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_FINISHED)) {
			playTrack(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		AudioItem item = getCurrentItem();
		releasePlayer();
		setState(PlaybackState.Stopped);
		broadcastError(getString(R.string.unable_to_play_track, item != null ? item.title : ""));
		// Returning true keeps MediaPlayer from also calling onCompletion.
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		broadcastPosition();
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			playlist.state = newState;
		}
		Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
		intent.putExtra(PREFIX + "extra.STATE", newState.name());
		intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
		broadcast(intent);
		Intent text = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
		text.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText());
		broadcast(text);
		// Removing first means a Playing-to-Playing change never starts a second chain.
		handler.removeCallbacks(positionUpdate);
		if (newState == PlaybackState.Playing) {
			handler.post(positionUpdate);
		}
	}

	private void broadcastPosition() {
		Intent intent = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
		intent.putExtra(PREFIX + "extra.SEEK_POSITION", getCurrentPosition());
		broadcast(intent);
	}

	private void broadcastError(String message) {
		Intent intent = new Intent(PREFIX + "broadcast.ERROR");
		intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
		broadcast(intent);
	}

	private void broadcast(Intent intent) {
		// Receivers' intent filters must include CATEGORY_DEFAULT to match these broadcasts.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcaster.sendBroadcast(intent);
	}
}
