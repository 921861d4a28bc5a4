/*
 * An IntentService that reads one saved cache map per request and reports the outcome by
 * broadcast. The reply starts as ERROR and only becomes LOADED once the map is attached, so a
 * missing filename or a failed read always yields ERROR. Both replies carry the requested
 * filename, null included, so listeners can tell which file a reply answers.
 */
package com.welreren.devman.app;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the AudioCacheMap from the app's private file named in FILENAME and answers LOADED with
 * the map as AUDIO_CACHE, or ERROR when the file is unreadable, both carrying FILENAME. A file not
 * written yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {
	private static final String BROADCAST_LOADED = "com.example.devman.app.AudioCacheLoader.broadcast.LOADED";
	private static final String BROADCAST_ERROR = "com.example.devman.app.AudioCacheLoader.broadcast.ERROR";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		Intent broadcast = new Intent(BROADCAST_ERROR);
		if (filename != null) {
			try {
				// The map is attached as a Parcelable, so receivers rebuild it through
				// AudioCacheMap.CREATOR; the action is switched only after load returns.
				broadcast.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, load(filename));
				broadcast.setAction(BROADCAST_LOADED);
			} catch (IOException | IllegalArgumentException e) {
				// A truncated file (EOFException is an IOException) or a status name that
				// CacheState.valueOf rejects ends up here, and the action stays ERROR.
				e.printStackTrace();
			}
		}
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		sendBroadcast(broadcast);
	}

	private AudioCacheMap load(String filename) throws IOException {
		DataInputStream in;
		try {
			in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
		} catch (FileNotFoundException e) {
			// A missing file is not an error: nothing has been saved yet, so an empty map is
			// loaded.
			return new AudioCacheMap();
		}
		try {
			return AudioCacheMap.read(in);
		} finally {
			in.close();
		}
	}
}
