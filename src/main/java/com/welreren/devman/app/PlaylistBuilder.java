/*
 * Collects metadata through chained setters and tracks through addTracks, and build hands both to
 * a new Playlist. A volatile state goes from PENDING to RUNNING on the first addTracks and to DONE
 * on build, or to CANCELLED from cancel at any time. A cancel seen during addTracks stops the
 * loop, and build then returns null. Unless set, lastUpdated stays 0, shuffle SEQUENTIAL and
 * repeat OFF.
 */
package com.welreren.devman.app;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a Playlist. Made with a context, it builds a playlist's shell from its path (the source
 * id) with no tracks; made with an id and a name, it is the expansion the playlist manager runs,
 * filling the tracks from the track arrays, and it can be cancelled while it runs.
 */
public class PlaylistBuilder {
	private String id;
	private String name;
	private String description = "";
	private String link = "";
	private String imageUrl = "";
	private long lastUpdated;
	private ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	private RepeatMode repeatMode = RepeatMode.OFF;
	private final List<AudioItem> items = new ArrayList<AudioItem>();
	/**
	 * Volatile, so a cancel made on another thread is seen by the addTracks loop before its next
	 * item.
	 */
	private volatile TaskState state = TaskState.PENDING;

	/**
	 * A builder for a playlist's shell; setPath gives its source id.
	 */
	public PlaylistBuilder(Context context) {
	}

	/**
	 * A builder for the expansion of the playlist with this id and name.
	 */
	public PlaylistBuilder(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * Sets the playlist's path: its source id, whose last part is its name.
	 */
	public PlaylistBuilder setPath(String path) {
		this.id = path;
		// For "feeds/show" the name is "show". With no slash, lastIndexOf gives -1 and the name is
		// the whole path.
		this.name = path.substring(path.lastIndexOf('/') + 1);
		return this;
	}

	/**
	 * Nothing in this app reads the playlist's owner.
	 */
	public PlaylistBuilder setOwner(Context owner) {
		return this;
	}

	/**
	 * Nothing in this app reads what triggers the playlist.
	 */
	public PlaylistBuilder setTrigger(PlaylistTrigger trigger) {
		return this;
	}

	/**
	 * Nothing in this app reads the activity class name; the list opens Podcast16569_Episode.
	 */
	public PlaylistBuilder setActivityClassName(String activityClassName) {
		return this;
	}

	public PlaylistBuilder setShuffleMode(ShuffleMode shuffleMode) {
		this.shuffleMode = shuffleMode;
		return this;
	}

	public PlaylistBuilder setRepeatMode(RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
		return this;
	}

	public PlaylistBuilder setDescription(String description) {
		this.description = description;
		return this;
	}

	public PlaylistBuilder setLink(String link) {
		this.link = link;
		return this;
	}

	public PlaylistBuilder setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
		return this;
	}

	public PlaylistBuilder setLastUpdated(long lastUpdated) {
		this.lastUpdated = lastUpdated;
		return this;
	}

	/**
	 * Adds one track per file, with the title, description and type at the same index ("" and
	 * "audio" where an array is shorter). Stops adding once cancelled.
	 */
	public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
			String[] types) {
		// Only a fresh builder becomes RUNNING. A builder already cancelled keeps CANCELLED, so
		// the loop below adds nothing.
		if (state == TaskState.PENDING) {
			state = TaskState.RUNNING;
		}
		for (int i = 0; i < files.length && !isCancelled(); i++) {
			// Each track starts with an empty date, artist, album and year and a duration of 0.
			// TrackType.parse turns the type string into the track's type.
			items.add(new AudioItem(files[i], valueAt(titles, i), valueAt(descriptions, i), "", 0,
					"", "", "", TrackType.parse(valueAt(types, i))));
		}
		return this;
	}

	/**
	 * The playlist with the tracks added so far; null when cancelled.
	 */
	public synchronized Playlist build() {
		// Checked under the same lock that cancel takes, so the two never interleave. A cancel
		// that comes first makes build return null; one that comes later finds the playlist
		// already made.
		if (isCancelled()) {
			return null;
		}
		state = TaskState.DONE;

		// The playlist gets this builder's own item list, so tracks added by a later addTracks
		// call also appear in it.
		Playlist playlist = new Playlist(id, name, description, link, imageUrl, lastUpdated, items);
		playlist.setShuffleMode(shuffleMode);
		playlist.setRepeatMode(repeatMode);
		return playlist;
	}

	public synchronized void cancel() {
		state = TaskState.CANCELLED;
	}

	public boolean isCancelled() {
		return state == TaskState.CANCELLED;
	}

	public boolean isPending() {
		return state == TaskState.PENDING;
	}

	public boolean isRunning() {
		return state == TaskState.RUNNING;
	}

	private static String valueAt(String[] values, int index) {
		// Missing or null entries become "". With a titles array of length 2, index 3 gives "",
		// and so does a null titles[1].
		return index < values.length && values[index] != null ? values[index] : "";
	}
}
