/*
 * Runs download, cancel, delete, play and restart end to end through the list screen, the episode
 * screen, AudioCacheService and FileDownloader. A local HttpServer on port 8765 serves the
 * episodes, and the tests expect list rows 0, 1 and 2 to be episode1, episode2 and episode3.
 * Broadcasts are captured with record, and off-thread work is waited for with await. MediaPlayer
 * data sources are captured through ShadowMediaPlayer.
 */
package com.welreren.devman.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/** Download, cancel, delete and the saved cache, through the screens and services. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	private static final byte[] AUDIO = "ID3 sample episode bytes".getBytes();
	private static final String URI = "http://localhost:8765/episode1.mp3";
	private HttpServer server;
	private Podcast16569 list;

	/**
	 * Serves episode1.mp3 as audio, episode2.mp3 slowly, episode3.mp3 and /page as text/html and
	 * anything else as 404.
	 */
	static HttpServer serve(int port) throws IOException {
		// Binds to loopback only.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", DownloadTest::answer);
		// A cached thread pool lets the slow episode2 answer run alongside other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server;
	}

	private static void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		boolean html = path.equals("/page") || path.equals("/episode3.mp3");
		boolean slow = path.equals("/episode2.mp3");
		// Headers must be added before sendResponseHeaders, so the type is chosen first, even for
		// a 404.
		exchange.getResponseHeaders().add("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
		try (OutputStream out = exchange.getResponseBody()) {
			if (!html && !slow && !path.equals("/episode1.mp3")) {
				// A length of -1 sends the 404 with no body.
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			// The slow answer declares 100 copies and sends one every 50 ms, about five seconds in
			// all, which leaves time to cancel mid-download.
			exchange.sendResponseHeaders(200, slow ? 100 * AUDIO.length : AUDIO.length);
			for (int i = 0; i < (slow ? 100 : 1); i++) {
				out.write(AUDIO);
				out.flush();
				if (slow) {
					Thread.sleep(50);
				}
			}
		} catch (InterruptedException e) {
			// Keeps the interrupt flag set for the executor thread; the try has already closed the
			// body.
			Thread.currentThread().interrupt();
		}
	}

	/** The intents of these actions broadcast from now on. */
	static List<Intent> record(String... actions) {
		List<Intent> seen = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		// An intent that carries CATEGORY_DEFAULT matches only a filter that lists it; intents
		// with no category match either way.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered on the application and never unregistered, so the receiver keeps recording
		// for the rest of the test.
		Host.app().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				seen.add(intent);
			}
		}, filter);
		return seen;
	}

	/** Idles the main looper until done holds, for work on a real thread. */
	static void await(BooleanSupplier done) throws InterruptedException {
		// Polls up to 500 times, 10 ms apart, for about five seconds, idling the main looper each
		// time so that posted results are delivered; the final assert fails the test on timeout.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			Host.idle();
		}
		assertTrue(done.getAsBoolean());
	}

	@Before
	public void setUp() throws IOException {
		Host.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server = serve(8765);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/** Starts the list and taps the row of track, which opens the episode screen. */
	private Podcast16569_Episode episode(int track) {
		list = Robolectric.buildActivity(Podcast16569.class).setup().get();
		Host.pump();
		// The row click starts the episode screen; its intent is taken from the shadow application
		// and used to build that activity.
		list.getListView().performItemClick(null, track, track);
		Intent open = shadowOf(Host.app()).getNextStartedActivity();
		Podcast16569_Episode episode = Robolectric.buildActivity(Podcast16569_Episode.class, open).setup().get();
		Host.pump();
		return episode;
	}

	private static AudioCacheService cache() {
		return Host.service(AudioCacheService.class);
	}

	private static String statusLine(Podcast16569_Episode episode) {
		return ((TextView)episode.findViewById(R.id.status_text)).getText().toString();
	}

	private static List<String> statuses(List<Intent> broadcasts) {
		List<String> result = new ArrayList<>();
		for (Intent intent : broadcasts) {
			result.add(intent.getStringExtra(AudioCacheService.EXTRA_STATUS));
		}
		return result;
	}

	private static List<DataSource> recordPlayed() {
		List<DataSource> played = new ArrayList<>();
		// Every data source given to a MediaPlayer is recorded and reported as a 60-second clip
		// with no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			return new ShadowMediaPlayer.MediaInfo(60000, 0);
		});
		return played;
	}

	@Test
	public void downloadGoesQueuedDownloadingDownloaded() throws IOException {
		Podcast16569_Episode episode = episode(0);
		List<Intent> status = record(AudioCacheService.BROADCAST_STATUS_CHANGE);
		List<Intent> progress = record(FileDownloader.ACTION_PROGRESS);
		List<Intent> already = record(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
		shadowOf(episode).clickMenuItem(R.id.download);
		Host.idle();
		assertEquals("Queued", statusLine(episode));
		Host.pump();
		assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(status));
		assertEquals("Downloaded", statusLine(episode));
		// The last progress broadcast reports the whole body, AUDIO.length bytes.
		assertEquals(AUDIO.length, progress.get(progress.size() - 1).getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0));
		File file = new File(cache().getFilePath(URI));
		// The cached file is named after the URI's last path segment, inside the cache directory.
		assertEquals(new File(cache().getCacheDirectory(), "episode1.mp3"), file);
		assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
		// A second download of a cached episode only broadcasts ALREADY_IN_CACHE.
		shadowOf(episode).clickMenuItem(R.id.download);
		Host.pump();
		assertEquals(1, already.size());
	}

	@Test
	public void textHtmlAnswerEndsInError() {
		Podcast16569_Episode episode = episode(2);
		shadowOf(episode).clickMenuItem(R.id.download);
		Host.pump();
		String uri = "http://localhost:8765/episode3.mp3";
		// The text/html answer is rejected, so the status ends as ERROR and no file is kept at the
		// target path.
		assertEquals(CacheState.ERROR, cache().getStatus(uri));
		assertFalse(new File(cache().getFilePath(uri)).exists());
	}

	@Test
	public void downloadAndPlayPlaysTheLocalFile() {
		List<DataSource> played = recordPlayed();
		episode(0);
		RoboMenuItem item = new RoboMenuItem(0);
		item.setGroupId(11);
		list.onContextItemSelected(item);
		Host.pump();
		// Exactly one source was played, the cached file's path, so playback used the download
		// rather than the URL.
		assertEquals(List.of(DataSource.toDataSource(cache().getFilePath(URI))), played);
	}

	@Test
	public void playInDownloadModeDownloadsFirst() {
		// commit writes the preference synchronously, before the screens read it.
		PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
		List<DataSource> played = recordPlayed();
		Podcast16569_Episode episode = episode(0);
		episode.findViewById(R.id.play).performClick();
		Host.pump();
		assertTrue(cache().hasCachedFile(URI));
		assertEquals(List.of(DataSource.toDataSource(cache().getFilePath(URI))), played);
	}

	@Test
	public void cancelWhileDownloadingEndsCancelled() throws Exception {
		Podcast16569_Episode episode = episode(1);
		String uri = "http://localhost:8765/episode2.mp3";
		List<Intent> status = record(AudioCacheService.BROADCAST_STATUS_CHANGE);
		shadowOf(episode).clickMenuItem(R.id.download);
		// The started service intent goes straight to onStartCommand, so the download runs on its
		// own thread and the test can catch it partway through.
		Host.service(FileDownloader.class).onStartCommand(shadowOf(Host.app()).getNextStartedService(), 0, 1);
		await(() -> cache().getStatus(uri) == CacheState.DOWNLOADING);
		shadowOf(episode).clickMenuItem(R.id.cancel_download);
		Host.pump();
		// Idles every looper so messages posted from the download thread are delivered before the
		// asserts.
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			shadowOf(looper).idle();
		}
		Host.idle();
		assertEquals(List.of("QUEUED", "DOWNLOADING", "CANCELLED"), statuses(status));
		assertEquals("Download cancelled", statusLine(episode));
		// Cancel leaves neither the partial file nor the download file behind.
		assertFalse(new File(cache().getPartialPath(uri)).exists());
		assertFalse(new File(cache().getDownloadPath(uri)).exists());
	}

	@Test
	public void deleteRemovesTheFile() throws InterruptedException {
		Podcast16569_Episode episode = episode(0);
		shadowOf(episode).clickMenuItem(R.id.download);
		Host.pump();
		// A PopupMenu supplies a real Menu for running the screen's menu callbacks, to check that
		// delete shows once the file is cached.
		Menu menu = new PopupMenu(episode, null).getMenu();
		episode.onCreateOptionsMenu(menu);
		episode.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.delete).isVisible());
		File file = new File(cache().getFilePath(URI));
		List<Intent> deleted = record(AudioCacheService.BROADCAST_DELETED);
		shadowOf(episode).clickMenuItem(R.id.delete);
		await(() -> !deleted.isEmpty());
		assertFalse(file.exists());
		// After a delete the status is READY rather than NONE, and the cache no longer reports a
		// file.
		assertEquals(CacheState.READY, cache().getStatus(URI));
		assertFalse(cache().hasCachedFile(URI));
		assertEquals("Download deleted", statusLine(episode));
	}

	@Test
	public void savedCacheComesBackAfterRestart() {
		ActivityController<Podcast16569> first = Robolectric.buildActivity(Podcast16569.class).setup();
		Host.pump();
		cache().setPositionStatus(URI, 4321, CacheState.PAUSED);
		// Destroying the screen and calling the service's onDestroy ends the first run; Host.start
		// then begins a new one, in which the list must find the PAUSED state and its position
		// again.
		first.pause().stop().destroy();
		cache().onDestroy();
		Host.pump();
		Host.start();
		Robolectric.buildActivity(Podcast16569.class).setup();
		Host.pump();
		assertEquals(CacheState.PAUSED, cache().getStatus(URI));
		assertEquals(4321, cache().getPosition(URI));
	}
}
