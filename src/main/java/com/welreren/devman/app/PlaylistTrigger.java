/*
 * A single constant, passed to PlaylistBuilder.setTrigger, which keeps nothing of it.
 */
package com.welreren.devman.app;

/**
 * What starts a playlist: here always the user.
 */
public enum PlaylistTrigger {
	MANUAL
}
