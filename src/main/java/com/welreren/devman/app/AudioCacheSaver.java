/*
 * An IntentService that writes one cache map per request to a private app file, then broadcasts
 * the outcome. The action stays ERROR unless both extras are present and the write and the close
 * both finish. The reply always carries the requested filename, so the sender can tell which save
 * it answers.
 */
package com.welreren.devman.app;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap handed in as AUDIO_CACHE to the app's private file named in FILENAME,
 * then answers SAVED, or ERROR when it could not, both carrying FILENAME.
 */
public class AudioCacheSaver extends IntentService {
	private static final String BROADCAST_SAVED = "com.example.devman.app.AudioCacheSaver.broadcast.SAVED";
	private static final String BROADCAST_ERROR = "com.example.devman.app.AudioCacheSaver.broadcast.ERROR";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		// The map arrives rebuilt through AudioCacheMap.CREATOR.
		AudioCacheMap cache = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
		String action = BROADCAST_ERROR;
		if (filename != null && cache != null) {
			try {
				// MODE_PRIVATE replaces an existing file rather than appending to it.
				DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
				try {
					cache.write(out);
				} finally {
					// Closing flushes the buffer, so an IOException here also leaves the action as
					// ERROR.
					out.close();
				}
				// Reached only when both write and close returned normally.
				action = BROADCAST_SAVED;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		sendBroadcast(broadcast);
	}
}
