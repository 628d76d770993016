package com.mivorio.dev455392.app663027;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Audio188212's jobs (AudioScreenJobs), and the rule in which it differs. */
public class Audio188212Test extends AudioScreenJobs<Audio188212> {

	public Audio188212Test() {
		super(Audio188212.class, "Audio188212/playlist_2", "tone_a.wav", "tone_b.wav");
	}

	/** Unlike the other screens, whose lookup then ends in the failure toast. */
	@Test
	public void aMissingAssetShowsTheBasicTrackInfo() throws Exception {
		open(new Intent());

		// Row 4 is gone.wav, an asset the lookup cannot open; this screen still shows a dialog
		// built from the playlist's own name and description.
		host.select(4, 6);
		host.waitFor(() -> "Gone".equals(ScreenHost.text(ShadowDialog.getLatestDialog(), R.id.title_text)));
		Dialog basic = ShadowDialog.getLatestDialog();
		// No metadata could be read, so the artist line stays hidden.
		assertEquals(View.GONE, basic.findViewById(R.id.artist_text).getVisibility());
		assertEquals("Missing", ScreenHost.text(basic, R.id.description_text));
	}
}
