/*
 * Links the list screen to the cache service by writing straight into Podcast16569's package
 * fields, so audioCacheService and audioCacheBound follow the connection. The cache file name is
 * fixed here, and the adapter is only updated when one is already set.
 */
package com.welreren.devman.app;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Podcast16569's connection to AudioCacheService: on connect the list screen gets the service,
 * the service loads the playlist's cache file and the list's adapter shows its statuses; on
 * disconnect all of that is cleared.
 */
public class AudioCacheConnection implements ServiceConnection {
	private final Podcast16569 activity;

	public AudioCacheConnection(Podcast16569 activity) {
		this.activity = activity;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		// Expects a ServiceBinder that wraps an AudioCacheService; any other binder fails this
		// cast.
		AudioCacheService service = (AudioCacheService)((ServiceBinder)binder).getService();
		activity.audioCacheService = service;
		activity.audioCacheBound = true;
		// The cache file is selected before the adapter is given the service.
		service.selectAudio("Podcast16569_cache.dat");
		PlaylistAdapter adapter = (PlaylistAdapter)activity.getListAdapter();
		// When no adapter is set yet, nothing links it to the service here.
		if (adapter != null) {
			adapter.setCacheStore(service);
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		activity.audioCacheService = null;
		activity.audioCacheBound = false;
		PlaylistAdapter adapter = (PlaylistAdapter)activity.getListAdapter();
		if (adapter != null) {
			adapter.setCacheStore(null);
		}
	}
}
