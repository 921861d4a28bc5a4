/*
 * Clears the showingTrackInfo flag when OK is pressed, the same step TrackInfoCancelListener takes
 * for Back.
 */
package com.welreren.devman.app;

import android.content.DialogInterface;

/**
 * OK on the track info dialog: the dialog closes and is no longer restored.
 */
class TrackInfoOkListener implements DialogInterface.OnClickListener {
	private final Podcast16569 activity;

	TrackInfoOkListener(Podcast16569 activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.showingTrackInfo = false;
	}
}
