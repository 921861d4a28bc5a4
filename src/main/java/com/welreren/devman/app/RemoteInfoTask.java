/*
 * Runs as a TrackLoadTask. doInBackground builds the info page URL from the stream's host and port
 * and reads the whole body with 10-second connect and read timeouts. It then parses the body with
 * StreamMetadata.parse. onPostExecute sends a result to onLoaded and null to onError.
 */
package com.welreren.devman.app;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the 7.html page of the SHOUTCAST server a live stream's URI names
 * (http://host:port/7.html) and hands what it reads to the callback.
 */
class RemoteInfoTask extends TrackLoadTask<String, StreamMetadata> {
	private static final int TIMEOUT_MILLISECS = 10000;

	private final RemoteInfoCallback callback;

	RemoteInfoTask(RemoteInfoCallback callback) {
		this.callback = callback;
	}

	/**
	 * Returns null when the page cannot be fetched or read.
	 */
	@Override
	protected StreamMetadata doInBackground(String... uris) {
		Uri streamUri = Uri.parse(uris[0]);
		HttpURLConnection connection = null;
		try {
			// The scheme is always http, and only the host and port of the stream are kept. A
			// stream on port 8000 gives /7.html on that host at port 8000. With no port, getPort
			// is -1, which URL takes as the default port.
			URL url = new URL("http", streamUri.getHost(), streamUri.getPort(), "/7.html");
			connection = (HttpURLConnection)url.openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLISECS);
			connection.setReadTimeout(TIMEOUT_MILLISECS);
			// SHOUTCAST servers answer 7.html only to browsers; others get the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			// Any final status other than 200 yields null and so the error path.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}

			InputStream in = connection.getInputStream();
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count;
			// Cancellation is checked after each 1024-byte chunk. A cancelled read still parses
			// whatever had arrived.
			while ((count = in.read(buffer)) != -1 && !isCancelled()) {
				page.write(buffer, 0, count);
			}
			in.close();
			// ISO-8859-1 maps every byte to one char, so decoding the page cannot fail on any byte
			// sequence.
			return StreamMetadata.parse(page.toString("ISO-8859-1"));
		} catch (IOException e) {
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(StreamMetadata metadata) {
		if (metadata != null) {
			callback.onLoaded(metadata);
		} else {
			callback.onError();
		}
	}
}
