/*
 * Clears the showingTrackInfo flag that ShowTrackInfoRunnable sets, the same step
 * TrackInfoOkListener takes for OK.
 */
package com.welreren.devman.app;

import android.content.DialogInterface;

/**
 * Back on the track info dialog: the dialog closes and is no longer restored.
 */
class TrackInfoCancelListener implements DialogInterface.OnCancelListener {
	private final Podcast16569 activity;

	TrackInfoCancelListener(Podcast16569 activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		activity.showingTrackInfo = false;
	}
}
