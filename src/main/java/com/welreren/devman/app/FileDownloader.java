/*
 * Downloads one URI per queued intent into a file or directory on the IntentService worker thread
 * and reports each stage by broadcast: DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR.
 * onStartCommand runs on the main thread and handles CANCEL intents at once, without queuing them.
 * It sets the shared volatile cancelled flag and the current DownloadTask's flag. onHandleIntent
 * checks that flag after downloadFile returns. The sourceUri field links the two threads, so a
 * cancel can be matched against the download in progress.
 */
package com.welreren.devman.app;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

	/**
	 * Volatile because the main thread writes it in onStartCommand and onDestroy, and the worker
	 * thread reads it in onHandleIntent.
	 */
	private volatile boolean cancelled = false;
	/**
	 * URI of the intent being handled; cancel requests are compared against it.
	 */
	private volatile String sourceUri = null;
	/**
	 * Replaced for each download; setting its cancelled flag is how a cancel reaches the transfer
	 * in progress.
	 */
	DownloadTask downloadTask;
	
	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Returns null without broadcasting when fromUri or toPath is null. It returns null after an
	 * ERROR broadcast on IOException; otherwise it returns the target file. For example, a
	 * directory toPath of /sdcard/dl and a URI ending in song.mp3 resolve to /sdcard/dl/song.mp3.
	 */
	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite) {

		File file = null;

		// Do a sanity check here...
		if (fromUri != null && toPath != null) {

			file = new File(toPath);

			if (file.isDirectory()) {

				String filename = URLUtil.guessFileName(fromUri, null, null);

				if (filename == null) {
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				}

				file = new File(file, filename);
			}

			// If the file exists and overwrite is disabled lets get outta here...
			if (!overwrite && file.exists()) {
				// No broadcast here; the caller still sends DOWNLOADED for the existing file.
				return file;
			}

			WifiManager wm = (WifiManager)getSystemService(Context.WIFI_SERVICE);
			WifiLock wl = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

			try {

				if (wl != null) {
					// Not reference-counted, so the single release in finally drops the lock
					// however often it was acquired.
					wl.setReferenceCounted(false);
					try {
						wl.acquire();
					} catch(UnsupportedOperationException uoe) {
						uoe.printStackTrace();
					}
				}

				String absolutePath = file.getAbsolutePath();
				Intent intent = new Intent();
				intent.setAction(ACTION_DOWNLOADING);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FROM_URI, fromUri);
				intent.putExtra(EXTRA_TO_PATH, absolutePath);
				// Carries the resolved absolute path, so listeners learn the final file name when
				// toPath was a directory.
				sendBroadcast(intent);

				// Stored in the field before connecting, so a cancel that arrives during
				// connection setup can still flag this task.
				downloadTask = new DownloadTask(this, fromUri);
				DownloadTask task = downloadTask;
				if (fromUri == null) {
					throw new IllegalArgumentException("spec cannot be null");
				}
				HttpURLConnection connection = Http.openConnection(fromUri, acceptHeader, null, 30000, 60000);
				if (connection != null) {
					if (unacceptableMimeTypes != null && Http.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
						connection.disconnect();
						// FileNotFoundException is an IOException, so the catch below broadcasts
						// an ERROR with this message, and nothing is written to the file.
						throw new FileNotFoundException("Unacceptable content-type.");
					}
					Http.download(connection, file, task);
				}

			} catch (IOException e) {
				e.printStackTrace();
				broadcastError(fromUri, e.getMessage());
				return null;
			} finally {
				// Make sure we release the wi-fi lock.
				if (wl != null && wl.isHeld()) {
					wl.release();
				}
			}
		}

		// Return the downloaded file.
		return file;
	}

	private void broadcastCancelled(String fromUri) {
		Intent intent = new Intent();
		intent.setAction(ACTION_CANCELLED);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}

	private void broadcastError(String fromUri, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		sendBroadcast(intent);
	}
	
	/**
	 * Package-visible and not called in this class; it sends PROGRESS with the bytes so far and
	 * the total.
	 */
	final void broadcastProgress(String fromUri, long progressBytes, long totalBytes) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PROGRESS);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
		intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
		sendBroadcast(intent);
	}
	
	@Override
	public void onDestroy() {
		// Flags the running download so it can stop while the service shuts down.
		cancelled = true;
		if(downloadTask != null) {
			downloadTask.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
		String destPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Overwrite defaults to true when the extra is absent.
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

		if (sourceUri == null || destPath == null) {
			broadcastError(sourceUri, getString(R.string.error_invalid_parameters));
			return;
		}

		File file = downloadFile(sourceUri, destPath, acceptHeader, unacceptableMimeTypes, overwrite);
		
		// Cancellation takes precedence even if a file came back. A null file with no cancel means
		// an ERROR has already been broadcast.
		if (cancelled) {
			broadcastCancelled(sourceUri);
		} else if (file != null) {
			boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			String fromUri = sourceUri;
			String toPath = file.getAbsolutePath();
			
			Intent doneIntent = new Intent();
			doneIntent.setAction(ACTION_DOWNLOADED);
			doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
			doneIntent.putExtra(EXTRA_FROM_URI, fromUri);
			doneIntent.putExtra(EXTRA_TO_PATH, toPath);
			doneIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
			sendBroadcast(doneIntent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

			if (action != null && action.equals(ACTION_CANCEL)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				// A null URI cancels whatever is running, and a non-empty one must equal
				// sourceUri. An empty string matches nothing, so nothing is cancelled.
				if ((fromUri == null) || (fromUri.length() > 0 && fromUri.equals(sourceUri))) {
					cancelled = true;
					if(downloadTask != null) {
						downloadTask.cancelled = true;
					}
					broadcastCancelled(sourceUri);
					// No use hanging around if we
					// just cancelled the download!
					stopSelf();
				}
				// A cancel is not work for the download thread.
				return START_NOT_STICKY;
			}
		}
		// Any other intent is queued for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	public static final String EXTRA_FROM_URI = "com.example.devman.app.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.example.devman.app.extra.TO_PATH";
	public static final String EXTRA_OVERWRITE = "com.example.devman.app.extra.OVERWRITE";
	public static final String EXTRA_PROGRESS_BYTES = "com.example.devman.app.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.example.devman.app.extra.TOTAL_BYTES";
	public static final String EXTRA_ERROR_MESSAGE = "com.example.devman.app.extra.ERROR_MESSAGE";
	public static final String EXTRA_ACCEPT_HEADER = "com.example.devman.app.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.example.devman.app.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_AUTOPLAY = "com.example.devman.app.extra.AUTOPLAY";
	public static final String ACTION_DOWNLOADED = "com.example.devman.app.FileDownloader.broadcast.DOWNLOADED";
	public static final String ACTION_DOWNLOADING = "com.example.devman.app.FileDownloader.broadcast.DOWNLOADING";
	/**
	 * The only action this service acts on when it is sent in; the names containing broadcast are
	 * actions it sends out.
	 */
	public static final String ACTION_CANCEL = "com.example.devman.app.FileDownloader.action.CANCEL";
	public static final String ACTION_CANCELLED = "com.example.devman.app.FileDownloader.broadcast.CANCELLED";
	public static final String ACTION_PROGRESS = "com.example.devman.app.FileDownloader.broadcast.PROGRESS";
	public static final String ACTION_ERROR = "com.example.devman.app.FileDownloader.broadcast.ERROR";

}
