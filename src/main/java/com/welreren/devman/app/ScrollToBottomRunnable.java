/*
 * Restores the track info dialog's scroll offset from the activity's trackInfoScrollY when run,
 * falling back to the bottom of the scroll view.
 */
package com.welreren.devman.app;

import android.view.View;
import android.widget.ScrollView;

/**
 * Scrolls the track info dialog once it is laid out: back to the offset saved before a
 * configuration change, or else to the bottom, where the description is.
 */
class ScrollToBottomRunnable implements Runnable {
	private final Podcast16569 activity;
	private final ScrollView scroller;

	ScrollToBottomRunnable(Podcast16569 activity, ScrollView scroller) {
		this.activity = activity;
		this.scroller = scroller;
	}

	@Override
	public void run() {
		// Zero, which ShowTrackInfoRunnable sets for a newly opened dialog, counts as nothing
		// saved, so the view goes to the bottom.
		if (activity.trackInfoScrollY > 0) {
			scroller.scrollTo(0, activity.trackInfoScrollY);
		} else {
			scroller.fullScroll(View.FOCUS_DOWN);
		}
	}
}
