package com.mivorio.dev455392.app663027;

import android.content.Context;

/** Values the screens take from the app itself. */
public final class AppDefaults {

	private AppDefaults() {
	}

	/** The string resource of the app's name, as the manifest labels it. */
	public static int getAppNameResId(Context context) {
		// labelRes is 0 when the manifest's label is plain text rather than a resource, and
		// getAppName then fails.
		return context.getApplicationInfo().labelRes;
	}

	/** The app's name, read from the string resource getAppNameResId gave. */
	public static String getAppName(Context context, int resId) {
		return context.getString(resId);
	}
}
