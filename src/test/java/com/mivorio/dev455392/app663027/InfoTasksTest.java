/*
 * Checks three background tasks that fetch track or stream info, against a local HTTP server and
 * Robolectric's media-metadata shadow. Each test starts a task, blocks until its background work
 * ends, and then drains the main looper so the result callback runs. The listener and callback
 * append what they hear, in order, so assertions index the list by call order. StreamInfoTask is
 * given a stream URL, but the server answers only /7.html, so the test relies on the task deriving
 * that page from the stream's host and port.
 */
package com.mivorio.dev455392.app663027;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addException;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InfoTasksTest {

	private HttpServer server;
	private String stream;
	/**
	 * Read on the server's handler thread, hence volatile; a test changes it between two runs so
	 * that the second request fails with that status.
	 */
	private volatile int status = 200;
	private volatile String page;
	/**
	 * Holds each listener call in order: a ShoutcastInfo on success, or a "code text" string on
	 * failure.
	 */
	private final List<Object> heard = new ArrayList<>();

	private final StreamInfoTask.DownloadListener listener = new StreamInfoTask.DownloadListener() {
		@Override
		public void onDownloaded(ShoutcastInfo info) {
			heard.add(info);
		}

		@Override
		public void onDownloadFailed(String html, int code) {
			// Joins code and text into one string, so a failure can be checked with one equality;
			// the tests expect the text to be the URL the task was given.
			heard.add(code + " " + html);
		}
	};

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system choose a free port, which the stream URL below reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			// Encodes the page as UTF-8 first, so the length sent in the headers counts bytes
			// rather than characters.
			byte[] body = page.getBytes("UTF-8");
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// The path points at the server root with ";stream.mp3", not at the stats page itself.
		stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/**
	 * get() only waits for the background part; the result is delivered on the main looper, so
	 * without idle() the listener would not have been called yet.
	 */
	private void run(AsyncTask<?, ?, ?> task) throws Exception {
		task.get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void streamInfoReadsTheServersStatsPage() throws Exception {
		// The test expects the first six comma-separated numbers to become current, status, peak,
		// max, unique and bitrate in that order. Everything after the sixth comma is the title, so
		// the comma in "Song, Live" is kept and "&amp;" is unescaped to "&".
		page = "<html><body>12,1,30,100,9,128,Band &amp; Co - Song, Live</body></html>";
		run(new StreamInfoTask(listener).execute(stream));

		ShoutcastInfo info = (ShoutcastInfo) heard.get(0);
		assertEquals(1, heard.size());
		assertEquals(12, info.currentListeners);
		assertEquals(1, info.status);
		assertEquals(30, info.peakListeners);
		assertEquals(100, info.maxListeners);
		assertEquals(9, info.uniqueListeners);
		assertEquals(128, info.bitrate);
		assertEquals("Band & Co - Song, Live", info.getSongTitle());
	}

	@Test
	public void streamInfoFailuresReportTheirCodeThenEndEmpty() throws Exception {
		// A page without the stats fields gives code -1, an HTTP 404 gives -2, and a non-HTTP
		// scheme gives -3. Each failure is followed by the shared empty info; assertSame requires
		// that exact instance.
		page = "<html><body>It works!</body></html>";
		run(new StreamInfoTask(listener).execute(stream));
		status = 404;
		run(new StreamInfoTask(listener).execute(stream));
		run(new StreamInfoTask(listener).execute("rtsp://127.0.0.1/live"));

		assertEquals("-1 " + stream, heard.get(0));
		assertSame(ShoutcastInfo.empty(), heard.get(1));
		assertEquals("-2 " + stream, heard.get(2));
		assertSame(ShoutcastInfo.empty(), heard.get(3));
		assertEquals("-3 rtsp://127.0.0.1/live", heard.get(4));
		assertSame(ShoutcastInfo.empty(), heard.get(5));
	}

	@Test
	public void assetAndRemoteInfoGiveTheTags() throws Exception {
		File file = File.createTempFile("track", ".mp3");
		// The 64 zero bytes are never parsed. The shadow answers by data source, which must be
		// this descriptor with offset 0 and length 64, as the AssetFileDescriptor below passes
		// them.
		Files.write(file.toPath(), new byte[64]);
		ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		addMetadata(toDataSource(fd.getFileDescriptor(), 0, 64), METADATA_KEY_ARTIST, "Artist");
		addMetadata(toDataSource(fd.getFileDescriptor(), 0, 64), METADATA_KEY_ALBUM, "Album");
		addMetadata(toDataSource(fd.getFileDescriptor(), 0, 64), METADATA_KEY_YEAR, "1999");
		// Keyed by the URL string alone, so RemoteInfoTask must pass the stream URL unchanged.
		addMetadata(stream, METADATA_KEY_ARTIST, "Remote");
		// Makes the retriever throw for this URL; the test then expects the callback to receive
		// null.
		addException(toDataSource("http://127.0.0.1/none.mp3"), new IllegalArgumentException());
		List<TrackInfo> infos = new ArrayList<>();
		// ArrayList accepts the null from the failing task, which keeps that task's slot at index
		// 2.
		InfoCallback callback = infos::add;

		run(new AssetInfoTask(callback).execute(new AssetFileDescriptor(fd, 0, 64)));
		run(new RemoteInfoTask(callback).execute(stream));
		run(new RemoteInfoTask(callback).execute("http://127.0.0.1/none.mp3"));

		assertEquals("Artist", infos.get(0).artist);
		assertEquals("Album", infos.get(0).album);
		assertEquals("1999", infos.get(0).year);
		assertEquals("Remote", infos.get(1).artist);
		// Only the artist was registered for the stream, so every other tag comes back null.
		assertNull(infos.get(1).album);
		assertNull(infos.get(2));
	}
}
