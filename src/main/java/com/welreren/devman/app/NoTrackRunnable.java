/*
 * A Runnable for the list screen. removeDialog drops the dialog created under that id, and the
 * toast uses the activity as its context.
 */
package com.welreren.devman.app;

import android.widget.Toast;

/**
 * Closes the list screen's "getting track info" dialog when there is no episode to get it for,
 * and says so.
 */
class NoTrackRunnable implements Runnable {
	private final Podcast16569 activity;

	NoTrackRunnable(Podcast16569 activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.removeDialog(Podcast16569.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(activity, R.string.no_track, Toast.LENGTH_LONG).show();
	}
}
