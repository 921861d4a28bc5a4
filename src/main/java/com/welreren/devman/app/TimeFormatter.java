/*
 * Static helpers that turn millisecond and byte counts into display strings and progress bar
 * values.
 */
package com.welreren.devman.app;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Formats play times as m:ss or h:mm:ss, and download progress as byte sizes.
 */
final class TimeFormatter {
	
	private TimeFormatter() {
	}
	
	/**
	 * Milliseconds as m:ss under an hour, else h:mm:ss; for example 65000 gives "1:05" and
	 * 3723000 gives "1:02:03". Negative values count as 0.
	 */
	static String formatTime(int milliseconds) {
		// Keeps whole seconds only, so 59999 ms shows as 0:59.
		long seconds = Math.max(milliseconds, 0) / 1000L;
		long hours = seconds / 3600;
		long minutes = (seconds / 60) % 60;
		if (hours > 0) {
			// Locale.US keeps ASCII digits whatever the device locale is.
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}
	
	/**
	 * Seconds, formatted as formatTime does.
	 */
	static String formatDuration(int seconds) {
		// Seconds are turned into milliseconds first, so 125 gives "2:05".
		return formatTime(seconds * 1000);
	}
	
	/**
	 * Fills format's %1$s with the size of progress bytes, for example "Downloading 1.2 MB".
	 */
	static String formatProgress(Context context, long progress, String format) {
		return String.format(format, Formatter.formatFileSize(context, progress));
	}
	
	/**
	 * Fills format's %1$s and %2$s with the sizes of progress and total bytes.
	 */
	static String formatProgress(Context context, long progress, long total, String format) {
		return String.format(format, Formatter.formatFileSize(context, progress), Formatter.formatFileSize(context, total));
	}
	
	/**
	 * A byte count on a progress bar's int scale: whole kilobytes (1024 bytes).
	 */
	static int toProgress(long bytes) {
		// Truncates, so 1500 bytes gives 1; a bar whose maximum is set with this same function
		// fills exactly at the total.
		return (int)(bytes / 1024);
	}
}
