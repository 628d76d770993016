/*
 * Tests FileDownloader against a JDK HttpServer on a free local port. /file.mp3 sends 5 MiB of the
 * byte 7 in two halves and, when the URL has a query, waits up to 5 s between them. /page.html
 * answers as HTML, a type the downloads refuse. onHandleIntent is called directly, on the test
 * thread or a worker thread, and every local broadcast is recorded; actions() idles the main
 * looper and returns their action suffixes in order.
 */
package com.mivorio.dev455392.app663027;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

	private static final String P = "com.mivorio.dev455392.app663027.";
	/**
	 * 5 × 1024 × 1024 = 5242880 bytes, large enough for several progress broadcasts.
	 */
	private static final byte[] BODY = new byte[5 * 1024 * 1024];

	private HttpServer server;
	private FileDownloader service;
	private final List<Intent> received = new ArrayList<>();
	private final CountDownLatch firstChunkSent = new CountDownLatch(1);
	private final CountDownLatch releaseRest = new CountDownLatch(1);

	@Before
	public void setUp() throws Exception {
		Arrays.fill(BODY, (byte) 7);
		// Port 0 lets the system pick a free port; url() reads it back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/file.mp3", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// The exact length is declared, so the downloader can report a total of 5242880.
			exchange.sendResponseHeaders(200, BODY.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(BODY, 0, BODY.length / 2);
				out.flush();
				// Marks the midpoint so the cancel test knows a download is under way.
				firstChunkSent.countDown();
				// Only the query form, "?slow", holds back the second half.
				if (exchange.getRequestURI().getQuery() != null) {
					releaseRest.await(5, TimeUnit.SECONDS);
				}
				out.write(BODY, BODY.length / 2, BODY.length - BODY.length / 2);
			} catch (Exception e) {
				// the client went away
			}
		});
		server.createContext("/page.html", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			// A length of 0 makes the body chunked, with no size given.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write("<html></html>".getBytes());
			exchange.close();
		});
		server.start();
		service = Robolectric.buildIntentService(FileDownloader.class).create().get();
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String action : new String[] { "DOWNLOADING", "PROGRESS", "DOWNLOADED", "ERROR", "CANCELLED" }) {
			filter.addAction(P + "FileDownloader.broadcast." + action);
		}
		LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private Intent download(String from, File to) {
		Intent intent = new Intent(service, FileDownloader.class);
		intent.putExtra(P + "extra.FROM_URI", from);
		intent.putExtra(P + "extra.TO_PATH", to.getAbsolutePath());
		intent.putExtra(P + "extra.ACCEPT_HEADER", "audio/*");
		// text/html is rejected, so /page.html has to fail.
		intent.putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
		return intent;
	}

	private List<String> actions() {
		shadowOf(Looper.getMainLooper()).idle();
		List<String> actions = new ArrayList<>();
		for (Intent intent : received) {
			actions.add(intent.getAction().substring((P + "FileDownloader.broadcast.").length()));
		}
		return actions;
	}

	@Test
	public void downloadsTheFileWithProgress() throws Exception {
		File to = new File(service.getFilesDir(), "file.mp3");
		service.onHandleIntent(download(url("/file.mp3"), to));

		assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "PROGRESS", "PROGRESS", "DOWNLOADED"), actions());
		// progress comes every 2 MB, the floor of the interval
		assertTrue(received.get(1).getLongExtra(P + "extra.PROGRESS_BYTES", 0) >= 2097152);
		// The last PROGRESS carries the full total of 5242880 bytes.
		assertEquals(BODY.length, received.get(3).getLongExtra(P + "extra.TOTAL_BYTES", 0));
		assertEquals(to.getAbsolutePath(), received.get(4).getStringExtra(P + "extra.TO_PATH"));
		assertArrayEquals(BODY, Files.readAllBytes(to.toPath()));
	}

	@Test
	public void keepsAnExistingFileUnlessOverwriting() throws Exception {
		File to = new File(service.getFilesDir(), "kept.mp3");
		Files.write(to.toPath(), new byte[] { 1 });
		// With OVERWRITE false and the file already there, nothing is fetched: only DOWNLOADED is
		// sent, and the single byte stays.
		Intent intent = download(url("/file.mp3"), to).putExtra(P + "extra.OVERWRITE", false);
		service.onHandleIntent(intent);

		assertEquals(Arrays.asList("DOWNLOADED"), actions());
		assertEquals(1, to.length());
	}

	@Test
	public void refusesAnUnacceptableMimeType() {
		File to = new File(service.getFilesDir(), "page.html");
		service.onHandleIntent(download(url("/page.html"), to));

		assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), actions());
		// A refused type leaves no file behind.
		assertFalse(to.exists());
	}

	@Test
	public void cancelStopsTheRunningDownload() throws Exception {
		File to = new File(service.getFilesDir(), "slow.mp3");
		String from = url("/file.mp3?slow");
		// Runs on a worker thread because onHandleIntent blocks until the body ends, while the
		// cancel must arrive during the download.
		Thread worker = new Thread(() -> service.onHandleIntent(download(from, to)));
		worker.start();
		assertTrue(firstChunkSent.await(5, TimeUnit.SECONDS));
		// Gives the client time to read the first half before the cancel.
		Thread.sleep(200);

		Intent cancel = new Intent(P + "FileDownloader.action.CANCEL").putExtra(P + "extra.FROM_URI", from);
		// Goes through onStartCommand on this thread, while the worker is still inside
		// onHandleIntent.
		service.onStartCommand(cancel, 0, 1);
		// Lets the server finish so the worker can see the cancel and return.
		releaseRest.countDown();
		worker.join(5000);
		// the cancel reaches the queue too, and is no download
		service.onHandleIntent(cancel);

		List<String> actions = actions();
		assertEquals("CANCELLED", actions.get(actions.size() - 1));
		assertFalse(actions.contains("DOWNLOADED") || actions.contains("ERROR"));
		// The partly written file is removed.
		assertFalse(to.exists());
	}
}
