/*
 * Click handler bound to one Podcast16569_Episode. Every click calls pausePlayback there,
 * whichever view was clicked.
 */
package com.welreren.devman.app;

import android.view.View;

/**
 * The episode screen's pause button.
 */
class PauseClickListener implements View.OnClickListener {
	private final Podcast16569_Episode episode;
	
	PauseClickListener(Podcast16569_Episode episode) {
		this.episode = episode;
	}
	
	@Override
	public void onClick(View v) {
		episode.pausePlayback();
	}
}
