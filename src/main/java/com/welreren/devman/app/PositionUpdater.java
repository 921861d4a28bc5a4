/*
 * A Runnable that reposts itself on the seek bar's message queue. Each run samples
 * AudioService.getPosition and posts itself again one second later. The chain ends on the first
 * run that finds the service gone, the seek bar gone, playback stopped, or another file playing.
 */
package com.welreren.devman.app;

import android.widget.SeekBar;

/**
 * Moves the episode screen's seek bar and current time to the player's position each second
 * while the player plays the shown episode.
 */
class PositionUpdater implements Runnable {
	private final Podcast16569_Episode episode;
	
	PositionUpdater(Podcast16569_Episode episode) {
		this.episode = episode;
	}
	
	@Override
	public void run() {
		AudioService service = episode.audioService;
		SeekBar seekBar = episode.getSeekBar();
		if (service != null && seekBar != null && service.isPlaying() && episode.isCurrentFile(service.getCurrentUrl())) {
			int position = service.getPosition();
			seekBar.setProgress(position);
			episode.setCurrentTimeText(TimeFormatter.formatTime(position));
			// Removed first, so the screen's repeated posts run as one chain.
			seekBar.removeCallbacks(this);
			seekBar.postDelayed(this, 1000);
		}
	}
}
