package com.mivorio.dev455392.app663027;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/** Audio188554's jobs, each from the launcher, against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class Audio188554Test {
	private HttpServer server;
	private String base;
	/** the answers of the stream's statistics page, in turn; the last one repeats */
	private String[] statsPages = { "<html><body>12,1,30,100,9,128,Band - Song</body></html>" };
	private final AtomicInteger statsAsked = new AtomicInteger();
	private volatile CountDownLatch holdDownload = new CountDownLatch(0);
	private final CountDownLatch downloadAsked = new CountDownLatch(1);
	private ScreenHost host;
	private ActivityController<Audio188554> controller;
	private Audio188554 screen;

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body;
			if (path.endsWith(".wav")) {
				body = Files.readAllBytes(Paths.get("src/main/assets/Audio188554/tone_a.wav"));
				downloadAsked.countDown();
				try {
					holdDownload.await();
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			} else if (path.equals("/7.html")) {
				body = statsPages[Math.min(statsAsked.getAndIncrement(), statsPages.length - 1)].getBytes("UTF-8");
			} else {
				body = ("<rss><channel><item><title>Episode 1</title><description>First</description>"
						+ "<enclosure url=\"" + base + "/episode1.wav\"/></item></channel></rss>").getBytes("UTF-8");
			}
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		host = new ScreenHost();
	}

	@After
	public void tearDown() {
		host.close(controller);
		holdDownload.countDown();
		server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** Opens the screen from the launcher with a saved playlist that its manager loads. */
	private void open(Intent extras) throws Exception {
		Playlist saved = new Playlist.PlaylistBuilder(Audio188554.class.getName(), "Audio188554/playlist_4")
				.addTracks(new String[] { "tone_a.wav", "tone_b.wav", base + "/chime.wav", base + "/;stream", "gone.wav" },
						new String[] { "Tone A", "Tone B", "Chime", "Radio", "Gone" },
						new String[] { "First", "Second", "Third", "Live", "Missing" },
						new String[] { "asset", "asset", "remote", "stream", "asset" }).build();
		new Playlist.PlaylistLoader(saved).save(host.app, "Audio188554_playlist.json");
		controller = host.open(Audio188554.class, extras);
		screen = controller.get();
		host.waitFor(() -> list().getAdapter() != null && list().getAdapter().getItemCount() > 0);
	}

	private RecyclerView list() {
		return (RecyclerView) screen.findViewById(R.id.recycler);
	}

	private TextView row(int position) {
		list().measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		list().layout(0, 0, 480, 1600);
		return (TextView) list().getLayoutManager().findViewByPosition(position);
	}

	private void tap(int position) throws Exception {
		row(position).performClick();
		host.waitFor(() -> host.audio.isPlaying());
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		host.runServices();
	}

	private void menu(int id) {
		shadowOf(screen).clickMenuItem(id);
		host.runServices();
	}

	/** The groups of the row's context menu, as a long press opens it; selects the one of group select. */
	private List<Integer> contextMenu(int position, int select) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(position).createContextMenu(menu);
		List<Integer> groups = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			groups.add(item.getGroupId());
			if (item.getGroupId() == select) {
				screen.onContextItemSelected(item);
				host.runServices();
				return groups;
			}
		}
		assertEquals(-1, select);
		return groups;
	}

	/** The local broadcasts of the action heard from now on. */
	private List<String> heard(String action) {
		List<String> heard = new ArrayList<>();
		IntentFilter filter = new IntentFilter(ScreenHost.P + action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent.getAction());
			}
		}, filter);
		return heard;
	}

	private static String text(Dialog dialog, int id) {
		TextView view = (TextView) dialog.findViewById(id);
		return view != null && view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	/** The row's track-info dialog once it shows; closed before it is returned. */
	private Dialog trackInfo(int position) throws Exception {
		contextMenu(position, 6);
		host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		Dialog info = ShadowDialog.getLatestDialog();
		info.dismiss();
		// Robolectric prepares a managed dialog only when it creates it
		screen.removeDialog(2);
		return info;
	}

	@Test
	public void listsTheSavedTracksWithTheCurrentOneMarked() throws Exception {
		open(new Intent());

		assertEquals(5, list().getAdapter().getItemCount());
		assertEquals("Radio", row(3).getText().toString());
		tap(1);
		assertEquals(Typeface.BOLD, row(1).getTypeface().getStyle());
		assertEquals(Typeface.NORMAL, row(0).getTypeface().getStyle());
	}

	@Test
	public void playsByTapAndButtonsPausesStopsAndSkips() throws Exception {
		open(new Intent());

		tap(1);
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.pause);
		assertTrue(host.audio.isPaused());
		click(R.id.play);
		host.waitFor(() -> host.audio.isPlaying());
		click(R.id.prev);
		host.waitFor(() -> host.audio.isPlaying() && "tone_a.wav".equals(host.audio.getCurrentItem().uri));
		click(R.id.next);
		host.waitFor(() -> host.audio.isPlaying() && "tone_b.wav".equals(host.audio.getCurrentItem().uri));
		menu(R.id.stop);
		assertTrue(host.audio.isStopped());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void seekBarShowsAndSetsTheTimeWhichBlinksWhilePaused() throws Exception {
		open(new Intent());
		tap(0);
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		assertEquals(3000, seekBar.getMax());
		assertEquals("0:03", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());

		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
		ScreenHost.idle();
		assertTrue(host.audio.getCurrentPosition() >= 2000);
		assertEquals("0:02", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());

		click(R.id.pause);
		View time = screen.findViewById(R.id.time_current);
		List<Integer> seen = new ArrayList<>();
		for (int i = 0; i < 4; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			seen.add(time.getVisibility());
		}
		assertTrue(seen.contains(View.INVISIBLE) && seen.contains(View.VISIBLE));
	}

	@Test
	public void shuffleAndRepeatByButtonsAndMenuAreRemembered() throws Exception {
		open(new Intent());

		click(R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		menu(R.id.repeat_mode_all);
		menu(R.id.shuffle_mode_off);
		host.close(controller);
		host = new ScreenHost();

		open(new Intent());
		// the list saved on stop is in shuffled order, so the track tapped may be one that fails
		row(0).performClick();
		host.runServices();
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audio.getShuffleMode());
	}

	@Test
	public void sharesATrackAndWhatIsPlaying() throws Exception {
		open(new Intent());

		contextMenu(2, 4);
		assertEquals("Listening to Chime " + base + "/chime.wav", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		tap(0);
		menu(R.id.share);
		assertEquals("Listening to " + host.audio.getNowPlayingText(), shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void refreshExpandsTheShippedPodcastAndARestartReloadsTheSavedList() throws Exception {
		open(new Intent());
		// the shipped feed's host is reached through a proxy: the test's server
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());

		menu(R.id.refresh);
		host.waitFor(() -> list().getAdapter().getItemCount() == 7);
		assertEquals("Episode 1", row(6).getText().toString());
		host.waitFor(() -> Audio188554_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);

		controller.stop();
		host.waitFor(() -> Audio188554_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
		Audio188554_PlaylistManager.setCurrentPlaylist(null);
		controller.restart();
		host.waitFor(() -> Audio188554_PlaylistManager.getCurrentPlaylist() != null);
		assertEquals(7, list().getAdapter().getItemCount());
	}

	@Test
	public void trackInfoForAStreamAnAssetAndARemoteFile() throws Exception {
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(base + "/chime.wav"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
		open(new Intent());

		Dialog stream = trackInfo(3);
		assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
		assertEquals("Radio\n\nBand - Song", text(stream, R.id.title_text));
		assertTrue(text(stream, R.id.shoutcast_text).contains("Listeners: 12 (9 unique)"));

		assertEquals("Band", text(trackInfo(2), R.id.artist_text));
		Dialog asset = trackInfo(0);
		assertEquals("Tone A", text(asset, R.id.title_text));
		assertEquals("First", text(asset, R.id.description_text));
	}

	/** Unlike Audio188212, whose missing asset gets the basic dialog. */
	@Test
	public void aMissingAssetOrNoTrackEndsTheLookupWithTheFailureToast() throws Exception {
		open(new Intent());

		contextMenu(4, 6);
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);

		ShadowToast.reset();
		screen.showDialog(3);
		ScreenHost.idle();
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	/** A stream whose server sends no statistics page is not asked again: its next lookup shows the basic dialog. */
	@Test
	public void aStreamWithoutStatisticsIsNotAskedAgain() throws Exception {
		statsPages = new String[] { "<html><body>no statistics here</body></html>", "<html><body>12,1,30,100,9,128,Band - Song</body></html>" };
		open(new Intent());

		assertEquals("Radio", text(trackInfo(3), R.id.title_text));
		Dialog basic = trackInfo(3);
		assertEquals("Radio", text(basic, R.id.title_text));
		assertEquals(null, text(basic, R.id.shoutcast_text));
		assertEquals("Live", text(basic, R.id.description_text));
		assertEquals(1, statsAsked.get());
	}

	@Test
	public void setsSoundsThroughTheWriteSettingsAndStoragePermissionFlows() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		List<String> answers = heard("SetRingtoneService.RINGTONE_SET");
		open(new Intent());

		AppOpsManager ops = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
		contextMenu(0, 1);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ScreenHost.idle();
		Intent settings = shadowOf(screen).getNextStartedActivity();
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		host.shadowApp.grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
		shadowOf(screen).receiveResult(settings, 0, null);
		host.runServices();
		host.waitFor(() -> answers.size() == 1);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));

		host.shadowApp.denyPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
		contextMenu(1, 2);
		assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
		host.shadowApp.grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
		screen.onRequestPermissionsResult(2, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, new int[] { 0 });
		host.runServices();
		host.waitFor(() -> answers.size() == 2);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void downloadsPlaysCancelsAndDeletesFromTheContextMenu() throws Exception {
		open(new Intent());
		String remote = base + "/chime.wav";
		assertEquals(List.of(6, 1, 2, 3, 4, 11, 12), contextMenu(2, -1));
		assertFalse(contextMenu(3, -1).contains(12));

		List<String> cancelled = heard("FileDownloader.broadcast.CANCELLED");
		holdDownload = new CountDownLatch(1);
		contextMenu(2, 12);
		// a cancel reaches only a download under way
		host.waitFor(() -> downloadAsked.getCount() == 0 && contextMenu(2, -1).contains(13));
		contextMenu(2, 13);
		holdDownload.countDown();
		// the cancel's answer, then the stopped download's
		host.waitFor(() -> cancelled.size() == 2);
		assertEquals(CacheItem.CacheState.CANCELLED, host.cache.getItem(remote).state);

		contextMenu(2, 12);
		host.waitFor(() -> contextMenu(2, -1).contains(19));
		contextMenu(2, 19);
		host.waitFor(() -> !new File(host.cache.getFilePath(remote)).exists() && contextMenu(2, -1).contains(12));

		contextMenu(2, 11);
		host.waitFor(() -> host.audio.isPlaying());
		assertEquals(remote, host.audio.getCurrentItem().uri);
	}

	/** CacheSyncTask finds a downloaded track's file by the track's uri, so the file stays the track's. */
	@Test
	public void aDownloadedTrackKeepsItsFileWhenTheScreenComesBack() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		open(new Intent());
		String remote = base + "/chime.wav";
		contextMenu(2, 12);
		host.waitFor(() -> contextMenu(2, -1).contains(19));

		controller.pause().stop();
		controller.restart().resume();
		host.runServices();
		host.waitFor(() -> host.cache.getItem(remote).downloaded);
		assertTrue(contextMenu(2, -1).contains(19));
	}

	@Test
	public void autoPlayTrackStartsThatTrack() throws Exception {
		open(new Intent().putExtra("AutoPlayTrack", 1));

		host.waitFor(() -> host.audio.isPlaying());
		assertEquals("tone_b.wav", host.audio.getCurrentItem().uri);
	}
}
