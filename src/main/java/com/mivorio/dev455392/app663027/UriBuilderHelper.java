package com.mivorio.dev455392.app663027;

import android.net.Uri;

/** Readies links before the web screen hands them to other apps. */
public final class UriBuilderHelper {

	private UriBuilderHelper() {
	}

	/** The link with its scheme in lower case, as intent filters match it; the tag names the caller's link kind. */
	public static Uri prepare(Uri uri, int tag) {
		// tag is not read, so every tag gives the same result.
		return uri.normalizeScheme();
	}

	/** The form of the link that another app opens. */
	public static Uri toExternalUri(Uri uri) {
		return uri.normalizeScheme();
	}
}
