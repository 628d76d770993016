package com.mivorio.dev455392.app663027;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/** Reads colours and styles from a context's theme. */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	/** The colour a theme attribute such as R.attr.colorPrimary holds; 0 when it is unset. */
	public static int getAttrColor(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		int color = a.getColor(0, 0);
		// After recycle the TypedArray must not be read, so the value is taken out first.
		a.recycle();
		return color;
	}

	/** The resource id a theme attribute such as R.attr.toolbar_theme holds; 0 when it is unset. */
	public static int getAttrResourceId(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		int id = a.getResourceId(0, 0);
		a.recycle();
		return id;
	}

	public static Context createThemedContext(Context context, int themeRes) {
		return new ContextThemeWrapper(context, themeRes);
	}

	/** The theme's primary text colour, which the toolbar's text and icons take. */
	public static int getTextColor(Context context) {
		return getAttrColor(context, android.R.attr.textColorPrimary);
	}

	/** The primary colour dimmed as the theme's secondary text colour is, for indicators that are off. */
	public static int getSecondaryTextColor(Context context, int primary) {
		// The secondary colour's alpha as a fraction: 0x80 gives 128/255, about 0.50.
		float alpha = Color.alpha(getAttrColor(context, android.R.attr.textColorSecondary)) / 255f;
		// The RGB of primary is kept and only its alpha byte is replaced. With an opaque primary
		// and 0x80 secondary, round(255 * 0.502) = 128 gives alpha 0x80.
		return (primary & 0xFFFFFF) | (Math.round(Color.alpha(primary) * alpha) << 24);
	}
}
