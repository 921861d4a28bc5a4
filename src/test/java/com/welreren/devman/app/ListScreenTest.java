/*
 * Drives the list screen from first launch: action and control bars, playlist expansion and
 * saving, reloading from the saved file, expiry after a day, refresh, row contents, opening
 * episodes, sharing and repeat mode. Each test builds a new activity after Host.start and pumps,
 * so playlist work handed to services is done before asserts run. Playlist manager broadcasts are
 * found by a fixed action prefix plus a name, and the latest match wins.
 */
package com.welreren.devman.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Menu;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ListScreenTest {
	/**
	 * The saved playlist's file name in the app's files directory.
	 */
	private static final String FILE = "Podcast16569_playlist.json";
	private static final String BROADCAST = "com.example.devman.app.Podcast16569.PlaylistManager.broadcast.";
	/**
	 * The three sample episodes, in list order.
	 */
	private static final List<String> TITLES = Arrays.asList("Episode 1: Getting started",
		"Episode 2: Tools of the trade", "Episode 3: Shipping it");
	private ActivityController<Podcast16569> controller;
	private Podcast16569 activity;

	@Before
	public void start() {
		Host.start();
		// Cleared so broadcast() sees only this start's intents; restart relies on this to show
		// that PLAYLIST_EXPANDED was not sent again.
		shadowOf(Host.app()).clearBroadcastIntents();
		controller = Robolectric.buildActivity(Podcast16569.class).setup();
		activity = controller.get();
		Host.pump();
	}

	private void restart() {
		// Destroying and pumping lets the playlist be written to disk before the next start reads
		// it.
		controller.pause().stop().destroy();
		Host.pump();
		// start calls Host.start, which drops the manager's current playlist, so the new screen
		// must load the saved file.
		start();
	}

	private TextView row(int position, int textId) {
		ListAdapter adapter = activity.getListAdapter();
		// A null convertView makes the adapter build a new row view on every call.
		return (TextView)adapter.getView(position, null, activity.getListView()).findViewById(textId);
	}

	private List<String> titles() {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < activity.getListAdapter().getCount(); i++) {
			titles.add(row(i, android.R.id.text1).getText().toString());
		}
		return titles;
	}

	/**
	 * Returns the last broadcast with this name, or null when none was sent.
	 */
	private Intent broadcast(String name) {
		Intent found = null;
		for (Intent intent : shadowOf(Host.app()).getBroadcastIntents()) {
			if ((BROADCAST + name).equals(intent.getAction())) {
				found = intent;
			}
		}
		return found;
	}

	private Intent startedEpisode() {
		// Fails if the next started activity is not the episode screen; with none started,
		// getComponent is reached on null and throws.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Podcast16569_Episode.class.getName(), started.getComponent().getClassName());
		return started;
	}

	@Test
	public void startShowsActionBarListAndControlBar() {
		assertEquals("Podcast 16569", activity.getSupportActionBar().getTitle());
		assertTrue(activity.getListView().isShown());
		for (int id : new int[] { R.id.play, R.id.pause, R.id.stop, R.id.prev, R.id.next,
				R.id.indicator_shuffle_box, R.id.indicator_repeat_box }) {
			assertTrue(((View)activity.findViewById(id)).isShown());
		}
	}

	@Test
	public void firstStartExpandsAndSavesThePlaylist() {
		assertNotNull(broadcast("PLAYLIST_EXPANDED"));
		assertEquals(TITLES, titles());
		assertTrue(new File(Host.app().getFilesDir(), FILE).isFile());
	}

	@Test
	public void nextStartLoadsTheSavedPlaylist() {
		restart();
		assertNotNull(broadcast("PLAYLIST_LOADED"));
		assertNull(broadcast("PLAYLIST_EXPANDED"));
		assertEquals(TITLES, titles());
	}

	@Test
	public void savedPlaylistOlderThanADayIsStaleAndExpandsAgain() throws Exception {
		controller.pause().stop().destroy();
		Host.pump();
		File file = new File(Host.app().getFilesDir(), FILE);
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		// 25 hours back passes the one-day limit; only the timestamp changes, so the load fails on
		// age alone.
		json.put("timestamp", System.currentTimeMillis() - 25 * 3600000L);
		Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));

		start();
		// The not-loaded broadcast names its reason in a STATUS extra, whose key uses a prefix
		// that differs from the broadcast action's.
		assertEquals("STALE", broadcast("PLAYLIST_NOT_LOADED")
			.getStringExtra("com.example.devman.app.PlaylistManager.extra.STATUS"));
		assertNull(broadcast("PLAYLIST_LOADED"));
		assertNotNull(broadcast("PLAYLIST_EXPANDED"));
		assertEquals(TITLES, titles());
	}

	@Test
	public void menuRefreshExpandsAgain() {
		restart();
		assertNull(broadcast("PLAYLIST_EXPANDED"));
		assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
		Host.pump();
		assertNotNull(broadcast("PLAYLIST_EXPANDED"));
		assertEquals(TITLES, titles());
	}

	@Test
	public void rowShowsTitleAndCacheStatus() {
		// This URL belongs to the second episode, so row 1's second line shows the cache service's
		// label for that state.
		Host.service(AudioCacheService.class).setStatus("http://localhost:8765/episode2.mp3", CacheState.DOWNLOADED);
		assertEquals(TITLES.get(1), row(1, android.R.id.text1).getText().toString());
		assertEquals(CacheState.DOWNLOADED.getLabel(activity), row(1, android.R.id.text2).getText().toString());
		// A row whose URL has no cache status shows an empty second line.
		assertEquals("", row(0, android.R.id.text2).getText().toString());
	}

	@Test
	public void tappingSecondRowOpensThatEpisode() {
		shadowOf(activity.getListView()).performItemClick(1);
		Intent started = startedEpisode();
		// TRACK_INDEX carries the tapped row's position.
		assertEquals(1, started.getIntExtra("TRACK_INDEX", -1));

		Podcast16569_Episode episode = Robolectric.buildActivity(Podcast16569_Episode.class, started).setup().get();
		Host.pump();
		assertEquals(TITLES.get(1), ((TextView)episode.findViewById(R.id.title_text)).getText().toString());
		// The track line is one-based: index 1 of three tracks reads "2 of 3".
		assertEquals("2 of 3", ((TextView)episode.findViewById(R.id.track_text)).getText().toString());
	}

	@Test
	public void episodeOpenedWithoutATrackIndexBuildsItsMenu() {
		Podcast16569_Episode episode = Robolectric.buildActivity(Podcast16569_Episode.class,
			new Intent(activity, Podcast16569_Episode.class)).setup().get();
		Host.pump();
		// The PopupMenu is only a source of an empty Menu to pass to the activity's menu
		// callbacks.
		Menu menu = new PopupMenu(episode, null).getMenu();
		episode.onCreateOptionsMenu(menu);
		episode.onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.delete).isVisible());
	}

	@Test
	public void gotoCurrentTrackOpensItOnlyWhileTheServicePlaysThisPlaylist() {
		Playlist playlist = Podcast16569_PlaylistManager.getCurrentPlaylist();
		playlist.setCurrentIndex(2);
		AudioService service = Host.service(AudioService.class);
		// A playlist at a different path counts as another playlist, so going to the current track
		// only shows a toast.
		service.setPlaylist(new PlaylistBuilder(activity).setPath("other/list").build());
		shadowOf(activity).clickMenuItem(R.id.goto_current_track);
		assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// Once the service plays this playlist, its current index 2 is opened.
		service.setPlaylist(playlist);
		shadowOf(activity).clickMenuItem(R.id.goto_current_track);
		assertEquals(2, startedEpisode().getIntExtra("TRACK_INDEX", -1));
	}

	@Test
	public void contextMenuShareSendsTheEpisodeText() {
		// The item id is the row and the group picks the action; row 1 is the second episode,
		// whose title and URL make up the shared text.
		RoboMenuItem item = new RoboMenuItem(1);
		item.setGroupId(4);
		assertTrue(activity.onContextItemSelected(item));
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("text/plain", sent.getType());
		assertEquals("Listening to Episode 2: Tools of the trade http://localhost:8765/episode2.mp3",
			sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void repeatMenuAndBoxSetPlaylistServiceAndPreference() {
		Playlist playlist = Podcast16569_PlaylistManager.getCurrentPlaylist();
		AudioService service = Host.service(AudioService.class);
		service.setPlaylist(new PlaylistBuilder(activity).setPath("service/list").build());
		// The repeat mode is stored in this named preferences file, not in the default one.
		SharedPreferences prefs = Host.app().getSharedPreferences("com.welreren.devman.app.SoundBoardActivity", 0);
		// Menu ids and expected modes are paired by index.
		int[] items = { R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off };
		RepeatMode[] modes = { RepeatMode.ONE_TRACK, RepeatMode.ALL_TRACKS, RepeatMode.OFF };
		for (int i = 0; i < items.length; i++) {
			assertTrue(shadowOf(activity).clickMenuItem(items[i]));
			assertEquals(modes[i], playlist.getRepeatMode());
			assertEquals(modes[i], service.getPlaylist().getRepeatMode());
			assertEquals(modes[i].name(), prefs.getString("REPEAT_MODE", null));
		}

		((View)activity.findViewById(R.id.indicator_repeat_box)).performClick();
		assertEquals(RepeatMode.ONE_TRACK, playlist.getRepeatMode());
		assertEquals(RepeatMode.ONE_TRACK, service.getPlaylist().getRepeatMode());
		assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
		assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		((View)activity.findViewById(R.id.indicator_repeat_box)).performClick();
		assertEquals(RepeatMode.ALL_TRACKS, playlist.getRepeatMode());
		((View)activity.findViewById(R.id.indicator_repeat_box)).performClick();
		assertEquals(RepeatMode.OFF, playlist.getRepeatMode());
	}
}
