/*
 * Passes each status change an AudioCacheMap reports for a URI on to the owning service, which
 * rebroadcasts it through broadcastStatusChange.
 */
package com.welreren.devman.app;

/**
 * Set by AudioCacheService on the map it creates and on each map loaded from file: each status
 * change goes out as the service's STATUS_CHANGE broadcast.
 */
public class ServiceCacheListener implements CacheListener {
	private final AudioCacheService service;

	public ServiceCacheListener(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onStatusChanged(String uri, CacheState status) {
		service.broadcastStatusChange(uri, status);
	}
}
