/*
 * Checks Playlist's next and previous under each repeat mode on a three-track list, and
 * PlaylistCache's round trip through a private file along with its truncated-file and missing-file
 * cases.
 */
package com.welreren.devman.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * The third track's type is "live", which the round trip later checks; the mode and index are
	 * set after build.
	 */
	private static Playlist playlist(RepeatMode mode, int current) {
		Playlist playlist = new PlaylistBuilder("Podcast16569/list", "list")
			.setDescription("about").setLink("http://h/").setLastUpdated(42L)
			.addTracks(new String[] { "http://h/1.mp3", "http://h/2.mp3", "http://h/3.mp3" },
				new String[] { "One", "Two", "Three" }, new String[] { "a", "b", "c" },
				new String[] { "audio", "audio", "live" })
			.build();
		playlist.setRepeatMode(mode);
		playlist.setCurrentIndex(current);
		return playlist;
	}

	/** op: 'M' manual next, 'E' next at the end of a track, 'P' previous. */
	private static void assertStep(RepeatMode mode, int from, char op, int expected) {
		Playlist playlist = playlist(mode, from);
		int result = op == 'P' ? playlist.previous()
			: playlist.next(op == 'M' ? NextTrigger.MANUAL : NextTrigger.END_OF_TRACK);
		assertEquals(mode + " " + from + op, expected, result);
		// A result of -1 means no move, so the index must stay where it was.
		assertEquals(mode + " " + from + op, expected == -1 ? from : expected, playlist.getCurrentIndex());
	}

	@Test
	public void repeatOffStopsAtEitherEnd() {
		// From -1, with no current track, next gives the first track and previous the last.
		assertStep(RepeatMode.OFF, -1, 'M', 0);
		assertStep(RepeatMode.OFF, -1, 'P', 2);
		assertStep(RepeatMode.OFF, 1, 'E', 2);
		assertStep(RepeatMode.OFF, 1, 'P', 0);
		// With OFF, next at the last track and previous at the first both return -1, whatever
		// triggered them.
		assertStep(RepeatMode.OFF, 2, 'E', -1);
		assertStep(RepeatMode.OFF, 2, 'M', -1);
		assertStep(RepeatMode.OFF, 0, 'P', -1);
	}

	@Test
	public void repeatOneTrackReplaysAtTheEndOfATrackAndMovesOnByHand() {
		// ONE_TRACK replays only when a track ends; a manual next moves on and stops at the end as
		// OFF does.
		assertStep(RepeatMode.ONE_TRACK, 1, 'E', 1);
		assertStep(RepeatMode.ONE_TRACK, 2, 'E', 2);
		assertStep(RepeatMode.ONE_TRACK, 1, 'M', 2);
		assertStep(RepeatMode.ONE_TRACK, 2, 'M', -1);
		assertStep(RepeatMode.ONE_TRACK, 0, 'P', -1);
	}

	@Test
	public void repeatAllTracksWrapsRound() {
		assertStep(RepeatMode.ALL_TRACKS, 1, 'E', 2);
		// ALL_TRACKS wraps in both directions: after 2 comes 0, and before 0 comes 2.
		assertStep(RepeatMode.ALL_TRACKS, 2, 'E', 0);
		assertStep(RepeatMode.ALL_TRACKS, 2, 'M', 0);
		assertStep(RepeatMode.ALL_TRACKS, 0, 'P', 2);
	}

	@Test
	public void savedPlaylistLoadsBackWithItsTimestamp() throws IOException {
		Playlist saved = playlist(RepeatMode.OFF, 1);
		PlaylistCache writer = new PlaylistCache(saved);
		long before = System.currentTimeMillis();
		try (DataOutputStream out = new DataOutputStream(context.openFileOutput("saved.json", Context.MODE_PRIVATE))) {
			writer.write(out);
		}
		// write stamps the time while it runs, so the timestamp lies between the two clock
		// readings.
		assertTrue(writer.timestamp >= before && writer.timestamp <= System.currentTimeMillis());

		PlaylistCache reader = new PlaylistCache();
		reader.load(context, "saved.json");
		assertEquals(TaskState.DONE, reader.state);
		assertEquals(writer.timestamp, reader.timestamp);
		// The loaded playlist must match the saved one and keep its index, track types and
		// metadata.
		Playlist loaded = new Playlist(reader, context);
		assertTrue(loaded.matches(saved) && loaded.isSameSource(saved));
		assertEquals(1, loaded.getCurrentIndex());
		assertEquals(TrackType.LIVE, loaded.getItem(2).getTrackType());
		assertEquals("list about http://h/ 42", loaded.getName() + " " + loaded.getDescription() + " "
			+ loaded.getLink() + " " + loaded.getLastUpdated());
	}

	@Test
	public void unreadableFileLeavesStateError() throws IOException {
		try (OutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
			// Truncated JSON makes load set ERROR rather than throw.
			out.write("{\"tracks\": [".getBytes(StandardCharsets.UTF_8));
		}
		PlaylistCache cache = new PlaylistCache();
		cache.load(context, "bad.json");
		assertEquals(TaskState.ERROR, cache.state);
	}

	@Test(expected = FileNotFoundException.class)
	public void missingFileThrowsFileNotFound() throws IOException {
		// Unlike bad content, a missing file throws instead of setting ERROR.
		new PlaylistCache().load(context, "missing.json");
	}

	@Test
	public void sampleTrackArraysMakeThePlaylistExpandable() {
		assertTrue(Playlist.isExpandable(context));
	}
}
