package com.mivorio.dev455392.app663027;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Intents that hand links on to other apps. */
public final class IntentFactory {

	private IntentFactory() {
	}

	/** Opens the URL in the app that views it; throws ActivityNotFoundException when none does. */
	public static void openUrl(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		if (!(context instanceof Activity)) {
			// A context that is not an activity can start an activity only in a new task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/** An intent that sends a message to the sms or smsto address. */
	public static Intent createViewIntent(Uri uri, String scheme) {
		// Only the scheme is replaced; the rest of the uri is kept.
		return new Intent(Intent.ACTION_SENDTO, uri.buildUpon().scheme(scheme).build());
	}

	/** Hands an app link to the app that takes it; false when none does. */
	public static boolean handleAppLink(Activity activity, Uri uri) {
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}
}
