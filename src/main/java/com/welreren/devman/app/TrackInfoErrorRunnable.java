/*
 * Removes the progress dialog rather than dismissing it, so the activity does not restore it
 * later. Then shows a long toast with the episode's title filled into unable_to_get_track_info.
 */
package com.welreren.devman.app;

import android.widget.Toast;

/**
 * Closes the list screen's "getting track info" dialog and tells the user that the episode's info
 * could not be read.
 */
class TrackInfoErrorRunnable implements Runnable {
	private final Podcast16569 activity;
	private final AudioItem item;

	TrackInfoErrorRunnable(Podcast16569 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void run() {
		activity.removeDialog(Podcast16569.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(activity, activity.getString(R.string.unable_to_get_track_info, item.getTitle()),
			Toast.LENGTH_LONG).show();
	}
}
