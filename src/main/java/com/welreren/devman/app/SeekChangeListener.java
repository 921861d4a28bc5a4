/*
 * Handles drags on the episode screen's seek bar: it updates the time label, moves the player only
 * when the player holds this episode, and stores the position in the cache service.
 */
package com.welreren.devman.app;

import android.widget.SeekBar;

/**
 * The episode screen's seek bar: a drag by the user seeks the player, when it plays the shown
 * episode, and keeps the position in the cache.
 */
class SeekChangeListener implements SeekBar.OnSeekBarChangeListener {
	private final Podcast16569_Episode episode;
	
	SeekChangeListener(Podcast16569_Episode episode) {
		this.episode = episode;
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Changes made by code rather than by a drag are ignored, so setting the bar from code
		// never seeks.
		if (fromUser) {
			episode.setCurrentTimeText(TimeFormatter.formatTime(progress));
			AudioService service = episode.audioService;
			if (service != null && episode.isCurrentFile(service.getCurrentUrl())) {
				service.seekTo(progress);
			}
			if (episode.audioCacheService != null) {
				episode.audioCacheService.setPosition(episode.getCurrentFile(), progress);
			}
		}
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}
	
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
