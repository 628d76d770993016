/*
 * Builds the website screen with Robolectric and drives its WebView by hand, calling the
 * WebViewClient and download-listener callbacks directly and reading results from the WebView
 * shadow. It covers which page loads first, refresh and back, the error dialog's retry, handing
 * links to other apps, and downloads.
 */
package com.mivorio.dev455392.app663027;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class Website647576Test {

	private static final String START_PAGE = "file:///android_asset/Website647576/index.html";

	/**
	 * setup() runs the activity through create, start and resume, so the start page has been
	 * loaded by the time this returns.
	 */
	private Website647576 open(Intent intent) {
		ActivityController<Website647576> controller = Robolectric.buildActivity(Website647576.class, intent);
		return controller.setup().get();
	}

	private static ShadowWebView web(Website647576 screen) {
		return shadowOf(screen.webView);
	}

	@Test
	public void showsTheStartPageOrTheNavigationPage() {
		assertEquals(START_PAGE, web(open(null)).getLastLoadedUrl());

		// The navigation path is resolved under the site's asset folder.
		Intent intent = new Intent().putExtra("com.mivorio.dev455392.app663027.NAVIGATION_PAGE", "/about.html");
		assertEquals("file:///android_asset/Website647576/about.html", web(open(intent)).getLastLoadedUrl());

		// A path that climbs out of the site folder with ".." falls back to the start page.
		intent.putExtra("com.mivorio.dev455392.app663027.NAVIGATION_PAGE", "/../secret.html");
		assertEquals(START_PAGE, web(open(intent)).getLastLoadedUrl());
	}

	@Test
	public void refreshReloadsTheCurrentPageAndBackStepsThroughHistory() {
		Website647576 screen = open(null);
		WebViewClient client = web(screen).getWebViewClient();
		// The page reported by onPageStarted differs from the last URL loaded next, so refresh has
		// to reload the started page, not about:blank.
		client.onPageStarted(screen.webView, "file:///android_asset/Website647576/about.html", null);
		screen.webView.loadUrl("about:blank");

		screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		assertEquals("file:///android_asset/Website647576/about.html", web(screen).getLastLoadedUrl());

		// With history available, back is expected to call goBack once and report the key as
		// handled.
		web(screen).setCanGoBack(true);
		assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, web(screen).getGoBackInvocations());

		// once the renderer is gone, back leaves the screen
		client.onRenderProcessGone(screen.webView, null);
		assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
	}

	@Test
	public void aFailedPageShowsTheErrorDialogWhoseRetryReloadsIt() {
		Website647576 screen = open(null);
		WebView view = screen.webView;
		WebViewClient client = web(screen).getWebViewClient();
		// Starting the page first gives the screen a URL to retry after the error.
		client.onPageStarted(view, START_PAGE, null);

		// The test expects the failure to blank the view and show an alert dialog.
		client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "offline", START_PAGE);

		assertEquals("about:blank", web(screen).getLastLoadedUrl());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// AlertDialog dispatches the button's listener through a handler message, so the main
		// looper must run before retry takes effect.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(START_PAGE, web(screen).getLastLoadedUrl());
	}

	@Test
	public void linksAreHandedToOtherAppsWithAToastWhenNoneTakesThem() {
		Website647576 screen = open(null);
		WebViewClient client = web(screen).getWebViewClient();

		// Returning true means the WebView does not load the link itself; the dial intent carries
		// the same tel URI.
		assertTrue(client.shouldOverrideUrlLoading(screen.webView, "tel:5550100"));
		Intent dial = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:5550100", dial.getDataString());

		assertTrue(client.shouldOverrideUrlLoading(screen.webView, "sms:5550100"));
		assertEquals(Intent.ACTION_SENDTO, shadowOf(screen).getNextStartedActivity().getAction());

		// Pages inside the site return false, so the WebView loads them itself.
		assertFalse(client.shouldOverrideUrlLoading(screen.webView, "file:///android_asset/Website647576/about.html"));

		// Makes startActivity throw when no activity resolves the intent, which drives the two
		// toast paths below.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertTrue(client.shouldOverrideUrlLoading(screen.webView, "mailto:info@example.com"));
		assertEquals(screen.getString(R.string.no_email_clients_configured), ShadowToast.getTextOfLatestToast());
		assertTrue(client.shouldOverrideUrlLoading(screen.webView, "mivorio://Audio"));
		// The failure toast includes the URL that could not be opened.
		assertEquals(screen.getString(R.string.failed_to_open_url, "mivorio://Audio"), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadsAreHandedOn() {
		Website647576 screen = open(null);
		// The arguments are URL, user agent, a null content disposition, MIME type and length; the
		// screen is expected to open the URL with ACTION_VIEW, keeping both the URI and the MIME
		// type.
		web(screen).getDownloadListener().onDownloadStart("http://127.0.0.1/a.pdf", "agent", null, "application/pdf", 10);
		Intent view = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("http://127.0.0.1/a.pdf"), view.getData());
		assertEquals("application/pdf", view.getType());
	}
}
