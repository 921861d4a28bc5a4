/*
 * An in-memory cache table keyed by episode URI, with a binary form for the private file and a
 * Parcel form for intents. Both forms write the entry count and then, for each entry, the URI,
 * status name, position, path and completed flag in that order, and read and CREATOR must read
 * them back in the same order. Setters create the entry on first use, and only setStatus notifies
 * the listener, and only on a real change. Readers never create entries: an unknown URI gives
 * NONE, -1, an empty path or CacheItem.empty().
 */
package com.welreren.devman.app;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The CacheStore itself: a CacheItem per URI, kept in memory. It travels as a Parcelable to
 * AudioCacheSaver and back from AudioCacheLoader, which store it with write and read. Downloads go
 * to a folder on external storage, each to the file named by its URI's last path segment.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap cache = new AudioCacheMap();
			// The count comes first, and the entries follow in the order writeToParcel wrote them.
			int count = in.readInt();
			for (int i = 0; i < count; i++) {
				CacheItem item = new CacheItem();
				String uri = in.readString();
				// valueOf throws IllegalArgumentException for a name that CacheState does not
				// have.
				item.status = CacheState.valueOf(in.readString());
				item.position = in.readInt();
				item.path = in.readString();
				// The flag travels as an int, 1 or 0.
				item.completed = in.readInt() != 0;
				cache.items.put(uri, item);
			}
			return cache;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};

	/**
	 * LinkedHashMap keeps insertion order, so write and writeToParcel emit entries in the order
	 * they were first added, and reading rebuilds that same order.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	private CacheListener listener;

	/**
	 * Reads a map written by write.
	 */
	public static AudioCacheMap read(DataInputStream in) throws IOException {
		AudioCacheMap cache = new AudioCacheMap();
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			CacheItem item = new CacheItem();
			String uri = in.readUTF();
			// Statuses are stored by enum name, so renaming a CacheState constant makes files
			// written earlier unreadable.
			item.status = CacheState.valueOf(in.readUTF());
			item.position = in.readInt();
			item.path = in.readUTF();
			item.completed = in.readBoolean();
			cache.items.put(uri, item);
		}
		return cache;
	}

	public void write(DataOutputStream out) throws IOException {
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			// writeUTF writes a 2-byte length and then modified UTF-8, so each string is limited
			// to 65535 encoded bytes.
			out.writeUTF(entry.getKey());
			out.writeUTF(item.status.name());
			out.writeInt(item.position);
			out.writeUTF(item.path);
			out.writeBoolean(item.completed);
		}
	}

	/**
	 * The entry for uri, created when missing.
	 */
	private CacheItem entry(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	@Override
	public void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean hasCachedFile(String uri) {
		CacheItem item = items.get(uri);
		// An entry can exist while its download is still partial; only the completed flag counts.
		return item != null && item.completed;
	}

	@Override
	public boolean hasItem(String uri) {
		return items.containsKey(uri);
	}

	@Override
	public CacheState getStatus(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item.status : CacheState.NONE;
	}

	@Override
	public int getPosition(String uri) {
		CacheItem item = items.get(uri);
		// -1 marks an unknown URI, which keeps it apart from a saved position of 0.
		return item != null ? item.position : -1;
	}

	@Override
	public String getFilePath(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item.path : "";
	}

	/**
	 * Where Http.download writes the file until its transfer completes.
	 */
	@Override
	public String getPartialPath(String uri) {
		// Same folder and base name as the final file, with Http.PARTIAL_SUFFIX appended.
		return getDownloadPath(uri) + Http.PARTIAL_SUFFIX;
	}

	@Override
	public String getDownloadPath(String uri) {
		return new File(getCacheDirectory(), Uri.parse(uri).getLastPathSegment()).getPath();
	}

	@Override
	public CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public String getCacheDirectory() {
		// Worked out on every call from the external storage root; the folder is not created here.
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.welreren.devman.app/cache").getPath();
	}

	@Override
	public void setStatus(String uri, CacheState status) {
		CacheItem item = entry(uri);
		// An unchanged status is ignored, so repeated calls with the same status notify the
		// listener once.
		if (item.status != status) {
			item.status = status;
			if (listener != null) {
				listener.onStatusChanged(uri, status);
			}
		}
	}

	@Override
	public void setPositionStatus(String uri, int position, CacheState status) {
		// The position is stored before setStatus, so a listener that reads it already sees the
		// new value.
		entry(uri).position = position;
		setStatus(uri, status);
	}

	@Override
	public void setPosition(String uri, int position) {
		entry(uri).position = position;
	}

	@Override
	public void setPath(String uri, String path) {
		entry(uri).path = path;
	}

	@Override
	public void setCompleted(String uri, boolean completed) {
		entry(uri).completed = completed;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Mirrors CREATOR field for field; changing only one side breaks every map passed between
		// the services.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeString(entry.getKey());
			out.writeString(item.status.name());
			out.writeInt(item.position);
			out.writeString(item.path);
			out.writeInt(item.completed ? 1 : 0);
		}
	}
}
