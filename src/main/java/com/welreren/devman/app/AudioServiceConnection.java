/*
 * Binds one screen, either the episode list or a single episode, to the running AudioService.
 * Which screen it is depends on the constructor used: exactly one of the two targets is non-null,
 * and both callbacks branch on that. The platform calls onServiceConnected after binding and
 * onServiceDisconnected if the service goes away, and both write the screen's audioService and
 * serviceBound fields.
 */
package com.welreren.devman.app;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.BaseAdapter;

/**
 * The connection of a screen (the list or the episode) to AudioService: on connect it sets the
 * screen's audioService and bound flag and refreshes the screen; on disconnect it clears them.
 */
class AudioServiceConnection implements ServiceConnection {
	private final Podcast16569 list;
	private final Podcast16569_Episode episode;
	
	AudioServiceConnection(Podcast16569 list) {
		this.list = list;
		this.episode = null;
	}
	
	AudioServiceConnection(Podcast16569_Episode episode) {
		this.list = null;
		this.episode = episode;
	}
	
	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		// A binder of any other type leaves the screen's fields as they were.
		if (!(binder instanceof ServiceBinder)) {
			return;
		}
		AudioService service = (AudioService)((ServiceBinder)binder).getService();
		if (list != null) {
			list.audioService = service;
			list.serviceBound = true;
			// The rows are redrawn and the options menu rebuilt now that the service is reachable;
			// a list with no adapter yet is skipped.
			BaseAdapter adapter = (BaseAdapter)list.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			list.invalidateOptionsMenu();
		} else {
			episode.audioService = service;
			episode.serviceBound = true;
			// loadTrack applies the player's state to the shown track; updatePlaybackUi sets the
			// seek bar and its listener.
			episode.loadTrack(episode.currentTrack);
			episode.updatePlaybackUi();
		}
	}
	
	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Only the fields are cleared here; neither screen is redrawn.
		if (list != null) {
			list.audioService = null;
			list.serviceBound = false;
		} else {
			episode.audioService = null;
			episode.serviceBound = false;
		}
	}
}
