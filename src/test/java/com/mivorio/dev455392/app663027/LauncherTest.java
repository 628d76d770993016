/*
 * Builds the launcher, checks that its first list entry is the website screen's title, taps that
 * entry, and checks that the intent it starts names Website647576.
 */
package com.mivorio.dev455392.app663027;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	@Test
	public void listsTheScreensAndOpensTheOneTapped() {
		Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
		ListView screens = launcher.findViewById(R.id.screens);
		assertEquals(launcher.getString(R.string.Website647576_activity_title), screens.getAdapter().getItem(0));

		// The click goes through the ListView shadow, so the launcher's item-click listener runs
		// as if the row had been tapped.
		shadowOf(screens).performItemClick(0);

		Intent started = shadowOf(launcher).getNextStartedActivity();
		assertEquals(Website647576.class.getName(), started.getComponent().getClassName());
	}
}
