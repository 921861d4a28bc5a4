/*
 * Only two states exist, so focus is either held or not.
 */
package com.welreren.devman.app;

/**
 * Whether an AudioService holds the audio focus.
 */
enum FocusState {
	NoFocus,
	Focused
}
