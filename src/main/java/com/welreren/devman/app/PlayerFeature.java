package com.welreren.devman.app;

/**
 * What an AudioPlayer may or may not be able to do with the source it plays.
 */
enum PlayerFeature {
	/** Moving to a position; a live stream, which has no duration, cannot. */
	SEEK_TO
}
