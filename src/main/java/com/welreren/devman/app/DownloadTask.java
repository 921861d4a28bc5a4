/*
 * Shared handle between FileDownloader and one running transfer. The downloader can flag it
 * cancelled, and the transfer passes its byte counts back through it, tagged with this task's URI.
 */
package com.welreren.devman.app;

/**
 * The download FileDownloader is running: Http.download stops once cancelled is set and reports
 * its progress through FileDownloader.broadcastProgress.
 */
public class DownloadTask {
	/**
	 * Set on the main thread by FileDownloader, read by the transfer on the worker thread.
	 */
	volatile boolean cancelled;
	private final FileDownloader downloader;
	private final String uri;

	public DownloadTask(FileDownloader downloader, String uri) {
		this.downloader = downloader;
		this.uri = uri;
	}

	/**
	 * totalBytes is 0 when the length is unknown.
	 */
	void reportProgress(long progressBytes, long totalBytes) {
		downloader.broadcastProgress(uri, progressBytes, totalBytes);
	}
}
