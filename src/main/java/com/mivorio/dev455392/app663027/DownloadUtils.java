package com.mivorio.dev455392.app663027;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/** Fetches a URL into a file over HTTP GET, reporting progress. */
public final class DownloadUtils {

	private static final int BUFFER_SIZE = 8192;

	/** Receives the size and progress of a download; onProgress returns true to stop it. */
	public interface ProgressListener {
		int getProgressInterval();

		void setTotalBytes(long totalBytes);

		boolean onProgress(long progressBytes);
	}

	private DownloadUtils() {
	}

	/**
	 * Downloads fromUri into toFile. The answer is refused, and nothing written, when its MIME type
	 * is one of the unacceptable ones. A download stopped by the listener leaves no file.
	 */
	public static void download(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		try {
			if (acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			int code = connection.getResponseCode();
			// Any status but 200, even another 2xx, throws before a file is opened.
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}
			String contentType = connection.getContentType();
			// "Audio/MPEG; charset=x" gives "audio/mpeg", so the unacceptable types must be given
			// in lower case.
			String mimeType = contentType == null ? null : contentType.split(";")[0].trim().toLowerCase();
			if (mimeType != null && unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
				throw new IOException("Unacceptable content type " + mimeType);
			}
			// An unknown length (-1) is reported as 0.
			listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
			File parent = toFile.getParentFile();
			if (parent != null) {
				parent.mkdirs();
			}
			boolean stopped = false;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(toFile);
			try {
				byte[] buffer = new byte[BUFFER_SIZE];
				long total = 0;
				// With an interval of 8192, the first report comes once 8192 bytes are in, and
				// each next one an interval after the last report.
				long nextReport = listener.getProgressInterval();
				int read;
				while (!stopped && (read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
					total += read;
					if (total >= nextReport) {
						stopped = listener.onProgress(total);
						nextReport = total + listener.getProgressInterval();
					}
				}
				// A last report at the end, even below the interval, lets the listener see the
				// total and still stop, which deletes the file.
				if (!stopped) {
					stopped = listener.onProgress(total);
				}
			} finally {
				out.close();
				in.close();
			}
			if (stopped) {
				toFile.delete();
			}
		} finally {
			connection.disconnect();
		}
	}
}
