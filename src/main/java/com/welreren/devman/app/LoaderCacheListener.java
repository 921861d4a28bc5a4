package com.welreren.devman.app;

/**
 * Set by the loader receiver on a map loaded from file: each status change goes out as the
 * service's STATUS_CHANGE broadcast.
 */
public class LoaderCacheListener implements CacheListener {
	private final AudioCacheService.AudioCacheLoaderReceiver receiver;

	public LoaderCacheListener(AudioCacheService.AudioCacheLoaderReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public void onStatusChanged(String uri, CacheState status) {
		receiver.service.broadcastStatusChange(uri, status);
	}
}
