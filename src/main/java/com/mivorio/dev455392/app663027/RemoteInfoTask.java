package com.mivorio.dev455392.app663027;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of the audio file at the URL it is given. */
public class RemoteInfoTask extends MetadataLoadTask<String, TrackInfo> {
	private final InfoCallback callback;

	public RemoteInfoTask(InfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The header form of setDataSource takes a network URL; no extra headers are sent.
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			// The tags are read before the finally block releases the retriever.
			return new TrackInfo(retriever);
		} catch (RuntimeException e) {
			// unreachable, or not a file the retriever can read
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				// nothing more to free
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		// info is null when the file could not be read, so the callback must accept null.
		callback.onTrackInfo(info);
	}
}
