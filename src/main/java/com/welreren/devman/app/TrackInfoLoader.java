/*
 * Works in three AsyncTask steps. onPreExecute records which playlist entries have cached files,
 * and doInBackground tests those paths on disk. onPostExecute resets the missing ones to READY and
 * redraws the list. The three parallel arrays, indexed by playlist position, are the only state
 * the steps share.
 */
package com.welreren.devman.app;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

import java.io.File;

/**
 * Brings the download status the episode list shows up to date once the cache file has loaded: an
 * episode the cache counts as downloaded whose file is no longer on disk goes back to READY. The
 * files are checked off the main thread, then the list is refreshed.
 */
class TrackInfoLoader extends AsyncTask<Void, Void, Void> {
	private final Podcast16569 activity;
	/**
	 * Per playlist index: the URI and file path of a downloaded episode, or null.
	 */
	private String[] uris = new String[0];
	/**
	 * Same length as uris; entries stay null or false for episodes without a cached file.
	 */
	private String[] paths = new String[0];
	private boolean[] missing = new boolean[0];

	TrackInfoLoader(Podcast16569 activity) {
		this.activity = activity;
	}

	/**
	 * Reads the playlist and the cache on the main thread, which is where they change.
	 */
	@Override
	protected void onPreExecute() {
		Playlist playlist = activity.playlist;
		AudioCacheService cache = activity.audioCacheService;
		// Without a playlist or a cache service the arrays stay empty, so the later steps only
		// refresh the list.
		if (playlist == null || cache == null) {
			return;
		}

		int count = playlist.size();
		uris = new String[count];
		paths = new String[count];
		missing = new boolean[count];
		for (int i = 0; i < count; i++) {
			String uri = playlist.getTrackKey(i);
			if (uri != null && cache.hasCachedFile(uri)) {
				uris[i] = uri;
				paths[i] = cache.getFilePath(uri);
			}
		}
	}

	@Override
	protected Void doInBackground(Void... params) {
		// A cancelled task stops early, and AsyncTask then calls onCancelled instead of
		// onPostExecute, so no status is reset.
		for (int i = 0; i < paths.length && !isCancelled(); i++) {
			missing[i] = paths[i] != null && !new File(paths[i]).exists();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		AudioCacheService cache = activity.audioCacheService;
		// missing is true only where a path was found, so uris[i] is set wherever it is read here.
		for (int i = 0; i < missing.length && cache != null; i++) {
			if (missing[i]) {
				cache.setCompleted(uris[i], false);
				cache.setStatus(uris[i], CacheState.READY);
			}
		}

		BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
}
