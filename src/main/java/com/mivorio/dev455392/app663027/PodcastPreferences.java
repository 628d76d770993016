package com.mivorio.dev455392.app663027;

import android.content.Context;

/** The audio screens' playback preferences. */
public final class PodcastPreferences {

	private PodcastPreferences() {
	}

	/** The app offers no other way of playing, so tracks are always streamed. */
	public static PlayerType getPlayerType(Context context) {
		// The context is not read, so every caller gets STREAM.
		return PlayerType.STREAM;
	}
}
