/*
 * Paired with a ProgressCallbackHolder, which sets the holder back-reference. With no holder, or
 * once running is false, a run toggles the view once and does not post itself again.
 */
package com.welreren.devman.app;

import android.app.Activity;
import android.view.View;

/**
 * Makes a screen's current time (R.id.time_current) blink while playback is paused: each run
 * shows or hides it, and runs again after the holder's interval until the holder stops.
 */
class ProgressCallback implements Runnable {
	private final Activity activity;
	/* Package */ ProgressCallbackHolder holder;
	
	ProgressCallback(Activity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		// Looked up on every run, so on a screen without that view the callback only keeps its
		// timing going.
		View timeView = activity.findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setVisibility((timeView.getVisibility() == View.VISIBLE) ? View.INVISIBLE : View.VISIBLE);
		}
		if (holder != null && holder.running) {
			holder.handler.postDelayed(this, holder.interval);
		}
	}
}
