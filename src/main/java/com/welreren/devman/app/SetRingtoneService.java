package com.welreren.devman.app;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes an episode's audio the default ringtone, notification or alarm sound: copies it to the
 * shared folder for that type, adds it to the MediaStore and sets it as the default, then
 * broadcasts RINGTONE_SET, or ERROR when any step fails.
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
		int ringtoneType = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

		String result = BROADCAST_ERROR;
		if (item != null) {
			try {
				Uri soundUri = insertSound(copyAudio(item, audioFolder, ringtoneType), item, ringtoneType);
				if (soundUri != null) {
					RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, soundUri);
					result = BROADCAST_RINGTONE_SET;
				}
			} catch (IOException | RuntimeException e) {
				// Reported by the ERROR broadcast below, like a MediaStore that takes nothing.
				e.printStackTrace();
			}
		}

		Intent broadcast = new Intent(result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(broadcast);
	}

	/**
	 * Copies the item's audio (an asset in the playlist's audio folder, a remote URL or a local
	 * file) into the shared folder for the sound type and returns the copy.
	 */
	private File copyAudio(AudioItem item, String audioFolder, int ringtoneType) throws IOException {
		File folder = Environment.getExternalStoragePublicDirectory(getSoundFolder(ringtoneType));
		folder.mkdirs();
		File file = new File(folder, Uri.parse(item.getUri()).getLastPathSegment());

		InputStream in;
		if (item.isAsset()) {
			boolean inFolder = audioFolder != null && audioFolder.length() > 0;
			in = getAssets().open(inFolder ? audioFolder + "/" + item.getUri() : item.getUri());
		} else if (item.isRemote()) {
			in = new URL(item.getUri()).openStream();
		} else {
			in = new FileInputStream(Uri.parse(item.getUri()).getPath());
		}

		try (InputStream source = in; OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = source.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		}
		return file;
	}

	/**
	 * Adds the file to the MediaStore as a sound of the type; returns its content URI, or null
	 * when the MediaStore did not take it.
	 */
	private Uri insertSound(File file, AudioItem item, int ringtoneType) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
		values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		return getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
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
