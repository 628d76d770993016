package com.mivorio.dev455392.app663027;

/** The state of a playlist manager's last job, as it persists and broadcasts it. */
public enum PlaylistStatus {
	/**
	 * Loading, expanding and saving each have a running state and their outcomes.
	 */
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
