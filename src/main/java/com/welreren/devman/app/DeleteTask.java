/*
 * Removes cache files on a background thread. The entry's state changes happen afterwards in the
 * callback, on the main thread.
 */
package com.welreren.devman.app;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths off the main thread, then runs its DeleteCallback on the
 * main thread.
 */
public class DeleteTask extends AsyncTask<String, Void, Void> {
	private final DeleteCallback callback;

	public DeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Void doInBackground(String... paths) {
		for (String path : paths) {
			// The result of delete is ignored. A path that could not be removed, or never existed,
			// still ends in the callback.
			new File(path).delete();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		callback.onDeleted();
	}
}
