/*
 * Empties the status line of the episode screen that the receiver refers to; whoever posts this
 * task chooses the delay.
 */
package com.welreren.devman.app;

/**
 * Clears the episode screen's "deleted" status line a while after a download was deleted.
 */
class StatusClearTask implements Runnable {
	private final EpisodeAudioCacheServiceReceiver receiver;
	
	StatusClearTask(EpisodeAudioCacheServiceReceiver receiver) {
		this.receiver = receiver;
	}
	
	@Override
	public void run() {
		receiver.episode.setStatusText("");
	}
}
