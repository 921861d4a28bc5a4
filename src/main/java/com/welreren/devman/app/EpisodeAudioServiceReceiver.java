/*
 * Reacts to AudioService broadcasts for the episode screen. State changes drive the play and pause
 * buttons, seek bar, progress updates and status line. Position changes move the seek bar and are
 * saved in the cache, track changes reload the screen, and errors show the error status. Only
 * STATE_CHANGED checks the player type and item; POSITION_CHANGED filters by file, and
 * TRACK_CHANGED by index.
 */
package com.welreren.devman.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Routes player broadcasts to the episode screen. Playback state is applied only when it concerns
 * the displayed track.
 */
public class EpisodeAudioServiceReceiver extends BroadcastReceiver {
	/* Package */ final Podcast16569_Episode episode;
	
	public EpisodeAudioServiceReceiver(Podcast16569_Episode episode) {
		this.episode = episode;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.example.devman.app.broadcast.STATE_CHANGED".equals(action)) {
			final String stateText = intent.getStringExtra("com.example.devman.app.extra.STATE");
			// A missing or unknown state name ends handling before any part of the screen changes.
			final PlaybackState state = parseState(stateText);
			if (state == null) {
				return;
			}
			// A missing type reads as 0, which always fails the type 2 test below and so resets
			// the controls.
			int type = intent.getIntExtra("com.example.devman.app.extra.PLAYER_TYPE", 0);
					
			AudioItem item = intent.getParcelableExtra("com.example.devman.app.extra.CURRENT_ITEM");
			// Applies only for player type 2, when the playlist's current index is the displayed
			// track and the broadcast item is that same item. Otherwise the controls are reset to
			// the stopped look.
			if (type == 2 && episode.playlist != null && item != null && (episode.playlist.getCurrentIndex() == episode.currentTrack && item.isSameAs(episode.playlist.getCurrentItem()))) {
				episode.updatePlayPauseButtons(state == PlaybackState.Playing);
				if (state == PlaybackState.Playing) {
					episode.updatePlaybackUi();
					episode.stopProgressUpdates();
					// resolveState gets the current file with PLAYING as its fallback. Stopped
					// does the same with STOPPED, while Paused shows PAUSED directly.
					episode.showPlaybackStatus(episode.resolveState(episode.getCurrentFile(), CacheState.PLAYING));
				} else if (state == PlaybackState.Paused) {
					episode.startProgressUpdates();
					episode.showPlaybackStatus(CacheState.PAUSED);
				} else if (state == PlaybackState.Stopped) {
					episode.resetSeekBar();
					episode.stopProgressUpdates();
					episode.showPlaybackStatus(episode.resolveState(episode.getCurrentFile(), CacheState.STOPPED));
				} else if (state == PlaybackState.Preparing) {
					episode.stopProgressUpdates();
	
					if (episode.playlist != null) {
						AudioItem audioItem = episode.playlist.getItem(episode.currentTrack);
						if (audioItem != null) {
							// Buffering text appears only for a downloadable item with no cached
							// file, or whenever the cache service is unbound and cannot be asked.
							// A cached item starts without it.
							if (audioItem.isDownloadable() && (episode.audioCacheService == null || !episode.audioCacheService.hasCachedFile(audioItem.getUri()))) {
								episode.setStatusText(episode.getString(R.string.buffering));
							}
						}
					}
				}
				// The "go to current track" item is rechecked only when playback starts.
				if (state == PlaybackState.Playing) {
					episode.updateGotoMenuItem();
				}
			} else {
				// A broadcast about another track, another player type or no item leaves this
				// screen in the not-playing look: seek bar reset, buttons set for not playing,
				// updates halted.
				episode.resetSeekBar();
				episode.updatePlayPauseButtons(false);
				episode.stopProgressUpdates();
			}
		} else if ("com.example.devman.app.broadcast.POSITION_CHANGED".equals(action)) {
			String current = intent.getStringExtra("com.example.devman.app.extra.FILE");
			// Positions of other files neither move the seek bar nor get stored.
			if (episode.isCurrentFile(current)) {
				// A missing SEEK_POSITION reads as 0 and is then stored as the file's position.
				int position = intent.getIntExtra("com.example.devman.app.extra.SEEK_POSITION", 0);
				if (episode.getSeekBar() != null) {
					// The time label changes only together with the seek bar, so the two always
					// show the same position.
					episode.seekBar.setProgress(position);
					episode.setCurrentTimeText(TimeFormatter.formatTime(position));
				}
				
				// store the playback position in the cache
				if (episode.audioCacheService != null) {
					episode.audioCacheService.setPosition(current, position);
				}
			}
		} else if ("com.example.devman.app.broadcast.TRACK_CHANGED".equals(action)) {
			// A missing index reads as -1, and it goes to loadTrack unless -1 is the track already
			// displayed.
			int newTrack = intent.getIntExtra("com.example.devman.app.extra.TRACK_INDEX", -1);
			// A track change to the index already displayed is ignored.
			if (newTrack != episode.currentTrack) {
				episode.loadTrack(newTrack);
			}
		} else if ("com.example.devman.app.broadcast.ERROR".equals(action)) {
			// Errors are not filtered by file; the ERROR status shows whenever the player is
			// bound.
			if (episode.audioService != null) {
				episode.showPlaybackStatus(CacheState.ERROR);
			}
		}
	}
	
	/**
	 * Returns null for a missing or unknown state name, so such broadcasts are ignored.
	 */
	private static PlaybackState parseState(String text) {
		if (text == null) {
			return null;
		}
		try {
			return PlaybackState.valueOf(text);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
