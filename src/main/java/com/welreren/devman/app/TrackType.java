/*
 * Maps the strings in the track types array to enum values, matching case-insensitively.
 */
package com.welreren.devman.app;

/**
 * The kind of a track, read from the track types array by its value: "audio" an audio file that
 * may be downloaded, "live" a live stream, "private" a file played as it is and never cached,
 * "restricted" a file that may be played but not cached.
 */
public enum TrackType {
	AUDIO("audio"),
	LIVE("live"),
	PRIVATE("private"),
	RESTRICTED("restricted");

	private final String value;

	TrackType(String value) {
		this.value = value;
	}

	/**
	 * The type whose value is given; AUDIO for a missing or unknown value.
	 */
	public static TrackType parse(String value) {
		// equalsIgnoreCase is false for null, so a null value falls through to AUDIO; "LIVE" and
		// "Live" both give LIVE.
		for (TrackType type : values()) {
			if (type.value.equalsIgnoreCase(value)) {
				return type;
			}
		}
		return AUDIO;
	}

	public String getValue() {
		return value;
	}

	public boolean isLiveStream() {
		return this == LIVE;
	}
}
