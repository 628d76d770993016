package com.mivorio.dev455392.app663027;

import java.util.Locale;

/** Playback times as the seek bar labels show them. */
public final class TimeFormat {

	private TimeFormat() {
	}

	/** Milliseconds as m:ss, or h:mm:ss from one hour on: 61000 gives "1:01", 3723000 "1:02:03". */
	public static String format(int millis) {
		// Integer division drops the milliseconds, so 61999 also gives "1:01".
		int seconds = millis / 1000;
		if (seconds >= 3600) {
			// Locale.US keeps ASCII digits whatever the device's locale.
			return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
