/*
 * Static HTTP helpers for fetching files. openConnection issues a GET and fails on any non-2xx
 * reply. hasUnacceptableContentType lets the caller reject a reply by media type before reading
 * the body. download copies the body into a partial file while reporting progress, and always
 * disconnects the connection it is given, so a connection serves one download only.
 */
package com.welreren.devman.app;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * The HTTP side of FileDownloader: opens a connection, checks its content type and streams its
 * body to a file. A download is written to the file's partial path and renamed to the file only
 * once complete, so a cancelled or failed download never leaves a file that looks finished.
 */
public final class Http {
	/**
	 * Appended to a file's path while its download runs.
	 */
	static final String PARTIAL_SUFFIX = ".partial";

	/**
	 * Milliseconds between two progress reports.
	 */
	private static final long PROGRESS_INTERVAL = 250;

	private Http() {
	}

	/**
	 * Opens and connects a GET request. userAgent may be null for the default. An answer that is
	 * not 2xx is an IOException.
	 */
	public static HttpURLConnection openConnection(String uri, String acceptHeader, String userAgent, int connectTimeout, int readTimeout) throws IOException {
		HttpURLConnection connection = (HttpURLConnection)new URL(uri).openConnection();
		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);
		if (acceptHeader != null) {
			connection.setRequestProperty("Accept", acceptHeader);
		}
		if (userAgent != null) {
			connection.setRequestProperty("User-Agent", userAgent);
		}
		// getResponseCode sends the request, so the timeouts and headers must be set before this
		// line.
		int code = connection.getResponseCode();
		if (code < 200 || code > 299) {
			// The caller never receives a failed connection, so it is closed here; a 404 becomes
			// an IOException reading "HTTP 404" followed by the server's reason text.
			connection.disconnect();
			throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
		}
		return connection;
	}

	/**
	 * True when the answer's media type (without parameters) is one of types.
	 */
	public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> types) {
		String contentType = connection.getContentType();
		if (contentType == null) {
			return false;
		}
		// Parameters are cut off, so "audio/mpeg; charset=x" compares as "audio/mpeg", ignoring
		// case; a reply with no Content-Type is never rejected.
		String mediaType = contentType.split(";")[0].trim();
		for (String type : types) {
			if (type.equalsIgnoreCase(mediaType)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Streams the answer's body to file, reporting progress through task, and stops early when
	 * task is cancelled; a cancelled download leaves no file.
	 */
	public static void download(HttpURLConnection connection, File file, DownloadTask task) throws IOException {
		File partial = new File(file.getPath() + PARTIAL_SUFFIX);
		// An unknown length of -1 becomes 0, the value DownloadTask.reportProgress takes as
		// unknown.
		long total = Math.max(connection.getContentLengthLong(), 0);
		long done = 0;
		long lastReport = 0;
		try {
			InputStream in = connection.getInputStream();
			try {
				OutputStream out = new FileOutputStream(partial);
				try {
					byte[] buffer = new byte[8192];
					int count;
					// The flag is checked before each read, so a cancel takes effect after at most
					// one more read of up to 8192 bytes.
					while (!task.cancelled && (count = in.read(buffer)) != -1) {
						out.write(buffer, 0, count);
						done += count;
						long now = System.currentTimeMillis();
						// lastReport starts at 0, so the first chunk always reports; after that,
						// at most one report goes out per 250 ms.
						if (now - lastReport >= PROGRESS_INTERVAL) {
							task.reportProgress(done, total);
							lastReport = now;
						}
					}
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
			// This final report gives the exact byte count even when the last chunks fell inside
			// the interval.
			if (!task.cancelled) {
				task.reportProgress(done, total);
				// A failed rename becomes an IOException; the finally below still disconnects and
				// deletes the partial file.
				if (!partial.renameTo(file)) {
					throw new IOException("Unable to write " + file.getPath());
				}
			}
		} finally {
			connection.disconnect();
			// After a successful rename the partial path no longer exists and this delete does
			// nothing; after a cancel or error it removes the incomplete data.
			partial.delete();
		}
	}
}
