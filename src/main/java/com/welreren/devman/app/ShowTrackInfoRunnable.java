/*
 * Fills the track info dialog's content from the episode and its metadata. It marks the dialog as
 * showing and resets the saved scroll offset, so ScrollToBottomRunnable opens it at the bottom. It
 * then swaps the progress dialog for the info dialog.
 */
package com.welreren.devman.app;

/**
 * Replaces the list screen's "getting track info" dialog with the track info dialog for an
 * episode and its stream metadata.
 */
class ShowTrackInfoRunnable implements Runnable {
	private final Podcast16569 activity;
	private final AudioItem item;
	private final StreamMetadata metadata;

	ShowTrackInfoRunnable(Podcast16569 activity, AudioItem item, StreamMetadata metadata) {
		this.activity = activity;
		this.item = item;
		this.metadata = metadata;
	}

	@Override
	public void run() {
		activity.applyTrackInfo(item, metadata);
		activity.showingTrackInfo = true;
		activity.trackInfoScrollY = 0;
		activity.removeDialog(Podcast16569.DIALOG_GETTING_TRACK_INFO);
		activity.showDialog(Podcast16569.DIALOG_TRACK_INFO);
	}
}
