/*
 * Static hooks called from the screens' lifecycle methods. launch is the only hook with an effect,
 * leaving the start to the IntentStarter, and attach forwards to attachContent with no layout.
 */
package com.welreren.devman.app;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Hooks the screens call at each step of their life, and the launch of one screen from another.
 * This app has nothing to do at those steps, so the hooks are empty.
 */
final class ActivityLifecycleHelper {

	private ActivityLifecycleHelper() {
	}

	/**
	 * Starts the screen the starter holds.
	 */
	static void launch(Activity activity, IntentStarter starter) {
		// The activity is not used; what is started, and how, is decided by the starter's run.
		starter.run();
	}

	static void attachContent(Activity activity, LinearLayout contentLayout) {
		// Nothing is added to the screens' content in this app.
	}

	static void attach(Activity activity) {
		// attachContent never reads its layout argument, so the null is never dereferenced.
		attachContent(activity, null);
	}

	static void onStart(Activity activity) {
		// Nothing to do when a screen starts.
	}

	static void onRestart() {
		// Nothing to do when a screen restarts.
	}

	static void onResume(Activity activity) {
		// Nothing to do when a screen resumes.
	}

	static void onPause(Activity activity) {
		// Nothing to do when a screen pauses.
	}

	static void onStop(Activity activity) {
		// Nothing to do when a screen stops.
	}

	static void onDestroy(Activity activity) {
		// Nothing to do when a screen is destroyed.
	}

	static void onBackPressed(Activity activity) {
		// Nothing to do before a screen handles Back.
	}
}
