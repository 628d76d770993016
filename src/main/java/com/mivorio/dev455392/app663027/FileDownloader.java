/*
 * An IntentService that downloads a URI to a file on its worker thread and reports each stage as a
 * local broadcast: DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or CANCELLED. Each broadcast carries
 * the request's extras plus the source URI. Cancel intents are handled at once on the main thread
 * in onStartCommand, so fields shared with the worker are volatile. onHandleIntent records the
 * current URI and timestamp, then calls downloadFile. downloadFile resolves the target, holds a
 * Wi-Fi lock and runs DownloadUtils.download with a DownloadProgressListener, whose cancelled flag
 * is returned from every onProgress call.
 */
package com.mivorio.dev455392.app663027;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	/**
	 * Assigned in onCreate; every send method uses it, so no broadcast can be sent before onCreate
	 * has run.
	 */
	LocalBroadcastManager broadcastManager;

	/**
	 * Written by the worker in onHandleIntent and read by onStartCommand on the main thread to
	 * decide whether a cancel targets the running download.
	 */
	private volatile String fromUri;
	private volatile long timestamp;
	private volatile boolean cancelled;
	/**
	 * Points at the listener of the current download so a cancel can also raise that listener's
	 * own flag.
	 */
	volatile DownloadProgressListener progressListener;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Raising both flags lets a download still in progress see the cancel at its next progress
		// callback.
		cancelled = true;
		if (progressListener != null) {
			progressListener.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null && action.equals("com.mivorio.dev455392.app663027.FileDownloader.action.CANCEL")) {
				String cancelUri = intent.getStringExtra("com.mivorio.dev455392.app663027.extra.FROM_URI");
				long cancelTimestamp = intent.getLongExtra("com.mivorio.dev455392.app663027.extra.TIMESTAMP", 0);
				// A zero on either side means the timestamp is unknown, so the cancel is accepted.
				// Otherwise a stale cancel is ignored: for a download with timestamp 1000, a
				// cancel stamped 900 is rejected, while one stamped 1000 or 1200 is accepted.
				boolean cancelValid = cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp;
				// A cancel with no URI stops whatever is running. An empty URI never matches. Any
				// other URI must equal the current one and pass the timestamp check.
				if (cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(fromUri) && cancelValid)) {
					cancelled = true;
					if (progressListener != null) {
						progressListener.cancelled = true;
					}
					// Reports this.fromUri, the URI currently being downloaded, rather than the
					// one in the cancel intent.
					sendCancelled(this.fromUri, intent);
					stopSelf();
				}
			}
		}
		// The super call still queues the cancel intent, so onHandleIntent receives it later and
		// returns early.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel was already carried out or refused by onStartCommand; there is nothing to download.
		if ("com.mivorio.dev455392.app663027.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			return;
		}
		File toFile;
		// Stored before the download starts so that cancels arriving meanwhile can be matched
		// against this request.
		fromUri = intent.getStringExtra("com.mivorio.dev455392.app663027.extra.FROM_URI");
		timestamp = intent.getLongExtra("com.mivorio.dev455392.app663027.extra.TIMESTAMP", 0);
		final String toPath = intent.getStringExtra("com.mivorio.dev455392.app663027.extra.TO_PATH");
		final String acceptHeader = intent.getStringExtra("com.mivorio.dev455392.app663027.extra.ACCEPT_HEADER");
		final ArrayList<String> unacceptableList = intent.getStringArrayListExtra("com.mivorio.dev455392.app663027.extra.UNACCEPTABLE_MIME_TYPES");
		final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev455392.app663027.extra.OVERWRITE", true);
		if (fromUri == null || toPath == null) {
			sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
		} else {
			toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableList, overwrite, intent);
			// Checked before toFile, so a cancelled run is reported as cancelled even if
			// downloadFile returned a file.
			if (cancelled) {
				sendCancelled(fromUri, intent);
			} else if (toFile != null) {
				Intent localIntent = new Intent();
				localIntent.setAction("com.mivorio.dev455392.app663027.FileDownloader.broadcast.DOWNLOADED");
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null) {
					// The request extras are copied first, and FROM_URI and TO_PATH are then
					// overwritten. TO_PATH becomes the resolved file path, which is not the given
					// directory when a directory was passed.
					localIntent.putExtras(intent.getExtras());
				}
				localIntent.putExtra("com.mivorio.dev455392.app663027.extra.FROM_URI", fromUri);
				localIntent.putExtra("com.mivorio.dev455392.app663027.extra.TO_PATH", toFile.getAbsolutePath());
				broadcastManager.sendBroadcast(localIntent);
			}
		}
	}

	/**
	 * Returns the target file after a download, or the existing file when overwriting is off.
	 * Returns null after an IOException, which has already been broadcast as an error. An
	 * IllegalArgumentException from filename guessing is not caught here.
	 */
	private File downloadFile(final String fromUri, final String toPath, final String acceptHeader, final Collection<String> unacceptableList, final boolean overwrite, final Intent intent) {
		if (fromUri != null && toPath != null) {
			File toFile = new File(toPath);
			if (toFile.isDirectory()) {
				final String filename = URLUtil.guessFileName(fromUri, null, null);
				if (filename != null) {
					toFile = new File(toFile, filename);
				} else {
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				}
			}

			// keep the existing file if overwrite is not enabled
			if (!overwrite && toFile.exists()) {
				// No DOWNLOADING broadcast is sent in this case; the caller then broadcasts
				// DOWNLOADED for the existing file.
				return toFile;
			}

			WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
			try {
				if (wifiLock != null) {
					// Without reference counting, the single release in the finally block frees
					// the lock however it was acquired.
					wifiLock.setReferenceCounted(false);
					try {
						wifiLock.acquire();
					} catch (UnsupportedOperationException e) {
						e.printStackTrace();
					}
				}
				Intent startIntent = new Intent();
				startIntent.setAction("com.mivorio.dev455392.app663027.FileDownloader.broadcast.DOWNLOADING");
				startIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null) {
					startIntent.putExtras(intent.getExtras());
				}
				startIntent.putExtra("com.mivorio.dev455392.app663027.extra.FROM_URI", fromUri);
				startIntent.putExtra("com.mivorio.dev455392.app663027.extra.TO_PATH", toFile.getAbsolutePath());
				broadcastManager.sendBroadcast(startIntent);
				// Created before the download starts so a cancel can reach it. It keeps its own
				// copy of the request intent for the extras on its progress broadcasts.
				progressListener = new DownloadProgressListener(fromUri, new Intent(intent));
				DownloadUtils.download(fromUri, toFile, acceptHeader, unacceptableList, progressListener);
				return toFile;
			} catch (IOException e) {
				e.printStackTrace();
				sendError(fromUri, e.getMessage(), intent);
			} finally {
				// Runs on every exit from the try, including a successful return and a caught
				// IOException.
				if (wifiLock != null && wifiLock.isHeld()) {
					wifiLock.release();
				}
			}
		}
		return null;
	}

	final class DownloadProgressListener implements DownloadUtils.ProgressListener {
		private String fromUri;
		private long totalBytes;
		private Intent sourceIntent;
		volatile boolean cancelled;

		DownloadProgressListener(final String fromUri, final Intent sourceIntent) {
			this.fromUri = fromUri;
			this.sourceIntent = sourceIntent;
		}

		// bytes between progress updates: 5% of the total, but at least 2 MB
		@Override
		public final int getProgressInterval() {
			// Example: a total of 104857600 bytes gives 5242880 (5 MB), while 10485760 bytes gives
			// 524288, which is raised to 2097152. An unknown total of 0 also yields 2097152.
			return Math.max((int) (0.05 * totalBytes), 2097152);
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}

		@Override
		public final boolean onProgress(long progressBytes) {
			// Once cancelled, no more progress broadcasts go out, and the flag is returned to
			// DownloadUtils on every call.
			if (!cancelled) {
				sendProgress(fromUri, progressBytes, totalBytes, sourceIntent);
			}
			return cancelled;
		}
	}

	private void sendProgress(final String fromUri, final long progressBytes, final long totalBytes, final Intent intent) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.mivorio.dev455392.app663027.FileDownloader.broadcast.PROGRESS");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			localIntent.putExtras(intent.getExtras());
		}
		localIntent.putExtra("com.mivorio.dev455392.app663027.extra.FROM_URI", fromUri);
		localIntent.putExtra("com.mivorio.dev455392.app663027.extra.PROGRESS_BYTES", progressBytes);
		localIntent.putExtra("com.mivorio.dev455392.app663027.extra.TOTAL_BYTES", totalBytes);
		broadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * errorMessage may be null, because it comes from IOException.getMessage in downloadFile.
	 */
	private void sendError(String fromUri, String errorMessage, Intent intent) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.mivorio.dev455392.app663027.FileDownloader.broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			localIntent.putExtras(intent.getExtras());
		}
		localIntent.putExtra("com.mivorio.dev455392.app663027.extra.FROM_URI", fromUri);
		localIntent.putExtra("com.mivorio.dev455392.app663027.extra.ERROR_MESSAGE", errorMessage);
		broadcastManager.sendBroadcast(localIntent);
	}

	private void sendCancelled(String fromUri, Intent intent) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.mivorio.dev455392.app663027.FileDownloader.broadcast.CANCELLED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			localIntent.putExtras(intent.getExtras());
		}
		localIntent.putExtra("com.mivorio.dev455392.app663027.extra.FROM_URI", fromUri);
		broadcastManager.sendBroadcast(localIntent);
	}
}
