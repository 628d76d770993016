/*
 * Robolectric tests of AudioService, driven directly through onStartCommand with its play, pause,
 * stop, next and previous actions. setUp gives every track a length of 3000 ms, creates the
 * service with a START intent, takes the instance from its binder, sets a two-track asset
 * playlist, and records each local broadcast as its action suffix plus one extra. send runs one
 * command and then idles the main looper. taken idles the looper and drains the record, so each
 * assertion sees only the broadcasts sent since the last drain.
 */
package com.mivorio.dev455392.app663027;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	/**
	 * Package prefix shared by every action, broadcast and extra name used here.
	 */
	private static final String P = "com.mivorio.dev455392.app663027.";

	private AudioService service;
	private Playlist playlist;
	private final List<String> broadcasts = new ArrayList<>();

	@Before
	public void setUp() {
		// every track the player opens lasts 3 s
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new MediaInfo(3000, 0));
		Intent start = new Intent(P + "audio.action.START").putExtra(P + "extra.PLAYER_TYPE", 0);
		AudioService created = Robolectric.buildService(AudioService.class, start).create().get();
		// The binder is cast to the service's own binder type to reach the running instance.
		service = ((ServiceBinder<AudioService>) created.onBind(start)).serviceReference.get();
		playlist = playlist("Audio188212/playlist_1", "tone_a.wav", "tone_b.wav");
		service.setPlaylist(playlist);
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String action : new String[] { "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR" }) {
			filter.addAction(P + "broadcast." + action);
		}
		LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Only one extra is kept per broadcast: STATE, then NOW_PLAYING_TEXT, then
				// ERROR_MESSAGE, and SEEK_POSITION overrides all three. The -2 default never
				// appears, because hasExtra is checked first.
				String action = intent.getAction().substring((P + "broadcast.").length());
				String extra = intent.getStringExtra(P + "extra.STATE");
				if (extra == null) extra = intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT");
				if (extra == null) extra = intent.getStringExtra(P + "extra.ERROR_MESSAGE");
				if (intent.hasExtra(P + "extra.SEEK_POSITION")) extra = "" + intent.getIntExtra(P + "extra.SEEK_POSITION", -2);
				broadcasts.add(action + (extra != null ? " " + extra : ""));
			}
		}, filter);
	}

	private static Playlist playlist(String name, String... files) {
		String[] assets = new String[files.length];
		java.util.Arrays.fill(assets, "asset");
		// A single file serves as its own title, as with "missing.wav". Any other count gets "A"
		// and "B", which fits only two files.
		String[] titles = files.length == 1 ? files : new String[] { "A", "B" };
		return new Playlist.PlaylistBuilder("Audio188212", name).addTracks(files, titles, new String[files.length], assets).build();
	}

	private void send(String action, int index) {
		// Flags 0 and start id 1. Idling afterwards delivers the broadcasts and any work the
		// command posted.
		service.onStartCommand(new Intent(action).putExtra(P + "extra.TRACK_INDEX", index), 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<String> taken() {
		shadowOf(Looper.getMainLooper()).idle();
		List<String> taken = new ArrayList<>(broadcasts);
		broadcasts.clear();
		return taken;
	}

	@Test
	public void playsPausesResumesSeeksAndStopsWithBroadcasts() {
		send(service.getPlayAction(), 0);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals(AudioService.PlaybackState.Playing, playlist.state);
		assertEquals(3000, service.getDuration());
		assertEquals("A", service.getNowPlayingText());
		// containsAll is used because only these broadcasts are required, not their exact order or
		// number.
		assertTrue(taken().containsAll(List.of("STATE_CHANGED Preparing", "TRACK_CHANGED", "STATE_CHANGED Playing", "NOW_PLAYING_TEXT_CHANGED A", "POSITION_CHANGED 0")));

		send(service.getPauseAction(), -1);
		assertTrue(service.isPaused());
		service.seekTo(1200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1200, service.getCurrentPosition());
		send(service.getPlayAction(), 0);
		// While paused, the seek to 1200 ms holds, and both the pause and the resume report
		// position 1200.
		assertEquals(List.of("STATE_CHANGED Paused", "NOW_PLAYING_TEXT_CHANGED A", "POSITION_CHANGED 1200",
				"STATE_CHANGED Playing", "NOW_PLAYING_TEXT_CHANGED A", "POSITION_CHANGED 1200"), taken());

		send(service.getStopAction(), -1);
		assertTrue(service.isStopped());
		// Stopped reports position -1, and the now-playing text is empty, which is why the
		// broadcast ends in a space.
		assertEquals(-1, service.getCurrentPosition());
		assertEquals(List.of("STATE_CHANGED Stopped", "NOW_PLAYING_TEXT_CHANGED "), taken());
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode() {
		send(service.getPlayAction(), 0);
		send(service.getNextAction(), -1);
		assertEquals("B", service.getCurrentItem().title);
		send(service.getPreviousAction(), -1);
		// From index 1, the first previous goes to 0; with repeat off, the second stays at 0.
		send(service.getPreviousAction(), -1);
		assertEquals(0, playlist.getCurrentIndex());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// With ALL_TRACKS, previous from 0 wraps to the last index, 1.
		send(service.getPreviousAction(), -1);
		assertEquals(1, playlist.getCurrentIndex());
	}

	@Test
	public void theEndOfATrackFollowsTheRepeatAndShuffleModes() {
		send(service.getPlayAction(), 1);
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		// Called as the player does at the end of a track. ONE_TRACK keeps index 1.
		service.onCompletion(null);
		assertEquals(1, playlist.getCurrentIndex());

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		service.onCompletion(null);
		// OFF at the last track stops playback.
		assertTrue(service.isStopped());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send(service.getPlayAction(), 1);
		service.onCompletion(null);
		// ALL_TRACKS after the last track wraps to index 0.
		assertEquals(0, playlist.getCurrentIndex());

		playlist.shuffle();
		// Worked out after the shuffle so that the expected track follows the shuffled order: (0 +
		// 1) % 2 picks index 1.
		AudioItem following = playlist.getItem((playlist.getCurrentIndex() + 1) % 2);
		service.onCompletion(null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(following, service.getCurrentItem());
	}

	@Test
	public void anUnplayableTrackIsReportedAsAnError() {
		service.setPlaylist(playlist("Audio188212/playlist_3", "missing.wav"));
		// Drains the broadcasts from setPlaylist so that only the play's result remains.
		taken();
		send(service.getPlayAction(), 0);
		assertTrue(service.isStopped());
		// The error names the file that could not be opened.
		assertEquals(List.of("ERROR Unable to play missing.wav"), taken());
	}

	@Test
	public void aRemoteTrackPlaysFromTheAudioCacheOnceDownloaded() throws Exception {
		service.setPlaylist(new Playlist.PlaylistBuilder("Audio188212", "Audio188212/playlist_4").addTracks(new String[] { "http://127.0.0.1/a.mp3" },
				new String[] { "Remote" }, new String[1], new String[] { "remote" }).build());
		send(service.getPlayAction(), 0);
		// With no cached copy, the remote track streams.
		assertTrue(service.isStreaming());

		// The cache is set up by hand: marked as downloaded, backed by an empty file, and
		// registered under "audio_cache.dat". The second play should then use the local file.
		NetworkState.context = service.getApplication();
		AudioCacheMap cache = new AudioCacheMap(10, null);
		cache.setFilename("http://127.0.0.1/a.mp3", "a.mp3");
		cache.setDownloaded("http://127.0.0.1/a.mp3", true);
		new java.io.File(cache.getDirectory()).mkdirs();
		new java.io.File(cache.getFilePath("http://127.0.0.1/a.mp3")).createNewFile();
		AudioCacheService.registerCache("audio_cache.dat", cache);
		send(service.getPlayAction(), 0);
		assertTrue(service.isPlaying() && !service.isStreaming());
	}

	@Test
	public void aDownloadsPlayLoadsItsPlaylistThroughTheManagerFirst() throws Exception {
		Playlist saved = playlist("Audio188212/playlist_2", "tone_a.wav", "tone_b.wav");
		saved.id = "Saved";
		Intent load = new Intent("load", null, service, Audio188212_PlaylistManager.class);
		Intent play = new Intent(service.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", 1).putExtra(P + "extra.PLAYLIST_ID", "Saved")
				.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(service, 1, load, PendingIntent.FLAG_IMMUTABLE));
		// The play names playlist "Saved", which the service does not hold, so it must first start
		// the manager's load intent.
		service.onStartCommand(play, 0, 1);
		assertEquals("load", shadowOf(service.getApplication()).getNextStartedService().getAction());

		// Delivers the loaded playlist as the manager would. The service then plays the requested
		// index 1, titled "B".
		AudioService.onPlaylistLoaded(saved);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(saved, service.getPlaylist());
		assertEquals("B", service.getNowPlayingText());
		assertTrue(service.isPlaying());
	}
}
