package com.mivorio.dev455392.app663027;

/** What a live stream's server reports on its statistics page. */
public class ShoutcastInfo {
	/**
	 * Every caller of empty() gets this object, so its fields must stay unchanged.
	 */
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

	/**
	 * Every count starts at 0, so a new or empty instance reads as offline with no listeners.
	 */
	public int currentListeners;
	/** 0 when the server reports the stream offline. */
	public int status;
	public int peakListeners;
	public int maxListeners;
	public int uniqueListeners;
	public int bitrate;
	String songTitle = "";

	/** The shared instance for "no statistics"; the screens test for it by reference. */
	public static ShoutcastInfo empty() {
		return EMPTY;
	}

	/** The song now playing, or "" when the server names none. */
	public String getSongTitle() {
		return songTitle;
	}
}
