/*
 * Passed to Playlist.next, where only END_OF_TRACK lets ONE_TRACK replay the same track.
 */
package com.welreren.devman.app;

/**
 * What asks a playlist for its next track: the user (MANUAL) or the end of the track playing.
 */
public enum NextTrigger {
	MANUAL,
	END_OF_TRACK
}
