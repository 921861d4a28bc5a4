/*
 * The callback through which a cache store reports per-URI status changes.
 */
package com.welreren.devman.app;

/**
 * Told by a CacheStore when the status of one of its entries changes.
 */
public interface CacheListener {
	void onStatusChanged(String uri, CacheState status);
}
