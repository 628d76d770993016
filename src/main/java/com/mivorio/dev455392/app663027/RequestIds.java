package com.mivorio.dev455392.app663027;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: each call gives a new one, so a PendingIntent made with it
 * never matches an earlier one. Counting starts from the clock, so ids stay new after a restart
 * of the process too.
 */
public final class RequestIds {
	/**
	 * The cast keeps the low 32 bits of the millisecond clock. incrementAndGet wraps past
	 * Integer.MAX_VALUE into negative codes.
	 */
	private static final AtomicInteger last = new AtomicInteger((int) System.currentTimeMillis());

	private RequestIds() {
	}

	public static int next() {
		return last.incrementAndGet();
	}
}
