package com.mivorio.dev455392.app663027;

import org.junit.Test;

/** Audio440979's jobs (AudioScreenJobs), and the rule in which it differs from Audio188212. */
public class Audio440979Test extends AudioScreenJobs<Audio440979> {

	public Audio440979Test() {
		super(Audio440979.class, "Audio440979/playlist_5", "chime_a.wav", "chime_b.wav");
	}

	/** Unlike Audio188212, whose missing asset gets the basic dialog. */
	@Test
	public void aMissingAssetEndsTheLookupWithTheFailureToast() throws Exception {
		// Row 4 is gone.wav, which cannot be opened, so no info dialog appears.
		assertMissingAssetEndsInTheFailureToast();
	}
}
