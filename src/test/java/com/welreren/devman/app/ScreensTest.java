/*
 * Robolectric tests that drive the app's screens: the podcast list's menu and row clicks, the
 * stored play-mode preference, the episode screen's home item, the sliding panel's layout-set
 * duration, ScrollingTextView focus handling and the large-screen height check. Every test runs
 * after Host.start, and list screens come from startList, which calls Host.pump after setup before
 * the test touches them.
 */
package com.welreren.devman.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.text.method.SingleLineTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@Before
	public void setUp() {
		Host.start();
	}

	private static Podcast16569 startList() {
		Podcast16569 list = Robolectric.buildActivity(Podcast16569.class).setup().get();
		Host.pump();
		return list;
	}

	@Test
	public void menuPreferencesOpensPodcastPreferences() {
		Podcast16569 list = startList();
		shadowOf(list).clickMenuItem(R.id.preferences);
		assertEquals(PodcastPreferences.class.getName(),
			shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void playModeSummaryAndValueFollowTheStoredEntry() {
		// With nothing stored the mode is STREAM; commit writes synchronously, so the next
		// getPlayMode reads the stored enum name back as DOWNLOAD.
		assertEquals(PlayMode.STREAM, PodcastPreferences.getPlayMode(Host.app()));
		PreferenceManager.getDefaultSharedPreferences(Host.app()).edit()
			.putString("DEFAULT_PLAY_MODE", PlayMode.DOWNLOAD.name()).commit();
		assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getPlayMode(Host.app()));

		PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
		ListPreference mode = (ListPreference)screen.findPreference("DEFAULT_PLAY_MODE");
		assertEquals("Download, then play", mode.getSummary().toString());
		// Setting the value both changes the summary and writes under the same key, so getPlayMode
		// returns STREAM again.
		mode.setValue(PlayMode.STREAM.name());
		assertEquals("Stream", mode.getSummary().toString());
		assertEquals(PlayMode.STREAM, PodcastPreferences.getPlayMode(Host.app()));
	}

	@Test
	public void homeItemClosesTheEpisodeScreen() {
		Podcast16569 list = startList();
		// A click on row 0 with a null view is enough to start the episode screen, and that intent
		// is reused to build it.
		list.onListItemClick(list.getListView(), null, 0, 0);
		Intent open = shadowOf(list).getNextStartedActivity();
		Activity episode = Robolectric.buildActivity(Podcast16569_Episode.class, open).setup().get();
		shadowOf(episode).clickMenuItem(android.R.id.home);
		assertTrue(episode.isFinishing());
	}

	@Test
	public void slidingPanelTakesItsDurationFromTheLayout() throws Exception {
		View screen = LayoutInflater.from(Host.app()).inflate(R.layout.podcast_episode_podcast16569, null);
		// The field is private, so it is read by reflection; 250 must come from the inflated
		// layout's buttons view.
		Field duration = SlidingPanel.class.getDeclaredField("animationDuration");
		duration.setAccessible(true);
		assertEquals(250, duration.getInt(screen.findViewById(R.id.buttons)));
	}

	@Test
	public void scrollingTextViewKeepsItsFocus() {
		List<Boolean> seen = new ArrayList<>();
		ScrollingTextView view = new ScrollingTextView(Host.app());
		// The method records every focus change passed on to it, so seeing only true proves that
		// the loss was swallowed and the view stays focused.
		view.setTransformationMethod(new SingleLineTransformationMethod() {
			@Override
			public void onFocusChanged(View v, CharSequence text, boolean focused, int direction, Rect rect) {
				seen.add(focused);
			}
		});
		assertTrue(view.isFocused());
		view.onFocusChanged(true, View.FOCUS_DOWN, null);
		view.onFocusChanged(false, View.FOCUS_DOWN, null);
		assertEquals(List.of(true), seen);
		assertTrue(view.isFocused());
	}

	@Test
	public void largeScreenIsMoreThan500PixelsHigh() {
		// A null context counts as large. At mdpi one dp is one pixel, so 500 high fails and 501
		// passes, which makes the bound strictly greater than 500.
		assertTrue(DisplayUtils.isLargeScreen(null));
		RuntimeEnvironment.setQualifiers("w320dp-h500dp-mdpi");
		assertFalse(DisplayUtils.isLargeScreen(Host.app()));
		RuntimeEnvironment.setQualifiers("w320dp-h501dp-mdpi");
		assertTrue(DisplayUtils.isLargeScreen(Host.app()));
		assertTrue(DisplayUtils.isLargeScreen(Robolectric.setupActivity(Activity.class)));
	}
}
