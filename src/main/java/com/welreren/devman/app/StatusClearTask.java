package com.welreren.devman.app;

/**
 * Clears the episode screen's "deleted" status line a while after a download was deleted.
 */
class StatusClearTask implements Runnable {
	private final Podcast16569_Episode$AudioCacheServiceReceiver receiver;
	
	StatusClearTask(Podcast16569_Episode$AudioCacheServiceReceiver receiver) {
		this.receiver = receiver;
	}
	
	@Override
	public void run() {
		receiver.episode.setStatusText("");
	}
}
