/*
 * Checks TimeFormat and BlinkTimer. TimeFormat turns milliseconds into m:ss below one hour and
 * h:mm:ss from one hour on, dropping partial seconds. BlinkTimer is checked to run its callback on
 * the main looper every half second until it is stopped.
 */
package com.mivorio.dev455392.app663027;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTimeTest {

	private int ticks;

	@Test
	public void timeFormatGivesMinutesSecondsThenHours() {
		// 999 ms truncates to 0 s, not 1 s.
		assertEquals("0:00", TimeFormat.format(999));
		assertEquals("1:01", TimeFormat.format(61000));
		assertEquals("59:59", TimeFormat.format(3599999));
		// 3723000 ms is 3723 s, which is 1 h, 2 min and 3 s.
		assertEquals("1:02:03", TimeFormat.format(3723000));
	}

	@Test
	public void blinkTimerTicksEveryHalfSecondUntilStopped() {
		BlinkTimer timer = new BlinkTimer(() -> ticks++);
		timer.start();
		// Starting twice must not double the rate: 2000 ms at one tick per 500 ms gives exactly 4.
		timer.start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertEquals(4, ticks);

		timer.stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertEquals(4, ticks);
	}
}
