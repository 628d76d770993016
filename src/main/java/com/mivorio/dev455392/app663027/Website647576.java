/*
 * Hosts one WebView that opens a bundled asset page named by an intent extra, a restored WebView
 * state, or a URL from a string resource, in that order of preference. PageClient decides for each
 * navigation whether the WebView loads the URL itself or hands it to another app through an
 * intent, tracks the current and last URLs, toggles the refresh action view while pages load, and
 * replaces a failed page with about:blank plus a retry dialog. ChromeClient answers geolocation
 * prompts, parking the WebView callback and origin in fields until onRequestPermissionsResult
 * answers them for request code 1. The lifecycle methods pause and resume the WebView and cookie
 * syncing, and keep the resumed flag that gates the error dialog.
 */
package com.mivorio.dev455392.app663027;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Website647576 extends MivorioActivity {

	/**
	 * Both permissions are requested together under request code 1, which is the only code
	 * onRequestPermissionsResult treats as a geolocation answer.
	 */
	private static String []locationPermissions = { "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
	private static MaterialThemeChecker themeHelper = new MaterialThemeChecker();

	WebView webView;
	MenuItem refreshItem;
	/**
	 * The URL of the last page load that started, excluding about:blank; refresh, retry and the
	 * load error check all rely on it.
	 */
	private String currentUrl;
	/**
	 * True between onResume and onPause; the load error dialog is shown only while this is set.
	 */
	private boolean resumed;

	/**
	 * -1 means not yet resolved; onCreate fills it once from AppDefaults.
	 */
	int appNameResId = -1;

	private int lastRequestCode = -1;
	/**
	 * When true, URLs that are not internal are sent to other apps, and sms/smsto links skip their
	 * own branch and go through that external path.
	 */
	private boolean useExternalHandler = false;
	private boolean loading = false;
	/**
	 * While false, onCreate leaves WebView geolocation off and ChromeClient denies every location
	 * prompt without asking.
	 */
	private boolean geolocationEnabled = false;
    /**
     * Drives five zoom and viewport settings together in onCreate.
     */
    private boolean zoomEnabled = true;

    /**
     * Set only when a runtime permission request or rationale dialog may follow;
     * onRequestPermissionsResult answers the callback and clears both fields.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	/**
	 * Looks up a public no-argument WebView method by name through reflection and calls it; any
	 * lookup or invocation failure is swallowed, so an unavailable method makes the call a no-op.
	 */
	private void invokeWebViewMethod(String methodName)
	{
		if (webView == null)
			return;

		try {
			Method method = WebView.class.getMethod(methodName);
			method.invoke(webView);
		} catch (NoSuchMethodException |IllegalAccessException |InvocationTargetException e) {
			// method not available on this WebView; ignore
		}
	}


	/**
	 * Expands the refresh item's action view while a page loads; onPageFinished collapses it.
	 * Before the menu exists this does nothing, and onCreateOptionsMenu catches up through the
	 * loading flag.
	 */
	protected final void refreshMenuItem() {
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
	}

	/**
	 * Splits the URL path on forward or back slashes and rejects it if any segment is "..", or if
	 * there is no path. Example: "/Website647576/../x.html" gives false,
	 * "/Website647576/page.html" gives true.
	 */
	private static boolean staysInAssetFolder(String url) {
		String path = Uri.parse(url).getPath();
		if (path == null)
			return false;
		for (String segment : path.split("[/\\\\]")) {
			if ("..".equals(segment))
				return false;
		}
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website647576_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override 
	public String []getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		// The parent activity counts as reachable only under the material theme.
		return themeHelper.isTheme(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	public void onBackPressed() 
	{
		super.onBackPressed();

	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		if(appNameResId == -1) {
        	appNameResId = AppDefaults.getAppNameResId(this);
        }
		
		setToolbarTitle(R.string.Website647576_activity_title);
		
		// Creates the sync manager that onPause, onResume and onPageFinished later fetch with
		// getInstance, so this must run before those callbacks.
		CookieSyncManager.createInstance(this);
		
        webView = findViewById(R.id.webView1);

        webView.setWebChromeClient(new ChromeClient());

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new PageClient());
        webView.getSettings().setJavaScriptEnabled(true);
         webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
         webView.getSettings().setLightTouchEnabled(true);
         webView.getSettings().setDatabaseEnabled(true);
        // Database storage is pointed at the app's own databases folder, built from the package
        // name.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // From Lollipop on, mixed HTTP/HTTPS content is allowed in compatibility mode and
        // third-party cookies are accepted for this WebView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
           webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

       webView.getSettings().setBuiltInZoomControls(zoomEnabled);
       webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Offers a download to any activity that can view the URL with its MIME type; if none
        // exists, the URL alone is opened through IntentFactory instead.
        webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                    long contentLength) {

            	Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try
                {
                    startActivity(intent);
                }
                catch (ActivityNotFoundException e)
                {
                    IntentFactory.openUrl(webView.getContext(), url);
                }
            }

        });
		
		String urlOverride = "";
		Intent callingIntent = getIntent();
		if (callingIntent != null)
		{
			urlOverride = callingIntent.getStringExtra("com.mivorio.dev455392.app663027.NAVIGATION_PAGE");
		}
		
		if (urlOverride != null && !urlOverride.equals("") && staysInAssetFolder("file:///android_asset/Website647576" + urlOverride))
		{
			String pageInAssets = "file:///android_asset/Website647576" + urlOverride;
			webView.loadUrl(pageInAssets);
		}
		else if (savedInstanceState != null) {
			// Restore the state
	        webView.restoreState(savedInstanceState);
	    }
		else {
			webView.loadUrl(this.getString(R.string.Website647576_webview_content));
		}
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
		// Kept so load callbacks can expand or collapse it; if a page is already loading when the
		// menu is built, the action view is expanded now.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading) refreshMenuItem();
		return super.onCreateOptionsMenu(menu);

	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
	}
	 
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
	}
	 
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // The back key steps through web history first and only falls back to the activity's
	    // default handling when the WebView has no page to go back to.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
	        webView.goBack();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) 
		{
        // Reloads currentUrl rather than calling reload(), because after a failure the WebView
        // shows about:blank; reload() is used only when no page has started yet.
        case R.id.refresh:
            if (webView != null)
            {
            	if (currentUrl != null)
            		webView.loadUrl(currentUrl);
            	else
            		webView.reload();
            }
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		invokeWebViewMethod("onPause");
		// Cookie syncing stops while paused and restarts in onResume.
		CookieSyncManager.getInstance().stopSync();
	    resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		// Anything other than an answer to a pending geolocation request with code 1 is passed to
		// the superclass.
		if (requestCode != 1 || pendingGeoCallback == null || pendingGeoOrigin == null)
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}

		// Stays false when the result array is empty; the loop ends false at the first denied
		// entry. Example: {GRANTED, DENIED} gives false, {GRANTED, GRANTED} gives true.
		boolean granted = false;

		// Granted only if every requested permission was granted.
		if (grantResults.length > 0) {
			for (int i : grantResults) {
				if (i != PackageManager.PERMISSION_GRANTED) {
					granted = false;
					break;
				}
				granted = true;
			}
		}

		// The third argument false asks the WebView not to remember the decision; clearing the
		// fields afterwards makes a later code-1 result fall through to the superclass.
		pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
		pendingGeoCallback = null;
		pendingGeoOrigin = null;
	}

	@Override
	public void onResume()
	{
	    super.onResume();
	    invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	    resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    // Saved here so onCreate can restore the page history when no intent extra overrides it.
	    if(webView != null)
	    	webView.saveState(outState);
	}
	
    @Override
    public void onStart(){
    	  super.onStart();
    }
    
    @Override
    public void onStop()
    {
    	super.onStop();
    }
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	/**
	 * Routes each navigation and reacts to page start, finish and failure, sharing currentUrl,
	 * loading and refreshItem with the activity.
	 */
	final class PageClient extends WebViewClient
	{
		/**
		 * The last URL this client routed or handed off; an about:blank navigation is turned into
		 * a repeat of it.
		 */
		String lastUrl = "";
		
		/**
		 * Acts only when the failing URL is the main page in currentUrl, so subresource failures
		 * are ignored. The page is replaced with about:blank, which onPageStarted keeps out of
		 * currentUrl, so Retry reloads the failed page.
		 */
		private void handleLoadError(final WebView view, String failingUrl)
		{
			if (currentUrl != null && currentUrl.equals(failingUrl)) {
				view.loadUrl("about:blank");
				if (!resumed || isFinishing())
					return;

				String title = "No Internet connection";
				String message = "Please check your connection and try again.";

				android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(Website647576.this);
				dialogBuilder.setTitle(title);
				dialogBuilder.setMessage(message);
				dialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						if (currentUrl != null)
							view.loadUrl(currentUrl);
					}
				});
				dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});
				dialogBuilder.create().show();
			}
		}
		
		/**
		 * Records the URI as lastUrl before trying, so even a failed hand-off is what an
		 * about:blank navigation repeats; any exception shows a toast and returns false.
		 */
		private boolean openExternalUri(Uri uri, String viewAction)
		{
			lastUrl = uri.toString();
			try {
				Intent intent = IntentFactory.createViewIntent(uri, viewAction);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		
		/**
		 * Returns true when the app has dealt with the URL and the WebView must not load it, false
		 * to let the WebView load it. Checks run in order: app links, tel, sms/smsto, mailto, geo,
		 * market, vnd.youtube, the external handler, the asset webkit URL, about:blank, then the
		 * default.
		 */
		private boolean handleUrlOverride(WebView view, Uri uri)
		{
			String scheme = uri.getScheme();
			String uriString = uri.toString();

			if (UrlUtils.isAppLink(uri)) {
				if (!IntentFactory.handleAppLink(Website647576.this, uri))
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				lastUrl = uri.toString();
				return true;
			}

			if ("tel".equals(scheme)) {
				// Phone links are converted to a phone URI and opened in the dialer rather than
				// placing a call.
				openIntentWithFallback(Intent.ACTION_DIAL, UriBuilderHelper.prepare(UrlUtils.toPhoneUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}
			
			if (!useExternalHandler)
			{
				// Reached only when the external handler is off; with it on, sms links go through
				// the external branch below.
				if ("sms".equals(scheme) || "smsto".equals(scheme))
				{
					openExternalUri(UriBuilderHelper.prepare(uri, 5432), scheme);
					return true;
				}	
			}
			
			if ("mailto".equals(scheme)) {
				openIntentWithFallback(Intent.ACTION_VIEW, UriBuilderHelper.prepare(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			if ("geo".equals(scheme)) {
				openIntentWithFallback(Intent.ACTION_VIEW, UriBuilderHelper.prepare(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			if ("market".equals(scheme)) {
				openIntentWithFallback(Intent.ACTION_VIEW, UriBuilderHelper.prepare(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			
			if ("vnd.youtube".equals(scheme)) {
				openIntentWithFallback(Intent.ACTION_VIEW, UriBuilderHelper.prepare(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}

			// Internal URLs still load in the WebView; any other URL is converted and opened
			// outside the app.
			if (useExternalHandler)
			{
				Uri localUri = null;
				String url = null;
				try
				{
					if (UrlUtils.isInternalUrl(uri)) {
						lastUrl = uriString;
						return false;
					}
					
					localUri = UriBuilderHelper.toExternalUri(uri);
					url = localUri.toString();
					try
					{
						IntentFactory.openUrl(view.getContext(), url);
					}
					catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					
					lastUrl = url;
					return true;
				}
				catch (Exception e) {
					
				}
				
				// Reached only if something in the try block above threw; the toast shows the most
				// processed form of the URL that was obtained.
				if (UrlUtils.isInternalUrl(uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.shortenForDisplay(UrlUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
					lastUrl = uriString;
				}
				else {
					if (localUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.toDisplayString(localUri)), Toast.LENGTH_SHORT).show();
						lastUrl = url;
					}
					else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
						lastUrl = uriString;
					}
				}
				
				return true;
			}
			
			// The bare asset webkit folder URL is left for the WebView to load.
			if ("file:///android_asset/webkit/".equals(uriString))
				return false; // Note that this one has a trailing slash
			
			// A blank page request repeats the last routed URL instead. Example: after a mailto
			// link, lastUrl holds the mailto URI, so it is re-run through this method rather than
			// loaded in the WebView.
			if ("about:blank".equalsIgnoreCase(uriString) == true)
			{
				// Reload the last url (or re-handle it if it was an intent link) instead of the blank page
				Uri theUri = Uri.parse(lastUrl);
				boolean isIntent = false;
				if (theUri != null)
				{
					String theScheme = theUri.getScheme();
					// Lists the schemes that cause an app hand-off rather than a page load, so
					// they are re-handled instead of passed to loadUrl.
					isIntent = ("mivorio".equals(theScheme) || "tel".equals(theScheme) || "mailto".equals(theScheme) || "geo".equals(theScheme) || "market".equals(theScheme) || "vnd.youtube".equals(theScheme) || "sms".equals(theScheme) || "smsto".equals(theScheme));
				}

				if (isIntent)
					handleUrlOverride(view, theUri);
				else
					view.loadUrl(lastUrl);
				
				return true;
			}

			// Ordinary URLs are recorded and loaded by the WebView.
			lastUrl = uriString;
			return false;
		}
		
		/**
		 * Starts an activity for the action and URI; a failError of 0 suppresses the toast on
		 * failure.
		 */
		private boolean openIntentWithFallback(String intentName, Uri uri, int failError)
		{
			lastUrl = uri.toString();
			try {
				Intent i = new Intent(intentName, uri); 
				startActivity(i);
				return true;
			} catch (Exception e) {
				if (failError != 0)
					Toast.makeText(getApplicationContext(), failError, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		@Override
		public void onLoadResource(WebView view, String url) 
		{

		}
		
		@Override
		public void onPageFinished(WebView view, String url) 
		{
			// Ends the loading state, collapses the refresh view and flushes cookies. Once a blank
			// error page finishes, the history is cleared.
			loading = false;
			if (refreshItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			CookieSyncManager.getInstance().sync();
			if (url.equals("about:blank"))
				view.clearHistory();
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) 
		{
			// about:blank never replaces currentUrl, so refresh and retry target the page that
			// failed.
			if (!(url.equals("about:blank"))) currentUrl = url;
			loading = true;
			refreshMenuItem();
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode,
		String description, String failingUrl) 
		{
			// Older error callback; it goes through the same main-page check as the request-based
			// one.
			handleLoadError(view, failingUrl);
		}
 
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		 public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			// Request-based variant; subresource failures carry a URL other than currentUrl and so
			// are ignored.
			handleLoadError(view, request.getUrl().toString());
		}
		
		/**
		 * Returning true tells the WebView framework the app handled the lost renderer, so the
		 * activity is not killed. webView is destroyed and set to null, which is why the
		 * lifecycle, key, menu and save code check for null.
		 */
		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			 if (webView != null) {
			    webView.destroy();
			    webView = null;
			}
			return true;
		}
		
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        	return super.shouldInterceptRequest(view, url);
        }
    	
    	@TargetApi(Build.VERSION_CODES.N)
		@Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
    		return handleUrlOverride(view, request.getUrl());
        }
    	
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
    		// An empty or null URL is blocked and recorded as lastUrl.
    		if (url == null || url.equals("")) {
    			lastUrl = url;
    			return true;
    		}
    		
    		return handleUrlOverride(view, Uri.parse(url));
        }
	}

	/**
	 * Handles database quota and geolocation prompts for the page.
	 */
	final class ChromeClient extends WebChromeClient
	{
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
				long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// answer quota request with doubled size
			quotaUpdater.updateQuota(estimatedSize * 2);
		}


		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (!geolocationEnabled)
			{
				callback.invoke(origin, false, false);
				return;
			}

			// When both location permissions are already held, the origin is allowed at once.
			if (ContextCompat.checkSelfPermission(Website647576.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(Website647576.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED)
			{
				callback.invoke(origin, true, false);
				return;
			}

			// Stored before either request path so onRequestPermissionsResult or the dialog
			// listeners can answer the prompt later.
			pendingGeoCallback = callback;
			pendingGeoOrigin = origin;

			// Without a rationale to show, permissions are requested straight away; otherwise a
			// dialog explains first, OK starts the request and Cancel or dismissal denies.
			if (!ActivityCompat.shouldShowRequestPermissionRationale(Website647576.this,
					"android.permission.ACCESS_FINE_LOCATION") &&
					!ActivityCompat.shouldShowRequestPermissionRationale(Website647576.this,
							"android.permission.ACCESS_COARSE_LOCATION")) {
				ActivityCompat.requestPermissions(Website647576.this, locationPermissions, 1);
				return;
			}

			String message = getString(R.string.location_permission_request);

			DialogInterface.OnClickListener responseListener = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Website647576.this, locationPermissions, 1);
							return;
						case DialogInterface.BUTTON_NEGATIVE:
							// The Cancel button denies the pending origin.
							pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
						default:
							// Do nothing.
					}
				}
			};

			DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog) {
					// Dismissing the dialog without a button also denies the pending origin.
					pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
				}
			};

			android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(Website647576.this);
			dialogBuilder.setMessage(message)
					.setPositiveButton(android.R.string.ok, responseListener)
					.setNegativeButton(android.R.string.cancel, responseListener)
					.setOnCancelListener(cancelListener)
					.create()
					.show();
			return;
		}
	}
}
