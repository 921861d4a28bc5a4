/*
 * Checks AudioCacheMap and AudioCacheService directly, without screens. It covers HTTP answer
 * handling, listener notification, parceling, switching between saved cache files, an unreadable
 * cache file and the storage check. Host.start() runs before each test, and only the HTTP test
 * starts a server.
 */
package com.welreren.devman.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/** The rules that downloads and the cache rest on. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
	/**
	 * Used only as map keys here; no request is made to them.
	 */
	private static final String URI = "http://localhost:8765/episode1.mp3";
	private static final String URI2 = "http://localhost:8765/episode2.mp3";

	@Before
	public void setUp() {
		Host.start();
	}

	@Test
	public void httpRefusesNon2xxAndTellsUnacceptableTypes() throws IOException {
		// Port 0 lets the system pick a free port, which is read back from the server's address.
		HttpServer server = DownloadTest.serve(0);
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		List<String> refused = List.of("text/html");
		try {
			// The server answers /missing with 404, which openConnection turns into an
			// IOException.
			assertThrows(IOException.class, () -> Http.openConnection(base + "/missing", null, null, 5000, 5000));
			// /page is served as text/html, which is in the refused list, so it is unacceptable;
			// episode1.mp3 is served as audio/mpeg and passes.
			assertTrue(Http.hasUnacceptableContentType(Http.openConnection(base + "/page", "audio/*", null, 5000, 5000), refused));
			assertFalse(Http.hasUnacceptableContentType(Http.openConnection(base + "/episode1.mp3", "audio/*", null, 5000, 5000), refused));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void mapTellsItsListenerOnlyOnAChange() {
		AudioCacheMap map = new AudioCacheMap();
		List<CacheState> told = new ArrayList<>();
		map.setListener((uri, status) -> told.add(status));
		// Of five updates only two change the status, so the listener hears exactly two; a
		// repeated QUEUED, a position-only change and a position change with the same status all
		// stay silent.
		map.setStatus(URI, CacheState.QUEUED);
		map.setStatus(URI, CacheState.QUEUED);
		map.setPositionStatus(URI, 10, CacheState.QUEUED);
		map.setPosition(URI, 20);
		map.setPositionStatus(URI, 30, CacheState.PAUSED);
		assertEquals(List.of(CacheState.QUEUED, CacheState.PAUSED), told);
	}

	@Test
	public void mapSurvivesAParcel() {
		AudioCacheMap map = new AudioCacheMap();
		map.setPositionStatus(URI, 1234, CacheState.DOWNLOADED);
		map.setPath(URI, "/cache/episode1.mp3");
		map.setCompleted(URI, true);
		map.setStatus(URI2, CacheState.ERROR);
		Parcel parcel = Parcel.obtain();
		map.writeToParcel(parcel, 0);
		// Rewinds the parcel so reading starts where writing began.
		parcel.setDataPosition(0);
		AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
		assertEquals(CacheState.DOWNLOADED, copy.getStatus(URI));
		assertEquals(1234, copy.getPosition(URI));
		assertEquals("/cache/episode1.mp3", copy.getFilePath(URI));
		assertTrue(copy.hasCachedFile(URI));
		assertEquals(CacheState.ERROR, copy.getStatus(URI2));
		// URI2 never had a position set, so it reads -1, and an ERROR status alone gives no cached
		// file.
		assertEquals(-1, copy.getPosition(URI2));
		assertFalse(copy.hasCachedFile(URI2));
	}

	@Test
	public void selectAudioSavesTheLoadedFileBeforeLoadingAnother() {
		AudioCacheService service = Host.service(AudioCacheService.class);
		List<Intent> done = DownloadTest.record(AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_LOADED);
		// Each switch saves the loaded file before loading the next, so the PAUSED state written
		// while a.dat is loaded survives the trip through b.dat.
		service.selectAudio("a.dat");
		Host.pump();
		service.setPositionStatus(URI, 500, CacheState.PAUSED);
		service.selectAudio("b.dat");
		Host.pump();
		assertEquals(CacheState.NONE, service.getStatus(URI));
		service.selectAudio("a.dat");
		Host.pump();
		assertEquals(CacheState.PAUSED, service.getStatus(URI));
		assertEquals(500, service.getPosition(URI));
		List<String> order = new ArrayList<>();
		for (Intent intent : done) {
			// Strips the shared action prefix so each entry reads as an action and a file name.
			order.add(intent.getAction().replace("com.example.devman.app.AudioCache.broadcast.", "")
				+ " " + intent.getStringExtra(AudioCacheService.EXTRA_FILENAME));
		}
		assertEquals(List.of("LOADED a.dat", "SAVED a.dat", "LOADED b.dat", "SAVED b.dat", "LOADED a.dat"), order);
	}

	@Test
	public void unreadableCacheFileAnswersError() throws IOException {
		// Writes a file the service cannot read as a map.
		try (OutputStream out = Host.app().openFileOutput("bad.dat", Context.MODE_PRIVATE)) {
			out.write(new byte[] { 0, 0, 0, 1, 0 });
		}
		AudioCacheService service = Host.service(AudioCacheService.class);
		List<Intent> errors = DownloadTest.record(AudioCacheService.BROADCAST_ERROR);
		service.setStatus(URI, CacheState.QUEUED);
		service.selectAudio("bad.dat");
		Host.pump();
		assertEquals(1, errors.size());
		// The failed load keeps the map already in memory, so the QUEUED status set before it
		// stays.
		assertEquals(CacheState.QUEUED, service.getStatus(URI));
		assertEquals("", service.loadedFile);
	}

	@Test
	public void downloadsNeedMountedStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertTrue(StorageCheck.isAvailable());
		// A read-only mount counts as unavailable, so downloadAudio refuses and sets no status.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		assertFalse(StorageCheck.isAvailable());
		AudioCacheService service = Host.service(AudioCacheService.class);
		assertFalse(service.downloadAudio(URI, false, false));
		assertEquals(CacheState.NONE, service.getStatus(URI));
	}
}
