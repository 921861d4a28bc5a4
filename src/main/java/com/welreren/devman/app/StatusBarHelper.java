/*
 * A no-op hook for status bar setup: init does nothing with the activity.
 */
package com.welreren.devman.app;

import android.app.Activity;

/**
 * Sets up the status bar for a screen.
 */
final class StatusBarHelper {

	private StatusBarHelper() {
	}

	static void init(Activity activity) {
		// The manifest's theme decides the status bar: nothing to set up.
	}
}
