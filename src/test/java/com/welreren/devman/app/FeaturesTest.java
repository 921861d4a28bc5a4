/*
 * Tests three app features: opening the store page, the track-info dialog for a live stream, and
 * setting a clip as the notification sound. Each test begins with Host.start, so the services are
 * new. The store test registers link handlers one at a time, so the started activity shows which
 * link the app tries first. The track-info helper serves a fixed page from a local HTTP server and
 * polls until the dialog is filled. The ringtone helper runs the service on the test thread and
 * reads the last broadcast it sent.
 */
package com.welreren.devman.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FeaturesTest {
	private static final String MARKET = "market://details?id=com.welreren.devman.app";
	private static final String WEB = "http://play.google.com/store/apps/details?id=com.welreren.devman.app";

	@Before
	public void setUp() {
		Host.start();
	}

	/**
	 * Registers an activity for a VIEW intent with exactly this URI, so resolving that link
	 * through the package manager succeeds; until this runs for a link, nothing handles it.
	 */
	private static void handle(String uri) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "store";
		info.activityInfo.name = "store.Viewer";
		shadowOf(Host.app().getPackageManager())
			.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
	}

	/**
	 * Returns the activity that runIntent started, or null when it started none.
	 */
	private static Intent runMarketIntent() {
		new Market100506().runIntent(Host.app());
		return shadowOf(Host.app()).getNextStartedActivity();
	}

	@Test
	public void runIntentViewsTheFirstLinkSomethingHandles() {
		// With no handler registered, nothing starts and a toast reports the failure.
		assertNull(runMarketIntent());
		assertEquals("Unable to open the store link", ShadowToast.getTextOfLatestToast());
		// With only the web link handled, the web link is the one opened.
		handle(WEB);
		assertEquals(WEB, runMarketIntent().getDataString());
		// Once both links are handled, the market link is opened, so it is tried before the web
		// link.
		handle(MARKET);
		Intent view = runMarketIntent();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(MARKET, view.getDataString());
	}

	private static Podcast16569 trackInfo(int status, String page) throws Exception {
		// Port 0 lets the system pick a free loopback port; the stream URL below is built from the
		// port actually bound.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Only /7.html is served and other paths get the server's 404, while the item's URL ends
		// in /stream, so a filled dialog proves the app requested 7.html on the stream's host and
		// port.
		server.createContext("/7.html", exchange -> {
			// In ISO-8859-1 each character is one byte, so the declared length matches the bytes
			// written.
			byte[] body = page.getBytes("ISO-8859-1");
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			Podcast16569 list = Robolectric.buildActivity(Podcast16569.class).setup().get();
			Host.pump();
			list.pendingItem = new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/stream",
				"Night radio", "All night long", "", 0, "", "", "", TrackType.LIVE);
			list.showDialog(Podcast16569.DIALOG_GETTING_TRACK_INFO);
			// Polls up to 1000 times at 10 ms, about ten seconds, running main-looper work on each
			// pass so the result of the background fetch is handled; the assert below fails if the
			// dialog never fills.
			for (int i = 0; i < 1000 && !list.showingTrackInfo; i++) {
				Thread.sleep(10);
				Host.idle();
			}
			assertTrue(list.showingTrackInfo);
			return list;
		} finally {
			// Stopped in finally so the port is released even when the wait fails; the dialog
			// already holds its text by then.
			server.stop(0);
		}
	}

	private static TextView field(int id) {
		return (TextView)ShadowDialog.getLatestDialog().findViewById(id);
	}

	@Test
	public void trackInfoDialogShowsTheStreamsSevenHtml() throws Exception {
		// Fields read as 42 current listeners, status 1 (online), peak 50, maximum 100, 40 unique,
		// 128 kbps; everything after the sixth comma is the song, so "Song, with comma" keeps its
		// comma.
		trackInfo(200, "<html><body>42,1,50,100,40,128,Song, with comma</body></html>");
		assertEquals("Night radio\n\nSong, with comma", field(R.id.title_text).getText().toString());
		assertEquals("Server online\n42 listeners (40 unique)\nPeak: 50 listeners\nMaximum: 100 listeners\n"
			+ "Bitrate: 128 kbps", field(R.id.shoutcast_text).getText().toString());
		assertEquals("All night long", field(R.id.description_text).getText().toString());
	}

	@Test
	public void trackInfoWithoutSevenHtmlShowsTheItemAlone() throws Exception {
		// A 404 leaves lastBadHtml holding the stream URL, and the dialog falls back to the item's
		// title with the server text hidden.
		Podcast16569 list = trackInfo(404, "Not found");
		assertTrue(list.lastBadHtml.endsWith("/stream"));
		assertEquals("Night radio", field(R.id.title_text).getText().toString());
		assertEquals(View.GONE, field(R.id.shoutcast_text).getVisibility());
	}

	/**
	 * Host.deliver calls onHandleIntent on this thread, so the service's broadcast is recorded
	 * before the last broadcast's action is read.
	 */
	private static String setRingtone(String path) {
		AudioItem item = new AudioItem(path, "Clip", "", "", 0, "", "", "", TrackType.AUDIO);
		Host.deliver(new Intent(Host.app(), SetRingtoneService.class)
			.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
			.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION));
		List<Intent> sent = shadowOf(Host.app()).getBroadcastIntents();
		// Assumes the service sent at least one broadcast; with none, get(-1) throws.
		return sent.get(sent.size() - 1).getAction();
	}

	@Test
	public void setRingtoneMakesTheItemTheDefaultNotificationSound() throws Exception {
		File clip = File.createTempFile("clip", ".mp3");
		// Three known bytes let the stored sound be compared byte for byte below.
		Files.write(clip.toPath(), new byte[] { 1, 2, 3 });
		assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, setRingtone(clip.getPath()));
		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(Host.app(), RingtoneManager.TYPE_NOTIFICATION);
		ContentResolver resolver = Host.app().getContentResolver();
		// The row for the new default sound must be flagged as a notification and not as a
		// ringtone, matching TYPE_NOTIFICATION.
		try (Cursor row = resolver.query(sound, new String[] { MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
				MediaStore.Audio.AudioColumns.IS_RINGTONE }, null, null, null)) {
			assertTrue(row.moveToFirst());
			assertEquals(1, row.getInt(0));
			assertEquals(0, row.getInt(1));
		}
		try (InputStream in = resolver.openInputStream(sound)) {
			assertArrayEquals(new byte[] { 1, 2, 3 }, in.readAllBytes());
		}
	}

	@Test
	public void setRingtoneAnswersErrorForAMissingFile() {
		assertEquals(SetRingtoneService.BROADCAST_ERROR, setRingtone("/no/such/clip.mp3"));
		// A failed copy leaves no default notification sound set.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(Host.app(), RingtoneManager.TYPE_NOTIFICATION));
	}
}
