package com.mivorio.dev455392.app663027;

import android.media.MediaMetadataRetriever;

/** The tags of an audio file; a tag the file lacks is null. */
public class TrackInfo {
	public String artist;
	public String album;
	public String year;

	/**
	 * This only reads the tags: the retriever's source must already be set, and releasing it stays
	 * with the caller.
	 */
	TrackInfo(MediaMetadataRetriever retriever) {
		artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
	}
}
