/*
 * Runs every test once per manager number, creating AudioN_PlaylistManager by reflection. Each
 * manager gets a context whose resources answer with the test's arrays. onHandleIntent is invoked
 * directly on the test thread, and the local broadcasts it sends are collected by a receiver
 * registered before each test, so each job's outcome reads as a short list of strings. serveFeed
 * and feedUrl are also used by PlaylistBuilderTest.
 */
package com.mivorio.dev455392.app663027;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

/** Each of the six playlist managers, driven with the intents its screen sends. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
	/**
	 * Extra keys share one prefix for all managers, while actions and broadcasts carry the
	 * per-manager prefix below.
	 */
	static final String EXTRA = "com.mivorio.dev455392.app663027.PlaylistManager.extra.";
	/**
	 * The feed has two items, and the second description sits in CDATA, so the expansion test
	 * checks that CDATA text is read as plain text.
	 */
	static final String RSS = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Show</title>"
			+ "<item><title>One</title><description>First</description><enclosure url=\"http://127.0.0.1/1.mp3\" type=\"audio/mpeg\"/></item>"
			+ "<item><title>Two</title><description><![CDATA[Second]]></description><enclosure url=\"http://127.0.0.1/2.mp3\" type=\"audio/mpeg\"/></item>"
			+ "</channel></rss>";

	/**
	 * Naming each run by its number shows which manager failed.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> managers() {
		List<Object[]> list = new ArrayList<Object[]>();
		for (String n : new String[] { "188004", "188203", "188212", "188218", "188554", "440979" }) {
			list.add(new Object[] { n });
		}
		return list;
	}

	private final String number;
	private final String prefix;
	private Application app;
	private final List<String> heard = new ArrayList<String>();
	private final List<Intent> intents = new ArrayList<Intent>();
	private String[][] arrays;
	private HttpServer server;

	public PlaylistManagersTest(String number) {
		this.number = number;
		// For example, number 188004 gives
		// "com.mivorio.dev455392.app663027.Audio188004.PlaylistManager.".
		prefix = "com.mivorio.dev455392.app663027.Audio" + number + ".PlaylistManager.";
	}

	@Before
	public void listen() {
		app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		// An IntentFilter matches only if it lists every category of the intent, so this lets
		// broadcasts carrying the default category through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String b : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
			filter.addAction(prefix + "broadcast." + b);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String status = intent.getStringExtra(EXTRA + "STATUS");
				// Skipping the prefix plus the 10 characters of "broadcast." leaves the bare name,
				// with any status appended, e.g. "PLAYLIST_NOT_LOADED NOT_FOUND".
				heard.add(intent.getAction().substring(prefix.length() + 10) + (status == null ? "" : " " + status));
				// Unlike heard, this list is never cleared, so a test can read the extras of the
				// latest broadcast.
				intents.add(intent);
			}
		}, filter);
	}

	@After
	public void stopServer() {
		// Only the expansion and cancel tests start a server.
		if (server != null) {
			server.stop(0);
		}
	}

	/** Serves RSS at /feed on 127.0.0.1, running beforeAnswer first; returns the feed's URL. */
	static HttpServer serveFeed(final Runnable beforeAnswer) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/feed", exchange -> {
			// Runs on the server thread before the headers are sent, while the client is still
			// blocked waiting for the response.
			if (beforeAnswer != null) {
				beforeAnswer.run();
			}
			byte[] body = RSS.getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", "application/rss+xml");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	static String feedUrl(HttpServer server) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/feed";
	}

	/** A manager whose resources answer ids 1 to 4 with the track arrays. */
	private IntentService manager() throws Exception {
		// Built from the package name and the number; newInstance needs a public no-argument
		// constructor.
		IntentService m = (IntentService) Class.forName(getClass().getPackage().getName() + ".Audio" + number + "_PlaylistManager").newInstance();
		final Resources base = app.getResources();
		// An id maps to arrays[id - 1], so only ids 1 to 4 are valid, and arrays must be set
		// before the manager reads them.
		final Resources res = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
			@Override
			public String[] getStringArray(int id) {
				return arrays[id - 1];
			}
		};
		// attachBaseContext is protected, so it is reached by reflection; it must run before
		// onCreate, since the service has no base context until then.
		Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
		attach.setAccessible(true);
		attach.invoke(m, new ContextWrapper(app) {
			@Override
			public Resources getResources() {
				return res;
			}
		});
		m.onCreate();
		return m;
	}

	/** Runs one job as onHandleIntent does and returns the broadcasts it sent. */
	private List<String> run(IntentService m, Intent intent) throws Exception {
		// Clears heard so the returned list holds only this job's broadcasts.
		heard.clear();
		Method handle = m.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		handle.invoke(m, intent);
		// LocalBroadcastManager delivers sendBroadcast from the main looper, so the receiver hears
		// nothing until the looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
		// Returns a copy, so the next run's clear() leaves this result intact.
		return new ArrayList<String>(heard);
	}

	private Intent load(String file, long maxAge) {
		// savedFileLoadsFresh expects a max age of 0 to accept a file that was just saved.
		return new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
	}

	private Intent expand(String file) {
		// Ids 1 to 4 pick files, titles, descriptions and track types from arrays, in the order
		// manager() maps them.
		return new Intent(prefix + "action.EXPAND").putExtra(EXTRA + "FILES_RES_ID", 1).putExtra(EXTRA + "TITLES_RES_ID", 2)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", 3).putExtra(EXTRA + "TRACK_TYPES_RES_ID", 4)
				.putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	/** As a screen does before SAVE and EXPAND: the builder's playlist becomes the manager's current one. */
	private Playlist setCurrent(boolean withTrack) throws Exception {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.name = "Audio" + number + "/playlist_1";
		builder.ownerClassName = "Audio" + number;
		if (withTrack) {
			builder.addTracks(new String[] { "intro.mp3" }, new String[] { "Intro" }, new String[] { "" }, new String[] { "asset" });
		}
		Playlist playlist = builder.build();
		Method set = Class.forName(getClass().getPackage().getName() + ".Audio" + number + "_PlaylistManager").getDeclaredMethod("setCurrentPlaylist", Playlist.class);
		set.setAccessible(true);
		// setCurrentPlaylist is static, so the call has no target instance.
		set.invoke(null, playlist);
		return playlist;
	}

	private void saved(String file) throws Exception {
		setCurrent(true);
		// SAVE writes the current playlist set just before, and exactly one PLAYLIST_SAVED
		// broadcast is expected.
		assertEquals(Arrays.asList("PLAYLIST_SAVED"), run(manager(), new Intent(prefix + "action.SAVE").putExtra(EXTRA + "FILENAME", file)));
	}

	@Test
	public void savedFileLoadsFresh() throws Exception {
		saved("a.json");
		assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(manager(), load("a.json", 0)));
		assertEquals("Audio" + number, intents.get(intents.size() - 1).getStringExtra(EXTRA + "PLAYLIST_ID"));
	}

	@Test
	public void missingStaleOrUnreadableFileIsNotLoaded() throws Exception {
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), run(manager(), load("none.json", 0)));
		try (OutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
			out.write("not a playlist".getBytes("UTF-8"));
		}
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), run(manager(), load("bad.json", 0)));
		saved("old.json");
		// Sleeping 20 ms makes the file older than the 10 ms max age used next.
		Thread.sleep(20);
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), run(manager(), load("old.json", 10)));
	}

	@Test
	public void maxAgeAcceptsYoungerFilesButNotFutureOnes() throws Exception {
		saved("b.json");
		assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(manager(), load("b.json", 86400000L)));
		JSONObject json;
		try (InputStream in = app.openFileInput("b.json")) {
			json = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
		}
		// Moves the saved timestamp 60 s into the future; the test expects that to count as stale
		// even under a one-day max age (86400000 ms).
		json.put("timestamp", System.currentTimeMillis() + 60000);
		try (OutputStream out = app.openFileOutput("b.json", Context.MODE_PRIVATE)) {
			out.write(json.toString().getBytes("UTF-8"));
		}
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), run(manager(), load("b.json", 86400000L)));
	}

	@Test
	public void expandResolvesPodcastFeedAndSaves() throws Exception {
		server = serveFeed(null);
		// The two feed episodes plus the asset track should expand to three tracks.
		arrays = new String[][] { { feedUrl(server), "intro.mp3" }, { "Feed", "Intro" }, { "", "Welcome" }, { "podcast", "asset" } };
		// A running AudioService holds the current playlist, so the test can check that expansion
		// grew the playing list too.
		ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
		audio.get().setPlaylist(setCurrent(false));
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(manager(), expand("c.json")));
		assertEquals(3, audio.get().getPlaylist().size());
		// Destroyed before the file is read back, so the saved file is checked on its own.
		audio.destroy();
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(app, "c.json");
		Playlist saved = loader.createPlaylist(app);
		assertEquals(3, saved.size());
		AudioItem second = saved.getItem(1);
		assertEquals("http://127.0.0.1/2.mp3 Two Second", second.uri + " " + second.title + " " + second.description);
		// The item at index 2 being the asset shows the feed's episodes are placed before the
		// asset that followed the feed in the arrays.
		assertTrue(second.isDownloadable() && !saved.getItem(2).isRemote());
	}

	@Test
	public void cancelEndsLoadOrExpand() throws Exception {
		final IntentService loading = manager();
		// CANCEL arrives before LOAD runs, and the test expects the load to end as cancelled
		// rather than as NOT_FOUND.
		loading.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
		assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), run(loading, load("none.json", 0)));

		final IntentService expanding = manager();
		// Sends CANCEL from the server thread while the manager waits for the feed, so the
		// expansion is cancelled mid-download.
		server = serveFeed(() -> expanding.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1));
		arrays = new String[][] { { feedUrl(server) }, { "Feed" }, { "" }, { "podcast" } };
		// An empty current playlist is enough for EXPAND here; no AudioService is created in this
		// case.
		setCurrent(false);
		assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), run(expanding, expand("d.json")));
	}
}
