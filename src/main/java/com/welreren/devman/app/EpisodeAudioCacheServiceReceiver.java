/*
 * Reacts to the audio cache service's broadcasts on behalf of the episode screen, with one branch
 * per action. Each branch first checks that the broadcast concerns the screen's own file, then
 * updates the status line, the download progress bar and the download menu items. A finished or
 * already cached download may also start playback by sending a PLAY intent to AudioService. Its
 * new status is written back into the cache service, so the stored entry matches what the screen
 * shows.
 */
package com.welreren.devman.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

/**
 * Routes cache broadcasts to the episode screen. Each branch reacts only when the broadcast's URI
 * is the displayed file.
 */
public class EpisodeAudioCacheServiceReceiver extends BroadcastReceiver {
	/* Package */ final Podcast16569_Episode episode;
	
	public EpisodeAudioCacheServiceReceiver(Podcast16569_Episode episode) {
		this.episode = episode;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.example.devman.app.AudioCache.broadcast.LOADED".equals(action)) {
			final String filename = intent.getStringExtra("com.example.devman.app.extra.FILENAME");
			// LOADED concerns only the playlist's own cache file; loads of any other cache file
			// are ignored.
			if (filename != null && filename.equals("Podcast16569_cache.dat")) {
				episode.updateDownloadMenuItems();
			}
		} else if ("com.example.devman.app.AudioCache.broadcast.DOWNLOADING".equals(action)) {
			String uri = intent.getStringExtra("com.example.devman.app.extra.FROM_URI");
			if (uri != null && uri.length() > 0) {
				if (uri.equals(episode.getCurrentFile())) {
					episode.updateDownloadMenuItems();
				}
			}
		} else if ("com.example.devman.app.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.example.devman.app.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			String uri = intent.getStringExtra("com.example.devman.app.extra.FROM_URI");
			if (uri != null && uri.length() > 0) {
				if (uri.equals(episode.getCurrentFile())) {
					// The progress bar is looked up lazily and kept on the screen; a layout
					// without it is tolerated by the null check below.
					if (episode.downloadProgress == null) {
						episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
					}
					if (episode.downloadProgress != null) {
						// Both DOWNLOADED and ALREADY_IN_CACHE hide the bar, whether or not a
						// transfer had shown it.
						episode.downloadProgress.setVisibility(View.GONE);
					}
					episode.updateDownloadMenuItems();
					// With autoplay, the cache entry is marked PLAYING before the PLAY intent is
					// sent. Without it, the entry is marked DOWNLOADED.
					boolean autoplay = intent.getBooleanExtra("com.example.devman.app.extra.AUTOPLAY", false);
					if (autoplay) {
						Intent audioIntent = new Intent("com.example.devman.app.audio.action.PLAY", null, episode.getApplicationContext(), AudioService.class);
						episode.showPlaybackStatus(CacheState.PLAYING);
						
						// uri is already known to be non-null here. Nothing is stored unless the
						// cache service is bound and a playlist is loaded; in that case only the
						// screen changes.
						if (uri != null && episode.audioCacheService != null && episode.playlist != null) {
							// A position of -1 means the audio service is unbound. In that case
							// only the status is stored and any saved position is kept.
							int position = (episode.audioService != null) ? episode.audioService.getPosition() : -1;
							if (position != -1) {
								episode.audioCacheService.setPositionStatus(uri, position, CacheState.PLAYING);
							} else {
								episode.audioCacheService.setStatus(uri, CacheState.PLAYING);
							}
						}
						// The PLAY intent names the displayed track and player type 2. That is the
						// only type EpisodeAudioServiceReceiver applies in STATE_CHANGED, so this
						// playback updates this screen.
						audioIntent.putExtra("com.example.devman.app.extra.TRACK_INDEX", episode.currentTrack);
						audioIntent.putExtra("com.example.devman.app.extra.PLAYER_TYPE", 2);
						episode.startAudioService(audioIntent);
					} else {
						// Without autoplay, the screen and the entry move to DOWNLOADED under the
						// same position rule: a player at 1200 ms stores 1200 with DOWNLOADED,
						// while -1 from an unbound player stores only the status.
						episode.showPlaybackStatus(CacheState.DOWNLOADED);
						
						if (uri != null && episode.audioCacheService != null && episode.playlist != null) {
							int position = (episode.audioService != null) ? episode.audioService.getPosition() : -1;
							if (position != -1) {
								episode.audioCacheService.setPositionStatus(uri, position, CacheState.DOWNLOADED);
							} else {
								episode.audioCacheService.setStatus(uri, CacheState.DOWNLOADED);
							}
						}
					}
				}
			}
		} else if ("com.example.devman.app.AudioCache.broadcast.DELETED".equals(action)) {
			String uri = intent.getStringExtra("com.example.devman.app.extra.FROM_URI");
			// The negated test passes only for a non-empty URI equal to the current file, the same
			// rule the branches above spell out as nested ifs.
			if (!(uri == null || uri.length() <= 0 || !uri.equals(episode.getCurrentFile()))) {
				episode.setStatusText(context.getString(R.string.status_deleted));
				// Without a handler the deleted text simply stays; the toast below is shown either
				// way.
				if (episode.handler != null) {
					// The "deleted" status line is cleared again after 4.5 seconds.
					episode.handler.postDelayed(new StatusClearTask(this), 4500L);
				}
				Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
			}
		} else if ("com.example.devman.app.AudioCache.broadcast.CANCELLED".equals(action)) {
			String uri = intent.getStringExtra("com.example.devman.app.extra.FROM_URI");
			if (!(uri == null || uri.length() <= 0 || !uri.equals(episode.getCurrentFile()))) {
				episode.showPlaybackStatus(CacheState.CANCELLED);
				episode.updateDownloadMenuItems();
			}
		} else if ("com.example.devman.app.AudioCache.broadcast.ERROR".equals(action)) {
			String uri = intent.getStringExtra("com.example.devman.app.extra.FROM_URI");
			if (!(uri == null || uri.length() <= 0 || !uri.equals(episode.getCurrentFile()))) {
				String message = intent.getStringExtra("com.example.devman.app.extra.ERROR_MESSAGE");
				// A non-empty message from the broadcast is formatted into the error string;
				// otherwise the generic ERROR label is shown.
				if (message != null && message.length() > 0) {
					episode.setStatusText(context.getString(R.string.error_message, message));
				} else {
					episode.showPlaybackStatus(CacheState.ERROR);
				}
				episode.updateDownloadMenuItems();
			}
		} else if ("com.example.devman.app.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			String filename = intent.getStringExtra("com.example.devman.app.extra.FILE");
			// STATUS_CHANGE carries its URI in the FILE extra rather than FROM_URI.
			if (filename != null && filename.length() > 0) {
				if (filename.equals(episode.getCurrentFile())) {
					String statusText = intent.getStringExtra("com.example.devman.app.extra.STATUS");
					// A broadcast without a STATUS extra leaves the screen unchanged.
					if (statusText != null) {
						CacheState status = null;
						try {
							// Status names that CacheState does not know are dropped silently.
							status = CacheState.valueOf(statusText);
						} catch (IllegalArgumentException e) {
							// unknown status, ignore
						}
						if (status != null) {
							episode.showPlaybackStatus(status);
							episode.updateDownloadMenuItems();
						}
					}
				}
			}
		}
	}
}
