/*
 * The constants are capitalised words, and that exact spelling is what broadcasts carry.
 */
package com.welreren.devman.app;

/**
 * The player's state; it travels in broadcasts by its name.
 */
public enum PlaybackState {
	Stopped,
	Preparing,
	Playing,
	Paused
}
