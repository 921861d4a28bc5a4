/*
 * Only MEDIA_MOUNTED counts as available; a read-only mount or any other state returns false.
 */
package com.welreren.devman.app;

import android.os.Environment;

/**
 * Whether external storage, where downloads go, is mounted and writable.
 */
public final class StorageCheck {

	private StorageCheck() {
	}

	public static boolean isAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
