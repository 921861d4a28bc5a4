/*
 * Writes Podcast16569's currentLoadTask and pendingItem fields directly.
 */
package com.welreren.devman.app;

import android.content.DialogInterface;

/**
 * Back on the "getting track info" dialog: the load still running is cancelled and no episode is
 * pending any more.
 */
class ProgressCancelListener implements DialogInterface.OnCancelListener {
	private final Podcast16569 activity;

	ProgressCancelListener(Podcast16569 activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if (activity.currentLoadTask != null) {
			// Passing true asks for the running work to be interrupted as well as cancelled.
			activity.currentLoadTask.cancel(true);
			activity.currentLoadTask = null;
		}
		activity.pendingItem = null;
	}
}
