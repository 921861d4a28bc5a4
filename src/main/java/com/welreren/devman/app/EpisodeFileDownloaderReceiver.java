/*
 * Turns FileDownloader broadcasts into feedback on the episode screen. Progress updates the status
 * line and progress bar, while cancellation and errors set the status and hide the bar. Every
 * branch ends by refreshing the download menu items. Broadcasts whose FROM_URI is missing, empty
 * or another file change nothing.
 */
package com.welreren.devman.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

/**
 * Shows download progress, cancellation and errors for the displayed file only.
 */
public class EpisodeFileDownloaderReceiver extends BroadcastReceiver {
	/* Package */ final Podcast16569_Episode episode;
	
	public EpisodeFileDownloaderReceiver(Podcast16569_Episode episode) {
		this.episode = episode;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.example.devman.app.FileDownloader.broadcast.PROGRESS".equals(action)) {
			String uri = intent.getStringExtra("com.example.devman.app.extra.FROM_URI");
			if (uri != null && uri.length() > 0) {
				if (uri.equals(episode.getCurrentFile())) {
					// Missing extras read as 0, so a broadcast without TOTAL_BYTES takes the
					// unknown-length path below.
					long progress = intent.getLongExtra("com.example.devman.app.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.example.devman.app.extra.TOTAL_BYTES", 0);
					
					String status;
					// With an unknown total (0), only the byte count is shown and the progress bar
					// is left untouched.
					if (total > 0) {
						status = TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize));
						episode.setStatusText(status);
						// Both values go through the same TimeFormatter.toProgress, so the bar's
						// maximum and progress share one scale.
						int progressPercent = TimeFormatter.toProgress(progress);
						int totalPercent = TimeFormatter.toProgress(total);
						// As in the cache receiver, the bar is looked up once and kept on the
						// screen; the cancel and error branches repeat the lookup in case no
						// progress arrived first.
						if (episode.downloadProgress == null) {
							episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
						}
						if (episode.downloadProgress != null) {
							// The maximum is set before the progress, so the new value is not
							// clamped against an older, smaller maximum.
							episode.downloadProgress.setMax(totalPercent);
							episode.downloadProgress.setProgress(progressPercent);
							// The bar is hidden once progress reaches the total.
							episode.downloadProgress.setVisibility((progressPercent < totalPercent) ? View.VISIBLE : View.GONE);
						}
					} else {
						status = TimeFormatter.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize));
						episode.setStatusText(status);
					}
			    	// The menu items are refreshed on every progress broadcast, whether or not the
			    	// length is known.
			    	episode.updateDownloadMenuItems();
				}
			}
		} else if ("com.example.devman.app.FileDownloader.broadcast.CANCELLED".equals(action)) {
			String uri = intent.getStringExtra("com.example.devman.app.extra.FROM_URI");
			if (!(uri == null || uri.length() <= 0 || !uri.equals(episode.getCurrentFile()))) {
				// Only the screen changes; this receiver writes nothing to the cache entry.
				episode.showPlaybackStatus(CacheState.CANCELLED);
				if (episode.downloadProgress == null) {
					episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
				}
				if (episode.downloadProgress != null) {
					episode.downloadProgress.setVisibility(View.GONE);
				}
				episode.updateDownloadMenuItems();
			}
		} else if ("com.example.devman.app.FileDownloader.broadcast.ERROR".equals(action)) {
			String uri = intent.getStringExtra("com.example.devman.app.extra.FROM_URI");
			if (!(uri == null || uri.length() <= 0 || !uri.equals(episode.getCurrentFile()))) {
				String message = intent.getStringExtra("com.example.devman.app.extra.ERROR_MESSAGE");
				// A non-empty error text from the broadcast replaces the generic ERROR label.
				if (message != null && message.length() > 0) {
					episode.setStatusText(context.getString(R.string.error_message, message));
				} else {
					episode.showPlaybackStatus(CacheState.ERROR);
				}
				if (episode.downloadProgress == null) {
					episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
				}
				if (episode.downloadProgress != null) {
					episode.downloadProgress.setVisibility(View.GONE);
				}
				episode.updateDownloadMenuItems();
			}
		}
	}
}
