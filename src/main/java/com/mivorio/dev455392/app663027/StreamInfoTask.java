package com.mivorio.dev455392.app663027;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Reads the statistics page of a live stream's server (SHOUTCAST's /7.html, whose body is
 * "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title")
 * for the stream URL it is given.
 */
public class StreamInfoTask extends MetadataLoadTask<String, ShoutcastInfo> {

	/** Hears the result on the main thread. */
	public interface DownloadListener {
		void onDownloaded(ShoutcastInfo info);

		/**
		 * The lookup of the stream at url failed: code -1 when the server's page is no statistics
		 * page, -2 when the server could not be read, -3 when the URL is not one to ask. For -1
		 * and -3 asking again would fail the same way, so the screens keep url to skip that
		 * stream next time.
		 */
		void onDownloadFailed(String url, int code);
	}

	private final DownloadListener listener;
	/**
	 * url and failure are written in doInBackground and read in onPostExecute, which runs after
	 * it.
	 */
	private String url;
	private int failure;

	public StreamInfoTask(DownloadListener listener) {
		this.listener = listener;
	}

	@Override
	protected ShoutcastInfo doInBackground(String... urls) {
		url = urls[0];
		String page;
		try {
			URLConnection connection = new URL(new URL(url), "/7.html").openConnection();
			// A SHOUTCAST server sends the stream itself, not the page, to clients other than browsers.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
			in.close();
			page = out.toString("UTF-8");
		} catch (MalformedURLException e) {
			failure = -3;
			return null;
		} catch (IOException e) {
			failure = -2;
			return null;
		}
		// fromHtml strips the page's tags and leaves the comma list. The limit of 7 keeps commas
		// in the title, so "3,1,10,100,5,128,Band, Live" gives the title "Band, Live".
		String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
		try {
			ShoutcastInfo info = new ShoutcastInfo();
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.status = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
			info.songTitle = fields[6].trim();
			return info;
		} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
			failure = -1;
			return null;
		}
	}

	/** A failed lookup is reported and then ends as one that found nothing, with empty(). */
	@Override
	protected void onPostExecute(ShoutcastInfo info) {
		// info is null only after a failure, so failure holds -1, -2 or -3 here.
		if (info == null) {
			listener.onDownloadFailed(url, failure);
			info = ShoutcastInfo.empty();
		}
		// onDownloaded is called on every path, with empty() after a failure.
		listener.onDownloaded(info);
	}
}
