/*
 * Plays the sample episodes through AudioService and SoundboardService using Robolectric's
 * ShadowMediaPlayer, which only prepares sources registered with addMediaInfo. Every test starts
 * from the list screen built in setUp. advance runs started services and moves the main looper's
 * clock, so preparation, progress updates and saved positions happen. players records each player
 * as it is created, so a test can reach the one in use.
 */
package com.welreren.devman.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	private static final String URL = "http://localhost:8765/episode";
	/**
	 * ShadowMediaPlayers in creation order; the last one belongs to the current track.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<>();
	private Podcast16569 list;
	private AudioService audio;
	private AudioCacheService cache;

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registers episode1 to episode3 with a 60000 ms duration and a 100 ms preparation delay,
		// which is why tests advance 100 ms before expecting playback.
		for (int n = 1; n <= 3; n++) {
			media(URL + n + ".mp3");
		}
		// Set before Host.start so players created while the services start up are recorded too.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		Host.start();
		audio = Host.service(AudioService.class);
		cache = Host.service(AudioCacheService.class);
		list = Robolectric.buildActivity(Podcast16569.class).setup().get();
		Host.pump();
	}

	private static void media(String source) {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(60000, 100));
	}

	private Podcast16569_Episode open(int row) {
		shadowOf(list.getListView()).performItemClick(row);
		Podcast16569_Episode episode = Robolectric.buildActivity(Podcast16569_Episode.class,
			shadowOf(list).getNextStartedActivity()).setup().get();
		Host.pump();
		return episode;
	}

	/**
	 * Pumps before moving the clock so pending service intents are delivered, then again so
	 * intents posted while time passed are delivered too.
	 */
	private static void advance(long ms) {
		Host.pump();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		Host.pump();
	}

	private static String status(Activity activity) {
		return ((TextView)activity.findViewById(R.id.status_text)).getText().toString();
	}

	private static int shown(Activity activity, int id) {
		return activity.findViewById(id).getVisibility();
	}

	/**
	 * The item id is the row; the group selects the action, with 14 and 15 starting that row's
	 * playback and 17 stopping it in these tests.
	 */
	private void listMenu(int group, int row) {
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(group);
		list.onContextItemSelected(item);
		Host.pump();
	}

	private ShadowMediaPlayer lastPlayer() {
		return players.get(players.size() - 1);
	}

	@Test
	public void episodeScreenPlaysPausesAndStopsItsTrack() {
		// Set to STREAM so pressing play streams the episode and the status reads "Streaming".
		PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putString("DEFAULT_PLAY_MODE", "STREAM").commit();
		Podcast16569_Episode episode = open(0);
		episode.findViewById(R.id.play).performClick();
		// Peeked, not taken, so the intent stays queued for the pump that follows.
		Intent play = shadowOf(Host.app()).peekNextStartedService();
		assertEquals(new ComponentName(Host.app(), AudioService.class), play.getComponent());
		assertEquals("com.example.devman.app.audio.action.PLAY", play.getAction());
		Host.pump();
		// The 100 ms preparation delay has not yet passed, so the player is still preparing.
		assertEquals(PlaybackState.Preparing, audio.getPlaybackState());
		advance(100);
		assertTrue(audio.isPlaying() && audio.isStreaming());
		assertEquals(View.VISIBLE, shown(episode, R.id.pause));
		assertEquals("Streaming", status(episode));

		advance(3000);
		// At least 3000 rather than equal, since progress lags or leads the clock by its update
		// interval.
		assertTrue(episode.seekBar.getProgress() >= 3000);
		// The cache service keeps the playing position while the track plays.
		assertTrue(cache.getPosition(URL + "1.mp3") >= 3000);

		episode.findViewById(R.id.pause).performClick();
		Host.pump();
		assertTrue(audio.isPaused());
		assertEquals("Paused", status(episode));
		assertEquals(View.VISIBLE, shown(episode, R.id.play));

		shadowOf(episode).clickMenuItem(R.id.stop);
		Host.pump();
		assertTrue(audio.isStopped());
		assertEquals("", status(episode));
		assertEquals(0, episode.seekBar.getProgress());
	}

	@Test
	public void seekBarDragAndRewindMoveThePlayer() {
		Podcast16569_Episode episode = open(0);
		episode.findViewById(R.id.play).performClick();
		advance(100);
		// fromUser true stands for a drag; the cache stores exactly the dragged position, 20000.
		shadowOf(episode.seekBar).getOnSeekBarChangeListener().onProgressChanged(episode.seekBar, 20000, true);
		Host.pump();
		assertTrue(audio.getPosition() >= 20000);
		assertEquals(20000, cache.getPosition(URL + "1.mp3"));

		shadowOf(episode).clickMenuItem(R.id.rewind);
		Host.pump();
		// Rewind returns to the start: the player is under one second and the cache position
		// resets to 0.
		assertTrue(audio.getPosition() < 1000);
		assertEquals(0, cache.getPosition(URL + "1.mp3"));
	}

	@Test
	public void trackPlaysOnFromTheCachedPosition() {
		// Positions stored before playback starts are where playback resumes, whether started from
		// the list menu or the episode screen.
		cache.setPosition(URL + "2.mp3", 5000);
		listMenu(15, 1);
		advance(100);
		assertTrue(audio.isPlaying() && audio.getPosition() >= 5000);

		cache.setPosition(URL + "3.mp3", 7000);
		open(2).findViewById(R.id.play).performClick();
		advance(100);
		assertTrue(audio.getPosition() >= 7000);
		assertEquals(7000, cache.getPosition(URL + "3.mp3"));
	}

	@Test
	public void pauseWhilePreparingWaitsPausedOnceReady() {
		// Pause arrives while preparing; once ready the player stays paused rather than starting.
		listMenu(15, 0);
		list.findViewById(R.id.pause).performClick();
		advance(100);
		assertTrue(audio.isPaused() && audio.isReady());
	}

	@Test
	public void focusLossPausesAndItsReturnResumes() {
		listMenu(15, 0);
		advance(100);
		// The listener comes from the service's latest focus request, so focus changes reach the
		// service directly.
		AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager)audio.getSystemService(Context.AUDIO_SERVICE))
			.getLastAudioFocusRequest().listener;
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertTrue(audio.isPaused());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(audio.isPlaying());
	}

	@Test
	public void downloadedEpisodePlaysFromItsFile() throws Exception {
		String url = URL + "2.mp3";
		// The file sits where the cache would download this URL, is marked complete, and is
		// registered as media so the player can prepare it.
		File file = new File(cache.getDownloadPath(url));
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), new byte[16]);
		cache.setPath(url, file.getPath());
		cache.setCompleted(url, true);
		media(file.getPath());

		open(1).findViewById(R.id.play).performClick();
		advance(100);
		assertTrue(audio.isPlaying() && audio.isCached());
		// The player's source is the local file, not the URL.
		assertEquals(DataSource.toDataSource(file.getPath()), lastPlayer().getDataSource());
	}

	@Test
	public void listMenuPlaysAndStopsAndNextAndPrevMove() {
		listMenu(15, 0);
		advance(100);
		assertTrue(audio.isPlaying());
		assertEquals(0, audio.getCurrentTrack());

		list.findViewById(R.id.next).performClick();
		advance(100);
		assertTrue(audio.isPlaying());
		assertEquals(URL + "2.mp3", audio.getCurrentUrl());

		list.findViewById(R.id.prev).performClick();
		advance(100);
		assertTrue(audio.isPlaying());
		assertEquals(URL + "1.mp3", audio.getCurrentUrl());

		listMenu(17, 0);
		assertTrue(audio.isStopped());
	}

	@Test
	public void repeatOneTrackPlaysTheTrackAgainAtItsEnd() {
		shadowOf(list).clickMenuItem(R.id.repeat_mode_single);
		listMenu(14, 0);
		advance(100);
		// With ONE_TRACK, finishing the track makes a second player for track 0.
		lastPlayer().invokeCompletionListener();
		advance(100);
		assertEquals(2, players.size());
		assertTrue(audio.isPlaying());
		assertEquals(0, audio.getCurrentTrack());
	}

	@Test
	public void playerErrorShowsErrorOnEpisodeScreen() {
		Podcast16569_Episode episode = open(0);
		episode.findViewById(R.id.play).performClick();
		advance(100);
		// A player error stops the service, and the open episode screen shows "Error".
		lastPlayer().invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		Host.pump();
		assertTrue(audio.isStopped());
		assertEquals("Error", status(episode));
	}

	@Test
	public void soundboardPlaysUrlAndPlayRestartsFromZero() {
		SoundboardService board = Host.service(SoundboardService.class);
		Host.app().startService(new Intent("com.example.devman.app.soundboard.action.URL",
			Uri.parse(URL + "3.mp3"), Host.app(), SoundboardService.class));
		// 2100 ms covers the 100 ms preparation plus at least 2000 ms of playing.
		advance(2100);
		assertTrue(board.isPlaying());
		assertTrue(board.getPosition() >= 2000);

		// The play action restarts the sound from position 0.
		Host.app().startService(new Intent(board.getPlayAction(), null, Host.app(), SoundboardService.class));
		Host.pump();
		assertTrue(board.isPlaying());
		assertEquals(0, board.getPosition());
	}
}
