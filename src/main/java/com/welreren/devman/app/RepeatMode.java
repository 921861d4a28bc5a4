/*
 * Lists the three repeat choices a playlist can be played with.
 */
package com.welreren.devman.app;

/**
 * How a playlist repeats: not at all, the current track, or the whole list.
 */
public enum RepeatMode {
	OFF,
	ONE_TRACK,
	ALL_TRACKS
}
