// A stand-in for the shipped tracks' remote hosts, which can't be had here: the audio.example.com
// files, the stream servers with their statistics page and the podcast feeds. It serves on
// 127.0.0.1, and the start command and the tests reach it as the JVM's HTTP proxy, so that the
// addresses the app ships stay as they are. A path to a .wav file answers a shipped asset tone,
// /7.html a stream's statistics page, and anything else an RSS feed whose episode it serves.
package com.mivorio.dev455392.app663027;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

public class TrackHostsServer {

	private final HttpServer server;
	public String base;

	public TrackHostsServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body;
			if (path.endsWith(".wav")) {
				body = Files.readAllBytes(Paths.get("src/main/assets/Audio188212/tone_a.wav"));
				fileAsked();
			} else if (path.equals("/7.html")) {
				body = statsPage().getBytes("UTF-8");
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
	}

	/** The statistics line: listeners, status, peak, maximum, unique listeners, bitrate, song. */
	protected String statsPage() {
		return "<html><body>12,1,30,100,9,128,Band - Song</body></html>";
	}

	/** Called before a file is sent. */
	protected void fileAsked() throws IOException {
	}

	/** Reaches the shipped tracks' hosts through this server, as a proxy. */
	public void proxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
	}

	public void stop() {
		server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}
}
