/*
 * Carries a deleted entry's URI and path from DeleteTask back to the cache service.
 */
package com.welreren.devman.app;

/**
 * Run by DeleteTask once a downloaded file is gone: the entry is marked not completed and READY,
 * and the service broadcasts DELETED.
 */
public class DeleteCallback {
	private final AudioCacheService service;
	private final String uri;
	private final String path;

	public DeleteCallback(AudioCacheService service, String uri, String path) {
		this.service = service;
		this.uri = uri;
		this.path = path;
	}

	void onDeleted() {
		// Completion is cleared and the status set before the broadcast goes out, so receivers of
		// DELETED find the entry already reset.
		service.setCompleted(uri, false);
		service.setStatus(uri, CacheState.READY);
		service.broadcastDeleted(uri, path);
	}
}
