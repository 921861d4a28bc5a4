/*
 * Holds one snapshot of a stream server's status page as final values. parse turns the raw page
 * into an instance, or null when the page does not fit the expected form. empty() gives a shared
 * zero-valued instance for callers that need a non-null value. The getters return the parsed
 * fields unchanged.
 */
package com.welreren.devman.app;

import android.text.Html;

/**
 * What a SHOUTCAST server tells of its stream in its 7.html page: listeners, status, bitrate and
 * the song title now playing.
 */
class StreamMetadata {
	/**
	 * Can be shared because every field is final, so one instance serves every caller.
	 */
	private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

	private final int currentListeners;
	private final int status;
	private final int peakListeners;
	private final int maxListeners;
	private final int uniqueListeners;
	private final int bitrate;
	private final String streamTitle;

	StreamMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String streamTitle) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.streamTitle = streamTitle;
	}

	/**
	 * The shared instance that stands for no metadata.
	 */
	static StreamMetadata empty() {
		return EMPTY;
	}

	/**
	 * Reads a 7.html page, "<html><body>CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,
	 * UNIQUELISTENERS,BITRATE,SONGTITLE</body></html>" (the song title may hold commas). Returns
	 * null when the page is not in that form.
	 */
	static StreamMetadata parse(String page) {
		// fromHtml drops the tags, and the split limit of 7 keeps any later commas in the title:
		// "5,1,10,100,4,128,Song, Live" gives the title "Song, Live".
		String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
		// Fewer than six commas means the page is in some other form.
		if (fields.length < 7) {
			return null;
		}

		// A single non-numeric count rejects the whole page rather than giving partial metadata.
		try {
			return new StreamMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
				Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
				Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	int getCurrentListeners() {
		return currentListeners;
	}

	/**
	 * 1 while the server has a source streaming to it, 0 when it has none.
	 */
	int getStatus() {
		return status;
	}

	int getPeakListeners() {
		return peakListeners;
	}

	int getMaxListeners() {
		return maxListeners;
	}

	int getUniqueListeners() {
		return uniqueListeners;
	}

	/**
	 * In kbit/s.
	 */
	int getBitrate() {
		return bitrate;
	}

	String getStreamTitle() {
		return streamTitle;
	}
}
