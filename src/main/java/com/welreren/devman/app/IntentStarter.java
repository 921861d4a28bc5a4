/*
 * A Runnable that defers one startActivity call. The activity and intent are fixed at
 * construction, and every run starts that same intent again.
 */
package com.welreren.devman.app;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts the screen an intent names, from the given activity, when run.
 */
class IntentStarter implements Runnable {
	private final Activity activity;
	private final Intent intent;

	IntentStarter(Activity activity, Intent intent) {
		this.activity = activity;
		this.intent = intent;
	}

	@Override
	public void run() {
		activity.startActivity(intent);
	}
}
