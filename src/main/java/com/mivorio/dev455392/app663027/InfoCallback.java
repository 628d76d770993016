package com.mivorio.dev455392.app663027;

/** Hears the result of an AssetInfoTask or RemoteInfoTask, on the main thread. */
public interface InfoCallback {
	/** info is null when the file's tags could not be read. */
	void onTrackInfo(TrackInfo info);
}
