/*
 * Holds one source's metadata and the item list it was given, which it stores without copying,
 * plus a cursor, currentIndex. The cursor is always -1 or a valid index. next and previous move
 * the cursor according to repeatMode and the trigger and report -1 when they cannot move. Items
 * are found either by episode identity (isSameAs) or by exact URI. Playback state and the two
 * modes are plain stored values that callers read and set.
 */
package com.welreren.devman.app;

import android.content.Context;

import java.util.List;

/**
 * A list of episodes from one source (its id, the playlist's path), with the current track, the
 * playback state and the repeat and shuffle modes that decide which track comes next.
 */
public class Playlist {
	private final String id;
	private final String name;
	private final String description;
	private final String link;
	private final String imageUrl;
	private final long lastUpdated;
	private final List<AudioItem> items;
	/**
	 * -1 means no current track. Every write goes through setCurrentIndex, next or previous, and
	 * each of them stores only a valid index.
	 */
	private int currentIndex = -1;
	private PlaybackState playbackState = PlaybackState.Stopped;
	private RepeatMode repeatMode = RepeatMode.OFF;
	private ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

	Playlist(String id, String name, String description, String link, String imageUrl,
			long lastUpdated, List<AudioItem> items) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.link = link;
		this.imageUrl = imageUrl;
		this.lastUpdated = lastUpdated;
		this.items = items;
	}

	/**
	 * Rebuilds the playlist that a loaded cache holds.
	 */
	public Playlist(PlaylistCache cache, Context context) {
		this(cache.playlist.id, cache.playlist.name, cache.playlist.description, cache.playlist.link,
				cache.playlist.imageUrl, cache.playlist.lastUpdated, cache.playlist.items);
		// Going through the setter means a saved index past the loaded tracks becomes -1 instead
		// of pointing nowhere: 5 in a 3-item list, for example.
		setCurrentIndex(cache.playlist.currentIndex);
	}

	/**
	 * Whether the playlist is filled from the track arrays, that is whether they hold tracks.
	 */
	public static boolean isExpandable(Context context) {
		// Only the length of the file array is checked; titles, descriptions and types are not
		// looked at.
		return context.getResources().getStringArray(R.array.Podcast16569_track_files).length > 0;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getLink() {
		return link;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	/**
	 * When the source was last updated, in ms; 0 when unknown.
	 */
	public long getLastUpdated() {
		return lastUpdated;
	}

	/**
	 * The assets folder that holds the playlist's asset tracks: the folder part of its path, or ""
	 * when the path has none.
	 */
	public String getAudioFolder() {
		int slash = id.lastIndexOf('/');
		// For "podcasts/show.xml" the slash is at 8 and the folder is "podcasts". For "show.xml"
		// there is no slash and the folder is "".
		return slash == -1 ? "" : id.substring(0, slash);
	}

	public int size() {
		return items.size();
	}

	/**
	 * The item at index; null for an invalid index.
	 */
	public AudioItem getItem(int index) {
		// Bounds are checked here, so getCurrentItem with no current track returns null instead of
		// throwing.
		return isValidIndex(index) ? items.get(index) : null;
	}

	/**
	 * The key the cache keeps for the track at index: its URI; null for an invalid index.
	 */
	public String getTrackKey(int index) {
		return isValidIndex(index) ? items.get(index).getUri() : null;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public boolean isCurrentIndex(int index) {
		// The -1 check keeps isCurrentIndex(-1) false while nothing is current.
		return index != -1 && index == currentIndex;
	}

	/**
	 * The index of the first item that is the same episode as item; -1 when there is none.
	 */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// Matching uses isSameAs, not equals, and the first match wins when an episode appears
			// twice.
			if (items.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The index of the first item with this URI; -1 when there is none.
	 */
	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// An exact, case-sensitive string match; the first of several items with the same URI
			// wins.
			if (items.get(i).getUri().equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	public boolean containsUrl(String url) {
		return indexOfUri(url) != -1;
	}

	/**
	 * True when the other playlist comes from the same source; false for null.
	 */
	public boolean isSameSource(Playlist other) {
		return other != null && id.equals(other.id);
	}

	/**
	 * True when the other playlist holds the same episodes in the same order.
	 */
	public boolean matches(Playlist other) {
		// Sizes are compared first, so lists of different lengths fail without walking the items.
		// Ids and names are not compared, only the episodes.
		if (other == null || other.items.size() != items.size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).isSameAs(other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The current index; -1 for none.
	 */
	public int getCurrentIndex() {
		return currentIndex;
	}

	/**
	 * Sets the current index; an invalid index leaves no current track (-1).
	 */
	public void setCurrentIndex(int index) {
		// With 4 items, index 3 is kept, while 4 or -2 become -1.
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/**
	 * Moves to the next track and returns its index, or -1 (current index unchanged) when there is
	 * none. With no current track it is the first. ONE_TRACK plays the same track again at the end
	 * of a track and moves on when asked by hand; ALL_TRACKS wraps round; OFF stops at the end.
	 */
	public int next(NextTrigger trigger) {
		int index;
		if (items.isEmpty()) {
			index = -1;
		} else if (currentIndex == -1) {
			index = 0;
		} else if (repeatMode == RepeatMode.ONE_TRACK && trigger == NextTrigger.END_OF_TRACK) {
			index = currentIndex;
		} else if (currentIndex + 1 < items.size()) {
			index = currentIndex + 1;
		} else if (repeatMode == RepeatMode.ALL_TRACKS) {
			index = 0;
		} else {
			index = -1;
		}

		// Only a found track moves the cursor, so at the end of the list with OFF the last track
		// stays current.
		if (index != -1) {
			currentIndex = index;
		}
		return index;
	}

	/**
	 * Moves to the previous track and returns its index, or -1 (current index unchanged) when there
	 * is none. With no current track it is the last. ALL_TRACKS wraps round; otherwise it stops at
	 * the first track.
	 */
	public int previous() {
		int index;
		if (items.isEmpty()) {
			index = -1;
		} else if (currentIndex == -1) {
			// With no current track, stepping back starts from the end: 3 items give index 2.
			index = items.size() - 1;
		} else if (currentIndex > 0) {
			index = currentIndex - 1;
		} else if (repeatMode == RepeatMode.ALL_TRACKS) {
			// At index 0, ALL_TRACKS wraps to the last track; any other mode reports -1 and stays
			// on 0.
			index = items.size() - 1;
		} else {
			index = -1;
		}

		if (index != -1) {
			currentIndex = index;
		}
		return index;
	}

	public PlaybackState getPlaybackState() {
		return playbackState;
	}

	/**
	 * Stored as given; no check is made on which transitions are allowed.
	 */
	public void setPlaybackState(PlaybackState playbackState) {
		this.playbackState = playbackState;
	}

	public RepeatMode getRepeatMode() {
		return repeatMode;
	}

	public void setRepeatMode(RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
	}

	/**
	 * The stored shuffle mode; tracks are played in order whatever it is.
	 */
	public ShuffleMode getShuffleMode() {
		return shuffleMode;
	}

	public void setShuffleMode(ShuffleMode shuffleMode) {
		this.shuffleMode = shuffleMode;
	}
}
