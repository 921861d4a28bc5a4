/*
 * Describes the audio cache as a map keyed by URI. Readers query single fields or a whole item,
 * writers update one or two fields at a time, and one registered listener hears status changes.
 */
package com.welreren.devman.app;

/**
 * The audio cache: per URI a status, a saved playback position (ms, -1 for none), the path of the
 * downloaded file and whether its download completed.
 */
public interface CacheStore {
	void setListener(CacheListener listener);
	boolean hasCachedFile(String uri);
	boolean hasItem(String uri);
	CacheState getStatus(String uri);
	int getPosition(String uri);
	String getFilePath(String uri);
	String getPartialPath(String uri);
	String getDownloadPath(String uri);
	CacheItem getItem(String uri);
	String getCacheDirectory();
	void setStatus(String uri, CacheState status);
	void setPositionStatus(String uri, int position, CacheState status);
	void setPosition(String uri, int position);
	void setPath(String uri, String path);
	void setCompleted(String uri, boolean completed);
}
