/*
 * An immutable value for one playlist episode that travels between components as a Parcelable.
 * CREATOR reads the fields in exactly the order writeToParcel writes them, with the track type
 * sent as its string value and turned back by TrackType.parse. The form of the URI decides how the
 * episode is played: isRemote, isLocal and isAsset sort it by prefix, and isDownloadable adds the
 * track type's live-stream check.
 */
package com.welreren.devman.app;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One episode of a playlist: its URI (remote URL, local file path or asset name relative to the
 * playlist's audio folder), texts, duration in seconds and track type.
 */
public class AudioItem implements Parcelable {
	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates the arguments left to right, which matches the write order: uri,
			// title, description, date, duration, artist, album, year, type.
			return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
					in.readInt(), in.readString(), in.readString(), in.readString(),
					TrackType.parse(in.readString()));
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};

	private final String uri;
	private final String title;
	private final String description;
	private final String date;
	private final int duration;
	private final String artist;
	private final String album;
	private final String year;
	private final TrackType trackType;

	AudioItem(String uri, String title, String description, String date, int duration,
			String artist, String album, String year, TrackType trackType) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.date = date;
		this.duration = duration;
		this.artist = artist;
		this.album = album;
		this.year = year;
		this.trackType = trackType;
	}

	/**
	 * Null-safe isSameAs: true when both are null or both are the same episode.
	 */
	public static boolean isSame(AudioItem a, AudioItem b) {
		return a == null ? b == null : a.isSameAs(b);
	}

	public String getUri() {
		return uri;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getDate() {
		return date;
	}

	/**
	 * The duration in seconds; 0 when unknown.
	 */
	public int getDuration() {
		return duration;
	}

	public String getArtist() {
		return artist;
	}

	public String getAlbum() {
		return album;
	}

	public String getYear() {
		return year;
	}

	public TrackType getTrackType() {
		return trackType;
	}

	/**
	 * True for a URL fetched over the network.
	 */
	public boolean isRemote() {
		return uri.startsWith("http://") || uri.startsWith("https://");
	}

	/**
	 * True for a file on the device, given as a path or a file: URI.
	 */
	public boolean isLocal() {
		// isRemote and isLocal never both hold, since a URL starts with neither '/' nor 'file:'.
		return uri.startsWith("/") || uri.startsWith("file:");
	}

	/**
	 * True for a name without a scheme, which names a file in the app's assets.
	 */
	public boolean isAsset() {
		return !uri.startsWith("/") && uri.indexOf(':') == -1;
	}

	public boolean isPrivate() {
		return trackType == TrackType.PRIVATE;
	}

	public boolean isRestricted() {
		return trackType == TrackType.RESTRICTED;
	}

	/**
	 * True for a remote file that is not a live stream.
	 */
	public boolean isDownloadable() {
		// isLiveStream is called on the track type for every remote URI, so remote items need a
		// non-null type.
		return isRemote() && !trackType.isLiveStream();
	}

	/**
	 * True when the other item is the same episode: same URI, title, description, date and type.
	 */
	public boolean isSameAs(AudioItem other) {
		// Duration, artist, album and year are not compared; this item's URI, title, description
		// and date must be non-null, while null fields on the other item just give false.
		return other != null && uri.equals(other.uri) && title.equals(other.title)
				&& description.equals(other.description) && date.equals(other.date)
				&& trackType == other.trackType;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(date);
		out.writeInt(duration);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		// getValue is the string that TrackType.parse turns back into the type.
		out.writeString(trackType.getValue());
	}
}
