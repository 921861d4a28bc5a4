/*
 * Turns a Playlist into one JSON object and parses it back. The object holds the metadata,
 * currentIndex, timestamp and a tracks array with every item's fields. write fills the stream it
 * is given, and load reads a private file by name. The two must agree on key names, because load
 * uses getters that throw on a missing key. state is volatile so another thread can set CANCELLED
 * and stop a load between buffer reads.
 */
package com.welreren.devman.app;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist saved as JSON in the app's private storage: write saves the playlist it was made
 * with, load reads one back. state tells how the save or load went and timestamp when the file
 * was written (ms).
 */
public class PlaylistCache {
	/**
	 * Public and volatile. Setting it to CANCELLED from outside stops load; load itself moves
	 * PENDING to RUNNING to DONE, or to ERROR on bad JSON.
	 */
	public volatile TaskState state = TaskState.PENDING;
	public long timestamp;
	/**
	 * The playlist to write, or the one load read.
	 */
	Playlist playlist;

	/**
	 * A cache to load.
	 */
	public PlaylistCache() {
	}

	/**
	 * A cache to write the playlist to.
	 */
	public PlaylistCache(Playlist playlist) {
		this.playlist = playlist;
	}

	public boolean isCancelled() {
		return state == TaskState.CANCELLED;
	}

	/**
	 * Reads the playlist saved in the private file filename. A missing file throws
	 * FileNotFoundException; a file that does not parse leaves state ERROR.
	 */
	public void load(Context context, String filename) throws IOException {
		// Opened before the try, so a missing file throws before state changes and the caller sees
		// the exception.
		InputStream in = context.openFileInput(filename);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			// A cache cancelled before load begins stays CANCELLED, and the read loop never runs.
			if (state == TaskState.PENDING) {
				state = TaskState.RUNNING;
			}
			byte[] buffer = new byte[8192];
			int count;
			// Cancellation is checked before each 8192-byte read, so a cancel stops reading within
			// one buffer.
			while (!isCancelled() && (count = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, count);
			}
		} finally {
			in.close();
		}
		// A cancelled load returns without parsing, leaving playlist and timestamp as they were.
		if (isCancelled()) {
			return;
		}

		try {
			// A missing key or a wrong type throws JSONException and the load ends in ERROR. No
			// partial playlist is kept, because playlist is assigned only after every track has
			// parsed.
			JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
			JSONArray tracks = json.getJSONArray("tracks");
			List<AudioItem> items = new ArrayList<AudioItem>();
			for (int i = 0; i < tracks.length(); i++) {
				JSONObject track = tracks.getJSONObject(i);
				items.add(new AudioItem(track.getString("uri"), track.getString("title"),
						track.getString("description"), track.getString("date"),
						track.getInt("duration"), track.getString("artist"), track.getString("album"),
						track.getString("year"), TrackType.parse(track.getString("type"))));
			}
			Playlist loaded = new Playlist(json.getString("id"), json.getString("name"),
					json.getString("description"), json.getString("link"),
					json.getString("imageUrl"), json.getLong("lastUpdated"), items);
			// Through the setter, a saved index outside the loaded list becomes -1.
			loaded.setCurrentIndex(json.getInt("currentIndex"));

			timestamp = json.getLong("timestamp");
			playlist = loaded;
			// A cancel that arrives during parsing keeps CANCELLED rather than being replaced by
			// DONE, although playlist and timestamp have already been set.
			if (state == TaskState.RUNNING) {
				state = TaskState.DONE;
			}
		} catch (JSONException e) {
			state = TaskState.ERROR;
		}
	}

	/**
	 * Writes the playlist as JSON, stamped with the current time.
	 */
	public void write(DataOutputStream out) throws IOException {
		// The stamp is taken before the JSON is built and stays in the field even when writing
		// fails.
		timestamp = System.currentTimeMillis();
		try {
			JSONArray tracks = new JSONArray();
			for (int i = 0; i < playlist.size(); i++) {
				AudioItem item = playlist.getItem(i);
				tracks.put(new JSONObject()
						.put("uri", item.getUri())
						.put("title", item.getTitle())
						.put("description", item.getDescription())
						.put("date", item.getDate())
						.put("duration", item.getDuration())
						.put("artist", item.getArtist())
						.put("album", item.getAlbum())
						.put("year", item.getYear())
						.put("type", item.getTrackType().getValue()));
			}
			JSONObject json = new JSONObject()
					.put("timestamp", timestamp)
					.put("id", playlist.getId())
					.put("name", playlist.getName())
					.put("description", playlist.getDescription())
					.put("link", playlist.getLink())
					.put("imageUrl", playlist.getImageUrl())
					.put("lastUpdated", playlist.getLastUpdated())
					.put("currentIndex", playlist.getCurrentIndex())
					.put("tracks", tracks);
			// Written as raw UTF-8 bytes with no length prefix, which matches load decoding the
			// whole file as one UTF-8 string.
			out.write(json.toString().getBytes(StandardCharsets.UTF_8));
		} catch (JSONException e) {
			// JSONException is wrapped so callers have only IOException to handle.
			throw new IOException(e);
		}
	}
}
