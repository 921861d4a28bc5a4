/*
 * Ties the episode screen to the audio cache service while the binding lasts. The connect callback
 * stores the service on the screen and selects the playlist's cache file before any entry is read,
 * so the lookups that follow go to that file. The disconnect callback drops the reference and
 * refreshes the menu so download actions reflect the missing service.
 */
package com.welreren.devman.app;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Podcast16569_Episode's connection to AudioCacheService: on connect the episode screen gets the
 * service, the service loads the playlist's cache file and the screen shows the displayed
 * episode's status, saved position and download menu items; on disconnect the service is cleared
 * and the download menu items hidden.
 */
public class CacheServiceConnection implements ServiceConnection {
	private final Podcast16569_Episode episode;

	public CacheServiceConnection(Podcast16569_Episode episode) {
		this.episode = episode;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		AudioCacheService service = (AudioCacheService)((ServiceBinder)binder).getService();
		episode.audioCacheService = service;
		episode.cacheServiceBound = true;
		service.selectAudio("Podcast16569_cache.dat");
		// getCurrentFile needs a displayed track.
		if (episode.playlist != null && episode.playlist.getItem(episode.currentTrack) != null) {
			// The same URI feeds the status line, the saved position and the menu items, so all
			// three describe one episode.
			String uri = episode.getCurrentFile();
			episode.updateStatusFor(uri);
			episode.updateProgressFor(uri);
			episode.updateDownloadMenuItems();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		episode.audioCacheService = null;
		episode.cacheServiceBound = false;
		episode.updateDownloadMenuItems();
	}
}
