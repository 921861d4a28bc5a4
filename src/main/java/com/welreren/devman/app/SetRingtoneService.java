/*
 * Runs each request on IntentService's worker thread. The audio is opened first, then a MediaStore
 * entry is inserted and the bytes are copied into it. The entry becomes the default for the
 * requested type only after the copy has finished. Exactly one broadcast is sent per intent, and
 * its action alone tells success from failure.
 */
package com.welreren.devman.app;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes an episode's audio the default ringtone, notification or alarm sound: adds it to the
 * MediaStore in the shared folder for that type, copies the audio into that entry and sets it as
 * the default, then broadcasts RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
	static final String EXTRA_AUDIO_ITEM = "com.example.devman.app.SetRingtoneService.AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = "com.example.devman.app.SetRingtoneService.AUDIO_FOLDER";
	static final String EXTRA_RINGTONE_TYPE = "com.example.devman.app.SetRingtoneService.RINGTONE_TYPE";
	static final String BROADCAST_RINGTONE_SET = "com.example.devman.app.SetRingtoneService.RINGTONE_SET";
	static final String BROADCAST_ERROR = "com.example.devman.app.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String audioFolder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// Takes a RingtoneManager TYPE_ constant; when the extra is missing the type falls back to
		// TYPE_RINGTONE.
		int ringtoneType = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

		// Starts as ERROR and changes only after the copy and the default are done, so a null
		// item, a null insert or any exception all report ERROR.
		String result = BROADCAST_ERROR;
		if (item != null) {
			try (InputStream in = openAudio(item, audioFolder)) {
				Uri soundUri = insertSound(item, ringtoneType);
				if (soundUri != null) {
					try (OutputStream out = getContentResolver().openOutputStream(soundUri)) {
						// Copies in 8 KB chunks until read returns -1 at the end of the stream;
						// the output stream is closed before the default is set.
						byte[] buffer = new byte[8192];
						int count;
						while ((count = in.read(buffer)) != -1) {
							out.write(buffer, 0, count);
						}
					}
					// Reached only after the copy completes, so the default is set only for an
					// entry that has its bytes.
					RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, soundUri);
					result = BROADCAST_RINGTONE_SET;
				}
			} catch (IOException | RuntimeException e) {
				// Reported by the ERROR broadcast below, like a MediaStore that takes nothing.
				e.printStackTrace();
			}
		}

		// Carries no extras, and the default category lets receivers whose filters list
		// CATEGORY_DEFAULT match it.
		Intent broadcast = new Intent(result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(broadcast);
	}

	/**
	 * Opens the item's audio: an asset in the playlist's audio folder, a remote URL or a local file.
	 */
	private InputStream openAudio(AudioItem item, String audioFolder) throws IOException {
		if (item.isAsset()) {
			// With a folder, asset paths are relative to it, so folder "audio" and URI "ep1.mp3"
			// open "audio/ep1.mp3"; with a null or empty folder the URI is opened from the asset
			// root.
			boolean inFolder = audioFolder != null && audioFolder.length() > 0;
			return getAssets().open(inFolder ? audioFolder + "/" + item.getUri() : item.getUri());
		} else if (item.isRemote()) {
			return new URL(item.getUri()).openStream();
		}
		// Anything that is neither an asset nor remote is taken as a file URI and opened by its
		// path component.
		return new FileInputStream(Uri.parse(item.getUri()).getPath());
	}

	/**
	 * Adds an entry for the audio to the MediaStore, in the shared folder for the sound type and
	 * marked as that type; returns its content URI, or null when the MediaStore did not take it.
	 */
	private Uri insertSound(AudioItem item, int ringtoneType) {
		// The last path segment is both the display name and the basis of the MIME guess, so a
		// name with no known extension gives a null MIME type.
		String name = Uri.parse(item.getUri()).getLastPathSegment();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.RELATIVE_PATH, getSoundFolder(ringtoneType));
		values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
		values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
		// For each of the three known types exactly one flag is true; any other type sets all
		// three false, while getSoundFolder falls back to the ringtones folder.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		return getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
	}

	private static String getSoundFolder(int ringtoneType) {
		switch (ringtoneType) {
		case RingtoneManager.TYPE_NOTIFICATION:
			return Environment.DIRECTORY_NOTIFICATIONS;
		case RingtoneManager.TYPE_ALARM:
			return Environment.DIRECTORY_ALARMS;
		default:
			return Environment.DIRECTORY_RINGTONES;
		}
	}
}
