/*
 * Tests Audio188203's track-info dialogs by handing its listener, callback and runnables finished
 * results directly, so no server is asked and no file is read. Each dialog check goes through
 * showNext, which drops the managed dialog with id 2, runs the helper that shows it and idles the
 * looper. text then reads a TextView from whichever dialog Robolectric saw last.
 */
package com.mivorio.dev455392.app663027;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio188203Test {
	/**
	 * A field initialiser, so JUnit's new instance for each test method gets a freshly set-up
	 * screen.
	 */
	private final Audio188203 screen = Robolectric.buildActivity(Audio188203.class).setup().get();
	private final AudioItem stream = new AudioItem("http://127.0.0.1:8000/", "Radio", "Live", AudioItem.SourceType.STREAM);
	private final AudioItem song = new AudioItem("song.wav", "Song", "A song", AudioItem.SourceType.ASSET);

	private static String text(int id) {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	/** Robolectric prepares a managed dialog only when it creates it, so each test shows a new one. */
	private void showNext(Runnable helper) {
		// Without this removal the dialog would be reused, and its views would keep the previous
		// test's text.
		screen.removeDialog(2);
		helper.run();
		ScreenHost.idle();
	}

	@Test
	public void aStreamResultShowsTheServersFiguresAndABadPageIsKeptForMinusOneAndMinusThree() {
		ShoutcastInfo info = new ShoutcastInfo();
		// A nonzero status is what the dialog treats as online ("Server is online" below), since 0
		// means offline.
		info.status = 1;
		info.currentListeners = 12;
		info.uniqueListeners = 9;
		info.songTitle = "Band - Song";
		AudioInfoDownloadListener listener = new AudioInfoDownloadListener(screen, stream);
		showNext(() -> listener.onDownloaded(info));
		assertEquals("Radio\n\nBand - Song", text(R.id.title_text));
		assertTrue(text(R.id.shoutcast_text).startsWith("Server is online\nListeners: 12 (9 unique)"));

		// Code -2 leaves lastBadUrl at "page 1". Only -1 and -3 record the url, because asking
		// again would fail the same way.
		listener.onDownloadFailed("page 1", -1);
		listener.onDownloadFailed("page 2", -2);
		assertEquals("page 1", screen.lastBadUrl);
		listener.onDownloadFailed("page 3", -3);
		assertEquals("page 3", screen.lastBadUrl);
	}

	@Test
	public void tagsFillTheDialogNoInfoGivesTheBasicOneAndAFailureTheToast() {
		// Only artist and year are filled in by hand. Album is left as the constructor gave it,
		// and its row is expected hidden.
		TrackInfo tags = new TrackInfo(new MediaMetadataRetriever());
		tags.artist = "Band";
		tags.year = "1999";
		showNext(() -> new TrackInfoCallback(screen, song).onTrackInfo(tags));
		assertEquals("Band", text(R.id.artist_text));
		assertEquals("1999", text(R.id.year_text));
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.album_text).getVisibility());

		// With no tags, the basic dialog shows the item's title and description and hides the
		// artist heading.
		showNext(new TrackInfoRunnable(screen, song));
		Dialog basic = ShadowDialog.getLatestDialog();
		assertEquals("Song", text(R.id.title_text));
		assertEquals(View.GONE, basic.findViewById(R.id.artist_heading).getVisibility());
		assertEquals("A song", text(R.id.description_text));

		// The failure path shows a toast and not a dialog, so it needs no showNext.
		new TrackInfoErrorRunnable(screen).run();
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}
}
