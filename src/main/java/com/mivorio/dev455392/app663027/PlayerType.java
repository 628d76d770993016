package com.mivorio.dev455392.app663027;

/** How the audio screens have their tracks played. */
public enum PlayerType {
	/**
	 * The only way offered.
	 */
	STREAM
}
