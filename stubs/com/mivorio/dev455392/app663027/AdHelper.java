// A stand-in for the ad service: it shows no ad. The screens call it where the service would load
// a content ad into their contentAdLayout, and again when they restart.
package com.mivorio.dev455392.app663027;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper {

	private AdHelper() {
	}

	public static void loadContentAd(Activity activity, LinearLayout layout) {
	}

	public static void onActivityRestart() {
	}
}
