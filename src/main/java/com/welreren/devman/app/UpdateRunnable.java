/*
 * Calls notifyDataSetChanged on the list's adapter when run, so every row is rebuilt from current
 * state; it does nothing before an adapter is set.
 */
package com.welreren.devman.app;

import android.widget.BaseAdapter;

/**
 * Redraws the list screen's rows, so their statuses follow the player and the cache.
 */
class UpdateRunnable implements Runnable {
	private final Podcast16569 activity;
	
	UpdateRunnable(Podcast16569 activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
}
