/*
 * Runs as a TrackLoadTask and looks only at the first URI. doInBackground tries to open it with a
 * MediaMetadataRetriever and reduces the outcome to true or false. onPostExecute then hands that
 * flag to the LocalInfoCallback.
 */
package com.welreren.devman.app;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.IOException;
import java.util.HashMap;

/**
 * Checks that an episode's audio, a file path or an http(s) URL, can be read as media, and tells
 * the callback whether it could.
 */
class LocalFileTask extends TrackLoadTask<String, Boolean> {
	private final LocalInfoCallback callback;

	LocalFileTask(LocalInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... uris) {
		String scheme = Uri.parse(uris[0]).getScheme();
		try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
			// Network URIs go through the overload that takes headers, here an empty map. Anything
			// else is opened as a local path, including a string with no scheme.
			if ("http".equals(scheme) || "https".equals(scheme)) {
				retriever.setDataSource(uris[0], new HashMap<String, String>());
			} else {
				retriever.setDataSource(uris[0]);
			}
			return Boolean.TRUE;
		} catch (IOException | RuntimeException e) {
			return Boolean.FALSE;
		}
	}

	@Override
	protected void onPostExecute(Boolean readable) {
		callback.onResult(readable.booleanValue());
	}
}
