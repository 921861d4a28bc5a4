/*
 * Lists the statuses a cache entry can take and maps each to a string resource for display. NONE
 * carries 0 in place of a resource id.
 */
package com.welreren.devman.app;

import android.content.Context;

/**
 * The status of one cache entry. It travels in broadcasts by its name, and getLabel gives the
 * status text the screens show (empty for NONE).
 */
public enum CacheState {
	NONE(0),
	READY(R.string.cache_status_ready),
	QUEUED(R.string.cache_status_queued),
	DOWNLOADING(R.string.cache_status_downloading),
	DOWNLOADED(R.string.cache_status_downloaded),
	CANCELLED(R.string.cache_status_cancelled),
	ERROR(R.string.cache_status_error),
	STREAMING(R.string.cache_status_streaming),
	PLAYING(R.string.cache_status_playing),
	PAUSED(R.string.cache_status_paused),
	STOPPED(R.string.cache_status_stopped);

	private final int labelId;

	CacheState(int labelId) {
		this.labelId = labelId;
	}

	public String getLabel(Context context) {
		// A zero id skips the resource lookup, so NONE needs no string; every other constant
		// resolves through the given context.
		return labelId != 0 ? context.getString(labelId) : "";
	}
}
