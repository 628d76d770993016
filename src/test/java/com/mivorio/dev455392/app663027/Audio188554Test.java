package com.mivorio.dev455392.app663027;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Audio188554's jobs (AudioScreenJobs), and the rules in which it differs from Audio188212. */
public class Audio188554Test extends AudioScreenJobs<Audio188554> {

	public Audio188554Test() {
		super(Audio188554.class, "Audio188554/playlist_4", "tone_a.wav", "tone_b.wav");
	}

	/** The row's track-info dialog once it shows; closed before it is returned. */
	private Dialog trackInfo(int position) throws Exception {
		host.select(position, 6);
		// A ProgressDialog shows first while the lookup runs, so wait for the AlertDialog that
		// replaces it.
		host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		Dialog info = ShadowDialog.getLatestDialog();
		// Closed so the next lookup opens a dialog of its own; the returned one can still be read.
		host.closeInfo();
		return info;
	}

	/** Unlike Audio188212, whose missing asset gets the basic dialog. */
	@Test
	public void aMissingAssetEndsTheLookupWithTheFailureToast() throws Exception {
		assertMissingAssetEndsInTheFailureToast();
	}

	/** A stream whose server sends no statistics page is not asked again: its next lookup shows the basic dialog. */
	@Test
	public void aStreamWithoutStatisticsIsNotAskedAgain() throws Exception {
		// Only the first page is ever served: statsAsked stays at 1, so the second page with
		// listener figures is never asked for.
		host.statsPages = new String[] { "<html><body>no statistics here</body></html>", "<html><body>12,1,30,100,9,128,Band - Song</body></html>" };
		open(new Intent());

		assertEquals("Radio", ScreenHost.text(trackInfo(3), R.id.title_text));
		Dialog basic = trackInfo(3);
		assertEquals("Radio", ScreenHost.text(basic, R.id.title_text));
		assertNull(ScreenHost.text(basic, R.id.shoutcast_text));
		assertEquals("Live", ScreenHost.text(basic, R.id.description_text));
		assertEquals(1, host.statsAsked.get());
	}

	/** CacheSyncTask finds a downloaded track's file by the track's uri, so the file stays the track's. */
	@Test
	public void aDownloadedTrackKeepsItsFileWhenTheScreenComesBack() throws Exception {
		// The download needs mounted external storage to write its file.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		open(new Intent());
		String remote = host.base + "/track.wav";
		host.select(2, 12);
		host.waitFor(() -> host.groups(2).contains(19));

		// A full stop and restart, so the screen has to find the downloaded file again when it
		// comes back.
		host.controller.pause().stop();
		host.controller.restart().resume();
		host.runServices();
		host.waitFor(() -> host.cache.getItem(remote).downloaded);
		assertTrue(host.groups(2).contains(19));
	}
}
