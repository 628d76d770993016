/*
 * Abstract Robolectric test base that runs one shared set of playback, list, sharing, track-info,
 * sound-setting and download jobs against whichever screen class a subclass passes in. Each test
 * starts a fresh ScreenHost serving on a local address, saves a five-track playlist under the
 * screen's simple name, and then opens the screen through the host so its playlist manager loads
 * that file. Tests drive the screen with taps, button clicks, menu picks and context-menu entries,
 * then read the host's audio handle, cache, controller and dialogs. Each screen's playlist manager
 * is reached by reflection on the screen's class name with "_PlaylistManager" appended, so a
 * subclass only supplies the class, playlist name and two asset files.
 */
package com.mivorio.dev455392.app663027;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The jobs every audio screen does, each from the launcher, against the host's server on
 * 127.0.0.1; a screen's test names the screen, and adds the rules in which it differs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AudioScreenJobs<T extends MivorioActivity> {
	/**
	 * Source of every per-screen name: playlist owner, saved JSON file, manager class, broadcast
	 * prefix and preferences file.
	 */
	private final Class<T> type;
	private final String playlistName;
	/**
	 * Only the first two entries are read; they become rows 0 and 1 of the saved playlist.
	 */
	private final String[] assets;
	/**
	 * Not final because the shuffle test closes it and builds a new one mid-test; tearDown then
	 * closes the replacement.
	 */
	protected ScreenHost host;
	/**
	 * Null until open has run.
	 */
	protected T screen;

	/** The screen, its playlist's name ("AudioNNN/playlist_k") and two files in its assets folder. */
	protected AudioScreenJobs(Class<T> type, String playlistName, String... assets) {
		this.type = type;
		this.playlistName = playlistName;
		this.assets = assets;
	}

	@Before
	public void setUp() throws Exception {
		// serve() returns the host, so the instance is ready to answer on its base URL before any
		// screen opens.
		host = new ScreenHost().serve();
	}

	@After
	public void tearDown() {
		host.close();
	}

	/** Opens the screen from the launcher with a saved playlist that its manager loads. */
	protected void open(Intent extras) throws Exception {
		// Row order is fixed and the tests index by it: 0 and 1 the given assets, 2 a remote file
		// on the host, 3 a stream path on the host, 4 an asset name the tests expect to fail to
		// open.
		Playlist saved = new Playlist.PlaylistBuilder(type.getName(), playlistName)
				.addTracks(new String[] { assets[0], assets[1], host.base + "/track.wav", host.base + "/;stream", "gone.wav" },
						new String[] { "Track A", "Track B", "Remote", "Radio", "Gone" },
						new String[] { "First", "Second", "Third", "Live", "Missing" },
						new String[] { "asset", "asset", "remote", "stream", "asset" }).build();
		// Saved before the launch so that the screen's manager finds this file instead of building
		// its own list.
		new Playlist.PlaylistLoader(saved).save(host.app, type.getSimpleName() + "_playlist.json");
		screen = host.open(type, extras);
	}

	/** Calls a static member of the screen's playlist manager. */
	private Object manager(String method, Class<?>[] parameters, Object... arguments) {
		try {
			// getDeclaredMethod also finds non-public methods. A missing class or method, or an
			// exception thrown inside the call, surfaces as an AssertionError and fails the test.
			Method member = Class.forName(type.getName() + "_PlaylistManager").getDeclaredMethod(method, parameters);
			member.setAccessible(true);
			// The null receiver works only because the manager methods called here are static.
			return member.invoke(null, arguments);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private PlaylistStatus savedStatus() {
		// readStatus takes a ContextWrapper, and the screen is passed as that context.
		return (PlaylistStatus) manager("readStatus", new Class<?>[] { ContextWrapper.class }, screen);
	}

	/** The lookup of an asset that cannot be opened ends in the failure toast (all screens but Audio188212). */
	protected void assertMissingAssetEndsInTheFailureToast() throws Exception {
		// Not a @Test; screen tests that share this rule call it themselves.
		open(new Intent());

		// Row 4 is the unopenable asset, and entry 6 is the same info entry used in the track-info
		// test.
		host.select(4, 6);
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		// Checks that the failure ends in a toast alone, with no info dialog shown.
		assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
	}

	@Test
	public void listsTheSavedTracksWithTheCurrentOneMarked() throws Exception {
		open(new Intent());

		assertEquals(5, host.list().getAdapter().getItemCount());
		assertEquals("Track A", host.row(0).getText().toString());
		assertEquals("Radio", host.row(3).getText().toString());
		// Tapping row 1 must move the bold marking from row 0 to row 1.
		host.tap(1);
		assertEquals(Typeface.BOLD, host.row(1).getTypeface().getStyle());
		assertEquals(Typeface.NORMAL, host.row(0).getTypeface().getStyle());
	}

	@Test
	public void playsByTapAndButtonsPausesStopsAndSkips() throws Exception {
		open(new Intent());

		host.tap(1);
		assertEquals(assets[1], host.audio.getCurrentItem().uri);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		// Pause is checked at once, while play, prev and next are awaited, because starting a
		// track completes asynchronously.
		host.click(R.id.pause);
		assertTrue(host.audio.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		host.click(R.id.play);
		host.waitFor(() -> host.audio.isPlaying());
		// From row 1, prev goes to row 0 and next returns to row 1.
		host.click(R.id.prev);
		host.waitFor(() -> host.audio.isPlaying() && assets[0].equals(host.audio.getCurrentItem().uri));
		host.click(R.id.next);
		host.waitFor(() -> host.audio.isPlaying() && assets[1].equals(host.audio.getCurrentItem().uri));
		host.menu(R.id.stop);
		assertTrue(host.audio.isStopped());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void seekBarShowsAndSetsTheTimeWhichBlinksWhilePaused() throws Exception {
		open(new Intent());
		host.tap(0);
		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		// The maximum is the track length in milliseconds, so the first asset has to be 3000 ms
		// long, which displays as 0:03.
		assertEquals(3000, seekBar.getMax());
		assertEquals("0:03", host.text(R.id.time_total));

		// fromUser is true, which stands for a drag to 2000 ms.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
		ScreenHost.idle();
		// Checked with >= because playback may have moved past the seek point.
		assertTrue(host.audio.getCurrentPosition() >= 2000);
		assertEquals("0:02", host.text(R.id.time_current));

		host.click(R.id.pause);
		View time = screen.findViewById(R.id.time_current);
		List<Integer> seen = new ArrayList<>();
		// Four 500 ms steps cover 2 s of main-looper time. The time view must be both hidden and
		// shown during that span for the blink to count.
		for (int i = 0; i < 4; i++) {
			shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			seen.add(time.getVisibility());
		}
		assertTrue(seen.contains(View.INVISIBLE) && seen.contains(View.VISIBLE));
		host.click(R.id.play);
		host.waitFor(() -> host.audio.isPlaying());
		// Resuming leaves the time visible instead of stopping mid-blink.
		assertEquals(View.VISIBLE, time.getVisibility());
	}

	@Test
	public void shuffleAndRepeatByButtonsAndMenuAreRemembered() throws Exception {
		open(new Intent());

		host.click(R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		host.click(R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		// The menu changes both modes again, so the second launch has to restore these values and
		// not the button ones.
		host.menu(R.id.repeat_mode_all);
		host.menu(R.id.shuffle_mode_off);
		host.close();
		// A new host and a new open act as a fresh launch that reads what the first run saved.
		host = new ScreenHost().serve();

		open(new Intent());
		// the list saved on stop is in shuffled order, so the track tapped may be one that fails
		host.row(0).performClick();
		host.runServices();
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audio.getShuffleMode());
		// One click starting from ALL_TRACKS gives OFF.
		host.click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.OFF, host.audio.getRepeatMode());
	}

	@Test
	public void sharesATrackAndWhatIsPlaying() throws Exception {
		open(new Intent());

		// Row 2 is the remote file and entry 4 is share. The text is "Listening to ", the title, a
		// space and the URL.
		host.select(2, 4);
		assertEquals("Listening to Remote " + host.base + "/track.wav", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		host.tap(0);
		host.menu(R.id.share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to " + host.audio.getNowPlayingText(), share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void refreshExpandsTheShippedPodcastAndARestartReloadsTheSavedList() throws Exception {
		open(new Intent());
		host.proxy();

		host.menu(R.id.refresh);
		// Refresh grows the list from five rows to seven, and the new last row is "Episode 1".
		host.waitFor(() -> host.list().getAdapter().getItemCount() == 7);
		assertEquals("Episode 1", host.row(6).getText().toString());
		host.waitFor(() -> savedStatus() == PlaylistStatus.SAVED);

		// Registered before the stop so that the save broadcast sent on stop is caught.
		List<String> saved = host.heard(type.getSimpleName() + ".PlaylistManager.broadcast.PLAYLIST_SAVED");
		host.controller.stop();
		host.waitFor(() -> saved.size() == 1);
		// Clears the manager's static current playlist so that the restart must load it again from
		// storage.
		manager("setCurrentPlaylist", new Class<?>[] { Playlist.class }, (Object) null);
		host.controller.restart();
		host.waitFor(() -> manager("getCurrentPlaylist", new Class<?>[0]) != null);
		// Seven rows after the reload show that the saved list includes what refresh added.
		assertEquals(7, host.list().getAdapter().getItemCount());
	}

	@Test
	public void trackInfoForAStreamAnAssetAndARemoteFileAndTheFailureToast() throws Exception {
		// Registered before opening, so the lookup on the remote file sees the artist "Band".
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(host.base + "/track.wav"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
		open(new Intent());

		// Row 3 is the stream. The lookup first shows a ProgressDialog and replaces it with an
		// AlertDialog when it ends.
		host.select(3, 6);
		assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
		host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals("Radio\n\nBand - Song", ScreenHost.text(info, R.id.title_text));
		assertTrue(ScreenHost.text(info, R.id.shoutcast_text).contains("Listeners: 12 (9 unique)"));
		host.closeInfo();

		host.select(2, 6);
		host.waitFor(() -> "Band".equals(ScreenHost.text(ShadowDialog.getLatestDialog(), R.id.artist_text)));
		host.closeInfo();

		// An asset's info comes from its playlist entry: title "Track A" and description "First".
		host.select(0, 6);
		host.waitFor(() -> "Track A".equals(ScreenHost.text(ShadowDialog.getLatestDialog(), R.id.title_text)));
		assertEquals("First", ScreenHost.text(ShadowDialog.getLatestDialog(), R.id.description_text));
		host.closeInfo();

		// Dialog 3 is the one the info lookup shows. Opened with no lookup prepared, it ends in
		// the failure toast.
		screen.showDialog(3);
		ScreenHost.idle();
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void setsSoundsThroughTheWriteSettingsAndStoragePermissionFlows() throws Exception {
		// Storage must read as mounted for the sound to be set.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Listens before opening so that no answer from the ringtone service is missed.
		List<String> answers = host.heard("SetRingtoneService.RINGTONE_SET", "SetRingtoneService.ERROR");
		open(new Intent());

		AppOpsManager ops = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
		// Write-settings is denied through the app op, so choosing a sound has to send the user to
		// the settings screen.
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
		// Row 0, entry 2 shows a confirmation dialog; its positive button goes on to the settings
		// request.
		host.select(0, 2);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ScreenHost.idle();
		Intent settings = shadowOf(screen).getNextStartedActivity();
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		host.shadowApp.grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
		// Write-settings and storage are granted first, then returning from settings with result 0
		// resumes the pending sound.
		shadowOf(screen).receiveResult(settings, 0, null);
		host.waitFor(() -> answers.size() == 1);
		assertEquals("SetRingtoneService.RINGTONE_SET", answers.get(0));
		// Entry 2 sets the notification sound; entry 3 sets the alarm sound.
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));

		host.shadowApp.denyPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
		host.select(1, 3);
		// With storage denied, the alarm choice asks for the permission under request code 3.
		assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
		host.shadowApp.grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
		// A result of 0 is PERMISSION_GRANTED, so the pending alarm sound is set.
		screen.onRequestPermissionsResult(3, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, new int[] { 0 });
		host.waitFor(() -> answers.size() == 2);
		assertEquals("SetRingtoneService.RINGTONE_SET", answers.get(1));
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void downloadsPlaysCancelsAndDeletesFromTheContextMenu() throws Exception {
		open(new Intent());
		String remote = host.base + "/track.wav";
		// The remote row offers download entry 12; the stream row does not.
		assertEquals(List.of(6, 1, 2, 3, 4, 11, 12), host.groups(2));
		assertFalse(host.groups(3).contains(12));

		List<String> cancelled = host.heard("FileDownloader.broadcast.CANCELLED");
		// Holds the host's download open so that the cancel entry 13 appears while it is still
		// running.
		host.holdDownload = new CountDownLatch(1);
		host.select(2, 12);
		// a cancel reaches only a download under way
		host.waitFor(() -> host.downloadAsked.getCount() == 0 && host.groups(2).contains(13));
		host.select(2, 13);
		host.holdDownload.countDown();
		// the cancel's answer, then the stopped download's
		host.waitFor(() -> cancelled.size() == 2);
		assertEquals(CacheItem.CacheState.CANCELLED, host.cache.getItem(remote).state);
		// After a cancel, the row offers download again.
		assertTrue(host.groups(2).contains(12));

		host.select(2, 12);
		// Entry 19, the delete entry, appears once the file is on disk.
		host.waitFor(() -> host.groups(2).contains(19));
		assertTrue(new File(host.cache.getFilePath(remote)).exists());
		host.select(2, 19);
		// Deleting removes the file and brings download entry 12 back.
		host.waitFor(() -> !new File(host.cache.getFilePath(remote)).exists() && host.groups(2).contains(12));

		// Entry 11 plays the remote track.
		host.select(2, 11);
		host.waitFor(() -> host.audio.isPlaying());
		assertEquals(remote, host.audio.getCurrentItem().uri);
	}

	@Test
	public void autoPlayTrackStartsThatTrackOnlyAtLaunch() throws Exception {
		// Asks for row 1 to play at launch.
		open(new Intent().putExtra("AutoPlayTrack", 1));

		host.waitFor(() -> host.audio.isPlaying());
		assertEquals(assets[1], host.audio.getCurrentItem().uri);
		host.menu(R.id.stop);
		// A recreate after stop must not play the track again, because auto-play belongs to the
		// launch only.
		host.recreate();
		host.waitFor(() -> host.list().getAdapter() != null && host.list().getAdapter().getItemCount() == 5);
		host.runServices();
		assertTrue(host.audio.isStopped());
	}

	/** Turned while its manager works, the screen lists the playlist that the manager holds. */
	@Test
	public void aTurnWhileTheManagerIsBusyKeepsTheList() throws Exception {
		open(new Intent());
		host.waitFor(() -> savedStatus() == PlaylistStatus.SAVED);
		// Writes EXPANDING into the manager's preferences to stand for a manager still busy when
		// the screen turns.
		host.app.getSharedPreferences(type.getName() + ".PlaylistManager", Context.MODE_PRIVATE).edit().putString("STATUS", "EXPANDING").commit();

		host.recreate();
		// The turned screen still shows the five held rows and not an empty list.
		assertEquals(5, host.list().getAdapter().getItemCount());
	}

	/** The info lookup of an asset, shown again after a turn and before the playlist is back. */
	@Test
	public void anAssetLookupPreparedBeforeThePlaylistIsBackDoesNotEndTheScreen() throws Exception {
		open(new Intent());
		// The executor drops every task, so the info lookup stays prepared but never runs.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		host.select(0, 6);

		host.controller.recreate();
		// as Android does with the progress dialog that was showing
		host.controller.get().showDialog(3);
	}
}
