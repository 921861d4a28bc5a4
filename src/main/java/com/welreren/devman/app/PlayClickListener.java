/*
 * Reads the screen's playMode field when the click happens, not when the listener is made, so a
 * mode changed later still applies.
 */
package com.welreren.devman.app;

import android.view.View;

/**
 * The episode screen's play button: plays the shown episode in the screen's play mode.
 */
class PlayClickListener implements View.OnClickListener {
	private final Podcast16569_Episode episode;
	
	PlayClickListener(Podcast16569_Episode episode) {
		this.episode = episode;
	}
	
	@Override
	public void onClick(View v) {
		episode.startPlayback(episode.playMode);
	}
}
