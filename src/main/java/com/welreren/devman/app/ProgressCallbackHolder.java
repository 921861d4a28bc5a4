/*
 * Owns the main-thread handler, the interval and the running flag that ProgressCallback reads on
 * each run.
 */
package com.welreren.devman.app;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a ProgressCallback on the main thread: the screen posts task after interval and sets
 * running, and removes it and clears running to stop the blinking.
 */
class ProgressCallbackHolder {
	/* Package */ final Handler handler = new Handler(Looper.getMainLooper());
	/* Package */ final ProgressCallback task;
	/**
	 * Milliseconds between two blinks.
	 */
	/* Package */ final long interval = 500;
	/* Package */ boolean running;
	
	ProgressCallbackHolder(ProgressCallback task) {
		this.task = task;
		// Links the task back to this holder, so each run can reach the handler and the flag.
		task.holder = this;
	}
}
