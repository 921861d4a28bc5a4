/*
 * Checks in the background that an asset episode can be opened by MediaMetadataRetriever;
 * doInBackground's Boolean is handed to onPostExecute, which passes it on to the
 * LocalInfoCallback.
 */
package com.welreren.devman.app;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Checks that an episode shipped as an asset can be read as media, closes the asset, and tells
 * the callback whether it could.
 */
class AssetTrackTask extends TrackLoadTask<AssetFileDescriptor, Boolean> {
	private final LocalInfoCallback callback;

	AssetTrackTask(LocalInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(AssetFileDescriptor... assets) {
		// Only the first descriptor is used; try-with-resources closes the descriptor and the
		// retriever whether or not setDataSource succeeds.
		try (AssetFileDescriptor asset = assets[0]; MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
			// The offset and length pick out the asset's bytes inside the file the descriptor
			// points into.
			retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
			return Boolean.TRUE;
		} catch (IOException | RuntimeException e) {
			// Any IOException or runtime exception, whether from reading or from closing either
			// resource, counts as unreadable.
			return Boolean.FALSE;
		}
	}

	@Override
	protected void onPostExecute(Boolean readable) {
		callback.onResult(readable.booleanValue());
	}
}
