/*
 * The two play orders: the playlist's own order, or shuffled.
 */
package com.welreren.devman.app;

/**
 * The order in which a playlist is played.
 */
public enum ShuffleMode {
	SEQUENTIAL,
	SHUFFLE
}
