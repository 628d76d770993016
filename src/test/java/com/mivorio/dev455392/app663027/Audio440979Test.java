package com.mivorio.dev455392.app663027;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Audio440979's jobs (AudioScreenJobs), and the rule in which it differs from Audio188212. */
public class Audio440979Test extends AudioScreenJobs<Audio440979> {

	public Audio440979Test() {
		super(Audio440979.class, "Audio440979/playlist_5", "chime_a.wav", "chime_b.wav");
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
