package com.mivorio.dev455392.app663027;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the screen's layout through its setContentView() hook, titles the
 * action bar, offers Up to the parent screen and hands the toolbar colours and the delayed ad
 * load to the screen.
 */
public abstract class MivorioActivity extends AppCompatActivity {

	private static final long AD_LOAD_DELAY_MS = 1000;

	/**
	 * Bound to the looper of the thread that creates the screen.
	 */
	private final Handler handler = new Handler();
	private final Runnable delayedAdLoad = new Runnable() {
		@Override
		public void run() {
			onDelayedAdLoad();
		}
	};

	/** Tells whether the app is built with the named theme. */
	public static class MaterialThemeChecker {
		public boolean isTheme(Context context, String theme) {
			// Compared ignoring case.
			return theme.equalsIgnoreCase(context.getString(R.string.app_theme));
		}
	}

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	/** Sets the screen's layout. */
	protected abstract void setContentView();

	/** Called once the toolbar colour and the colour of the text on it are known. */
	protected void onToolbarSwatchReady(int color, int textColor) {
	}

	public void onDelayedAdLoad() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is set before the action bar is read below.
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			if (!isToolbarEnabled()) {
				actionBar.hide();
			}
			// Up is shown only when a reachable parent class exists.
			actionBar.setDisplayHomeAsUpEnabled(getParentClass() != null);
		}
		// Removed in onDestroy, so the ad load never runs on a destroyed screen.
		handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
	}

	/** Once the screen has built its views: the toolbar's colour and the colour of its text. */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		ActionBar actionBar = getSupportActionBar();
		// The text colour comes from the action bar's themed context, or from the screen when
		// there is no action bar.
		onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), ThemeUtils.getTextColor(actionBar != null ? actionBar.getThemedContext() : this));
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(delayedAdLoad);
		super.onDestroy();
	}

	protected void setToolbarTitle(int titleId) {
		setTitle(titleId);
	}

	/**
	 * The base ignores inflater and showDefaultItems.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showDefaultItems) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Class<?> parent = getParentClass();
		if (item.getItemId() == android.R.id.home && parent != null) {
			Intent intent = new Intent(this, parent);
			// Returns to an existing parent instance rather than stacking a new one; this screen
			// then finishes.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** The first parent screen that exists, when the screen may go up to it; else null. */
	private Class<?> getParentClass() {
		if (!isParentReachable()) {
			return null;
		}
		// The first match in array order wins.
		for (String className : getParentClassNamesArray()) {
			try {
				Class<?> parent = Class.forName(className);
				// A screen never takes its own class as parent.
				if (parent != getClass()) {
					return parent;
				}
			} catch (ClassNotFoundException e) {
				// not part of this build; try the next one
			}
		}
		return null;
	}
}
