package com.mivorio.dev455392.app663027;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of the asset file it is given and closes it. */
public class AssetInfoTask extends MetadataLoadTask<AssetFileDescriptor, TrackInfo> {
	private final InfoCallback callback;

	public AssetInfoTask(InfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only the first descriptor is read; the offset and length pick the asset's bytes out
			// of the file that holds it.
			retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
			return new TrackInfo(retriever);
		} catch (RuntimeException e) {
			// not a file the retriever can read
			return null;
		} finally {
			try {
				// The finally block frees the retriever and closes the descriptor on every path,
				// the null result included.
				retriever.release();
				files[0].close();
			} catch (IOException e) {
				// nothing more to free
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		// info is null when the retriever could not read the file.
		callback.onTrackInfo(info);
	}
}
