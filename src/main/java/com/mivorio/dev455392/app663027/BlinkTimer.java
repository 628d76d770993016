package com.mivorio.dev455392.app663027;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second from start() until stop(). The audio screens
 * blink the elapsed time with it while playback is paused.
 */
public class BlinkTimer {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			task.run();
			// Reposted after the task runs, so each beat comes 500 ms after the previous run ends.
			handler.postDelayed(this, 500);
		}
	};

	public BlinkTimer(Runnable task) {
		this.task = task;
	}

	/** A second start while running restarts the same beat rather than adding another. */
	public void start() {
		handler.removeCallbacks(tick);
		// The first tick comes half a second after start, not at once.
		handler.postDelayed(tick, 500);
	}

	public void stop() {
		handler.removeCallbacks(tick);
	}
}
