/*
 * An adapter backed by a Playlist and an optional CacheStore, either of which can be swapped. Each
 * setter calls notifyDataSetChanged so the list redraws. Rows reuse convertView and fill the two
 * text lines of the platform's two-line list layout: the title first, then the status label.
 */
package com.welreren.devman.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The episode list's adapter: one row per playlist item, showing its title and its cache status
 * (the status label of the CacheStore, while one is set).
 */
public class PlaylistAdapter extends BaseAdapter {
	private final Context context;
	private Playlist playlist;
	private CacheStore cacheStore;

	public PlaylistAdapter(Context context, Playlist playlist, CacheStore cacheStore) {
		this.context = context;
		this.playlist = playlist;
		this.cacheStore = cacheStore;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/**
	 * Sets the store the statuses come from; null while the cache service is unbound.
	 */
	public void setCacheStore(CacheStore cacheStore) {
		this.cacheStore = cacheStore;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null playlist gives an empty list instead of an exception.
		return playlist != null ? playlist.size() : 0;
	}

	/**
	 * The AudioItem at position.
	 */
	@Override
	public Object getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so an id follows the row slot, not the episode, when the playlist
		// changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			// Passing parent with attachToRoot false gives the row the list's layout params
			// without adding it to the list.
			row = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
		}

		AudioItem item = (AudioItem)getItem(position);
		String status = "";
		// Without a store or a known status the second line is set to "", so a recycled row never
		// keeps its old status text.
		if (item != null && cacheStore != null) {
			CacheState state = cacheStore.getStatus(item.getUri());
			if (state != null) {
				status = state.getLabel(context);
			}
		}

		((TextView)row.findViewById(android.R.id.text1)).setText(item != null ? item.getTitle() : "");
		((TextView)row.findViewById(android.R.id.text2)).setText(status);
		return row;
	}
}
