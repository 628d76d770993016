/*
 * Cancels a PlaylistBuilder from the feed server's handler thread while addTracks is waiting for
 * the podcast feed. The test expects the builder to end up cancelled, not running, and empty.
 */
package com.mivorio.dev455392.app663027;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistBuilderTest {

	@Test
	public void cancelDuringFeedDownloadAddsNoEpisodes() throws Exception {
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "title");
		// The handler calls cancel before it sends the response, so the cancel lands while the
		// builder is still waiting on the download.
		HttpServer server = PlaylistManagersTest.serveFeed(builder::cancel);
		try {
			builder.addTracks(new String[] { PlaylistManagersTest.feedUrl(server) }, new String[] { "Feed" }, new String[] { "" }, new String[] { "podcast" });
		} finally {
			server.stop(0);
		}
		assertTrue(builder.isCancelled() && !builder.isRunning());
		assertEquals(0, builder.build().size());
	}
}
