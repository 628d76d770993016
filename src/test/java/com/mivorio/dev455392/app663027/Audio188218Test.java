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
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Audio188218's jobs, each through the screen as the launcher opens it. */
@RunWith(RobolectricTestRunner.class)
public class Audio188218Test {
	private static final String P = ScreenHost.P;

	private HttpServer server;
	private String base;
	/** Holds the answers to wav requests while the test looks at the download in progress; asked: one came. */
	private volatile CountDownLatch hold = new CountDownLatch(0);
	private final CountDownLatch asked = new CountDownLatch(1);
	private ScreenHost host;
	private ActivityController<Audio188218> controller;
	private Audio188218 screen;

	/** A server on 127.0.0.1: a wav file, a stream's statistics page and a podcast feed. */
	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body;
			if (path.endsWith(".wav")) {
				body = Files.readAllBytes(Paths.get("src/main/assets/Audio188218/tone_a.wav"));
				asked.countDown();
				try {
					hold.await();
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			} else if (path.equals("/7.html")) {
				body = "<html><body>12,1,30,100,9,128,Band - Song</body></html>".getBytes("UTF-8");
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
		hold.countDown();
		server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** Opens the screen from the launcher with a saved playlist that its manager loads. */
	private void open(Intent extras) throws Exception {
		Playlist saved = new Playlist.PlaylistBuilder(Audio188218.class.getName(), "Audio188218/playlist_3")
				.addTracks(new String[] { "tone_a.wav", "tone_b.wav", base + "/tone.wav", base + "/;stream", "gone.wav", base + "/other.wav" },
						new String[] { "Tone A", "Tone B", "Remote", "Radio", "Gone", "Other" },
						new String[] { "First", "Second", "Third", "Live", "Missing", "Sixth" },
						new String[] { "asset", "asset", "remote", "stream", "asset", "remote" }).build();
		new Playlist.PlaylistLoader(saved).save(host.app, "Audio188218_playlist.json");
		controller = host.open(Audio188218.class, extras);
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

	private void play(int position) throws Exception {
		row(position).performClick();
		host.runServices();
		host.waitFor(() -> host.audio.isPlaying());
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static String text(Dialog dialog, int id) {
		TextView view = (TextView) dialog.findViewById(id);
		return view != null ? view.getText().toString() : null;
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		host.runServices();
	}

	private void menu(int id) {
		shadowOf(screen).clickMenuItem(id);
		host.runServices();
	}

	/** The groups of the row's context menu, as a long press opens it, in their order. */
	private List<Integer> groups(int position) {
		List<Integer> groups = new ArrayList<>();
		for (MenuItem item : contextMenu(position)) {
			groups.add(item.getGroupId());
		}
		return groups;
	}

	private List<MenuItem> contextMenu(int position) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(position).createContextMenu(menu);
		List<MenuItem> items = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) {
			items.add(menu.getItem(i));
		}
		return items;
	}

	private void select(int position, int group) {
		for (MenuItem item : contextMenu(position)) {
			if (item.getGroupId() == group) {
				screen.onContextItemSelected(item);
				host.runServices();
				return;
			}
		}
		throw new AssertionError("no entry of group " + group + " in " + groups(position));
	}

	@Test
	public void listsTheSavedTracksWithTheCurrentOneMarked() throws Exception {
		open(new Intent());

		assertEquals(6, list().getAdapter().getItemCount());
		assertEquals("Tone A", row(0).getText().toString());
		assertEquals("Radio", row(3).getText().toString());
		play(1);
		assertEquals(Typeface.BOLD, row(1).getTypeface().getStyle());
		assertEquals(Typeface.NORMAL, row(0).getTypeface().getStyle());
	}

	@Test
	public void playsByTapAndButtonsPausesStopsAndSkips() throws Exception {
		open(new Intent());

		play(1);
		assertEquals("tone_b.wav", host.audio.getCurrentItem().uri);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.pause);
		assertTrue(host.audio.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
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
		play(0);
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		assertEquals(3000, seekBar.getMax());
		assertEquals("0:03", text(R.id.time_total));

		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
		ScreenHost.idle();
		assertTrue(host.audio.getCurrentPosition() >= 2000);
		assertEquals("0:02", text(R.id.time_current));

		click(R.id.pause);
		View time = screen.findViewById(R.id.time_current);
		List<Integer> seen = new ArrayList<>();
		for (int i = 0; i < 4; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			seen.add(time.getVisibility());
		}
		assertTrue(seen.contains(View.INVISIBLE) && seen.contains(View.VISIBLE));
		click(R.id.play);
		host.waitFor(() -> host.audio.isPlaying());
		assertEquals(View.VISIBLE, time.getVisibility());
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
		// the list was saved shuffled, so the first row may be the missing file: no wait for playing
		row(0).performClick();
		host.runServices();
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audio.getShuffleMode());
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.OFF, host.audio.getRepeatMode());
	}

	@Test
	public void sharesATrackAndWhatIsPlaying() throws Exception {
		open(new Intent());

		select(2, 4);
		assertEquals("Listening to Remote " + base + "/tone.wav", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		play(0);
		menu(R.id.share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to " + host.audio.getNowPlayingText(), share.getStringExtra(Intent.EXTRA_TEXT));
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
		host.waitFor(() -> Audio188218_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);

		controller.stop();
		host.waitFor(() -> Audio188218_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
		Audio188218_PlaylistManager.setCurrentPlaylist(null);
		controller.restart();
		host.waitFor(() -> Audio188218_PlaylistManager.getCurrentPlaylist() != null);
		assertEquals(7, list().getAdapter().getItemCount());
	}

	/** Unlike Audio188212, an asset that cannot be opened ends in the failure toast. */
	@Test
	public void trackInfoForAStreamAnAssetAndARemoteFile() throws Exception {
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(base + "/tone.wav"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
		open(new Intent());

		select(3, 6);
		assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
		host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals("Radio\n\nBand - Song", text(info, R.id.title_text));
		assertTrue(text(info, R.id.shoutcast_text).contains("Listeners: 12 (9 unique)"));
		info.dismiss();
		// Robolectric prepares a managed dialog only when it creates it
		screen.removeDialog(2);

		select(2, 6);
		host.waitFor(() -> "Band".equals(text(ShadowDialog.getLatestDialog(), R.id.artist_text)));
		ShadowDialog.getLatestDialog().dismiss();
		screen.removeDialog(2);

		select(0, 6);
		host.waitFor(() -> "Tone A".equals(text(ShadowDialog.getLatestDialog(), R.id.title_text)));
		Dialog basic = ShadowDialog.getLatestDialog();
		assertEquals(View.GONE, basic.findViewById(R.id.artist_text).getVisibility());
		assertEquals("First", text(basic, R.id.description_text));
		basic.dismiss();
		screen.removeDialog(2);

		select(4, 6);
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void setsSoundsThroughTheWriteSettingsAndStoragePermissionFlows() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		List<String> answers = new ArrayList<>();
		IntentFilter filter = new IntentFilter(P + "SetRingtoneService.RINGTONE_SET");
		filter.addAction(P + "SetRingtoneService.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				answers.add(intent.getAction().substring(P.length()));
			}
		}, filter);
		open(new Intent());

		AppOpsManager ops = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
		select(0, 1);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ScreenHost.idle();
		Intent settings = shadowOf(screen).getNextStartedActivity();
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		host.shadowApp.grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
		shadowOf(screen).receiveResult(settings, 0, null);
		host.runServices();
		host.waitFor(() -> answers.size() == 1);
		assertEquals("SetRingtoneService.RINGTONE_SET", answers.get(0));
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));

		host.shadowApp.denyPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
		select(1, 3);
		assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
		host.shadowApp.grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
		screen.onRequestPermissionsResult(3, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, new int[] { 0 });
		host.runServices();
		host.waitFor(() -> answers.size() == 2);
		assertEquals("SetRingtoneService.RINGTONE_SET", answers.get(1));
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void downloadsPlaysCancelsAndDeletesFromTheContextMenu() throws Exception {
		open(new Intent());
		String remote = base + "/tone.wav";
		String other = base + "/other.wav";
		assertEquals(List.of(6, 1, 2, 3, 4, 11, 12), groups(2));
		assertFalse(groups(3).contains(12));

		hold = new CountDownLatch(1);
		select(2, 12);
		host.waitFor(() -> asked.getCount() == 0 && groups(2).contains(13));
		select(2, 13);
		hold.countDown();
		host.waitFor(() -> host.cache.getItem(remote).state == CacheItem.CacheState.CANCELLED);
		assertTrue(groups(2).contains(12));

		// another file: the cancelled download still ends in the background, removing its file then
		select(5, 12);
		host.waitFor(() -> groups(5).contains(19));
		assertTrue(new File(host.cache.getFilePath(other)).exists());
		select(5, 19);
		host.waitFor(() -> !new File(host.cache.getFilePath(other)).exists() && groups(5).contains(12));

		select(5, 11);
		host.waitFor(() -> host.audio.isPlaying());
		assertEquals(other, host.audio.getCurrentItem().uri);
	}

	@Test
	public void autoPlayTrackStartsThatTrack() throws Exception {
		open(new Intent().putExtra("AutoPlayTrack", 1));

		host.waitFor(() -> host.audio.isPlaying());
		assertEquals("tone_b.wav", host.audio.getCurrentItem().uri);
	}
}
