package com.mivorio.dev455392.app663027;

import org.junit.Test;

/** Audio188218's jobs (AudioScreenJobs), and the rule in which it differs from Audio188212. */
public class Audio188218Test extends AudioScreenJobs<Audio188218> {

	public Audio188218Test() {
		super(Audio188218.class, "Audio188218/playlist_3", "tone_a.wav", "tone_b.wav");
	}

	/** Unlike Audio188212, whose missing asset gets the basic dialog. */
	@Test
	public void aMissingAssetEndsTheLookupWithTheFailureToast() throws Exception {
		// Row 4 is gone.wav, which cannot be opened, so no info dialog appears.
		assertMissingAssetEndsInTheFailureToast();
	}
}
