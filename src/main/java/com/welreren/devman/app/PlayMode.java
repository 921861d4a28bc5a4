/*
 * The stored form is the constant's name, so renaming a constant changes what saved settings
 * match.
 */
package com.welreren.devman.app;

/**
 * What the episode screen's Play does with an episode that is not downloaded yet: stream it, or
 * download it and play it once downloaded. PodcastPreferences stores the constant's name.
 */
public enum PlayMode {
	STREAM,
	DOWNLOAD
}
