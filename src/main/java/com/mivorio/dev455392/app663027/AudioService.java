package com.mivorio.dev455392.app663027;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Plays a playlist. So far only what the playlist managers call. */
public class AudioService extends Service {

	public enum PlaybackState { Preparing, Stopped, Playing, Paused }

	/** The running service, or null. */
	private static volatile AudioService instance;

	private volatile Playlist playlist;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	@Override
	public void onDestroy() {
		instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * A manager loaded this playlist: a running service that holds no playlist, or the same one,
	 * takes it, before the screens hear of it.
	 */
	static void onPlaylistLoaded(Playlist loaded) {
		AudioService service = instance;
		if (service != null && (service.playlist == null || service.playlist.isSameAs(loaded))) {
			service.playlist = loaded;
		}
	}

	/**
	 * A manager replaced this playlist by its expanded form: a running service holding it lets it
	 * go, so that the screens hand it the expanded one.
	 */
	static void onPlaylistExpanded(Playlist replaced) {
		AudioService service = instance;
		if (service != null && replaced.isSameAs(service.playlist)) {
			service.playlist = null;
		}
	}
}
