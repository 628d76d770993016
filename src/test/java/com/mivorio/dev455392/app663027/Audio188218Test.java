package com.mivorio.dev455392.app663027;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Audio188218's jobs (AudioScreenJobs), and the rule in which it differs from Audio188212. */
public class Audio188218Test extends AudioScreenJobs<Audio188218> {

	public Audio188218Test() {
		super(Audio188218.class, "Audio188218/playlist_3", "tone_a.wav", "tone_b.wav");
	}

	/** Unlike Audio188212, whose missing asset gets the basic dialog. */
	@Test
	public void aMissingAssetEndsTheLookupWithTheFailureToast() throws Exception {
		open(new Intent());

		host.select(4, 6);
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
	}
}
