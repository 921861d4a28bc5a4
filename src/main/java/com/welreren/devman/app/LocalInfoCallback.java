/*
 * The result handler for LocalFileTask. It writes straight into Podcast16569's currentLoadTask and
 * pendingItem fields and calls its showTrackInfo.
 */
package com.welreren.devman.app;

/**
 * Takes the result of checking a downloadable or asset episode to the list screen: a readable one
 * is shown in the track info dialog (it has no stream metadata), an unreadable one as an error.
 */
class LocalInfoCallback {
	private final Podcast16569 activity;
	private final AudioItem item;

	LocalInfoCallback(Podcast16569 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Called on the main thread.
	 */
	void onResult(boolean readable) {
		if (readable) {
			activity.showTrackInfo(item, StreamMetadata.empty());
		} else {
			// Both are cleared before the error runnable runs, so no load or episode is left
			// pending when the error is shown.
			activity.currentLoadTask = null;
			activity.pendingItem = null;
			new TrackInfoErrorRunnable(activity, item).run();
		}
	}
}
