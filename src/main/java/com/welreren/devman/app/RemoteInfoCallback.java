/*
 * The completion handler for RemoteInfoTask. Both paths open the same dialog; only the metadata
 * passed differs.
 */
package com.welreren.devman.app;

/**
 * Takes a live stream's metadata to the list screen's track info dialog. A stream whose server
 * did not answer is remembered as the last bad one and shown without metadata.
 */
class RemoteInfoCallback {
	private final Podcast16569 activity;
	private final AudioItem item;

	RemoteInfoCallback(Podcast16569 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	void onLoaded(StreamMetadata metadata) {
		activity.showTrackInfo(item, metadata);
	}

	void onError() {
		// lastBadHtml is a field of Podcast16569, set to this stream's URI before the dialog is
		// shown.
		activity.lastBadHtml = item.getUri();
		activity.showTrackInfo(item, StreamMetadata.empty());
	}
}
