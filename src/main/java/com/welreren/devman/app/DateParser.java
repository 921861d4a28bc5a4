/*
 * Turns a feed date string into a Date by trying a fixed list of patterns in order and returning
 * the first that consumes the whole trimmed text. Each attempt uses a fresh strict
 * SimpleDateFormat in the US locale, so month names must be English.
 */
package com.welreren.devman.app;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads the dates of podcast feeds: RFC 822 (RSS pubDate, "Tue, 10 Jun 2003 04:00:00 GMT") and
 * ISO 8601 ("2003-06-10T04:00:00Z", "2003-06-10", "2003").
 */
final class DateParser {
	/**
	 * Tried in turn; each must read the whole text. A pattern without a zone reads UTC.
	 */
	private static final String[] PATTERNS = {
		"d MMM yyyy HH:mm:ss Z",
		"d MMM yyyy HH:mm Z",
		"yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
		"yyyy-MM-dd'T'HH:mm:ssXXX",
		"yyyy-MM-dd'T'HH:mmXXX",
		"yyyy-MM-dd'T'HH:mm:ss",
		"yyyy-MM-dd",
		"yyyy-MM",
		"yyyy"
	};
	
	private DateParser() {
	}
	
	/**
	 * Returns null for null or text in none of the forms.
	 */
	static Date parse(String text) {
		if (text == null) {
			return null;
		}
		String trimmed = text.trim();
		// RFC 822's day name is optional and says nothing the date does not, so a wrong one
		// does not reject the date.
		int comma = trimmed.indexOf(',');
		// The comma must sit within the first five characters, as after "Tue,". "Tue, 10 Jun 2003
		// 04:00:00 GMT" has its comma at 3 and becomes "10 Jun 2003 04:00:00 GMT".
		if (comma != -1 && comma <= 4) {
			trimmed = trimmed.substring(comma + 1).trim();
		}
		for (String pattern : PATTERNS) {
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			format.setLenient(false);
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			ParsePosition position = new ParsePosition(0);
			Date date = format.parse(trimmed, position);
			// The index check rejects prefix matches. For "2003-06-10T04:00", "yyyy-MM-dd" stops
			// at index 10 of 16, so no pattern fits and the result is null.
			if (date != null && position.getIndex() == trimmed.length()) {
				return date;
			}
		}
		return null;
	}
}
