package com.mivorio.dev455392.app663027;

import android.net.Uri;

/** Tests and display forms of the links the web screen meets. */
public final class UrlUtils {

	static final String APP_LINK_SCHEME = "mivorio";
	private static final String ASSET_ROOT = "file:///android_asset/";
	private static final int MAX_DISPLAY_LENGTH = 40;

	private UrlUtils() {
	}

	public static boolean isAppLink(Uri uri) {
		return APP_LINK_SCHEME.equals(uri.getScheme());
	}

	/** A page shipped with the app. */
	public static boolean isInternalUrl(Uri uri) {
		// This is a case-sensitive prefix test on the whole string, so only file: uris under the
		// asset root count.
		return uri.toString().startsWith(ASSET_ROOT);
	}

	/** A tel: uri holding just the number. */
	public static Uri toPhoneUri(Uri uri) {
		// For "tel:12345" the number part is "12345"; fromParts encodes it again.
		return Uri.fromParts("tel", uri.getSchemeSpecificPart(), null);
	}

	/** The link as a reader knows it: an address without its scheme, a web link whole. */
	public static String toDisplayString(Uri uri) {
		return uri.isOpaque() ? uri.getSchemeSpecificPart() : uri.toString();
	}

	public static String shortenForDisplay(String text) {
		// A longer text becomes its first 39 characters plus an ellipsis, 40 in all.
		return text.length() <= MAX_DISPLAY_LENGTH ? text : text.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
	}
}
