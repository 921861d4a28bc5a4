/*
 * A plain holder for one cache entry's fields, read and written directly by package code; a new
 * instance carries the defaults below.
 */
package com.welreren.devman.app;

/**
 * One entry of the audio cache: status, saved position in ms (-1 for none), path of the
 * downloaded file ("" for none) and whether its download completed.
 */
public class CacheItem {
	CacheState status = CacheState.NONE;
	int position = -1;
	String path = "";
	boolean completed;

	/**
	 * A fresh item with no status, position or file, standing for "no entry".
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
