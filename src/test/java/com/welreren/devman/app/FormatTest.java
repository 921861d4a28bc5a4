/*
 * Pins down TimeFormatter and DateParser with worked values, under Robolectric because
 * formatProgress needs a Context to format byte sizes.
 */
package com.welreren.devman.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class FormatTest {
	/** 2003-06-10 04:00:00 UTC. */
	private static final Date JUNE_10 = new Date(1055217600000L);

	@Test
	public void timesAreMinutesUnderAnHourElseHours() {
		// Times are milliseconds, truncated to whole seconds: 999 gives 0:00, 65000 gives 1:05,
		// hours appear only from 3600000, and negative input gives 0:00.
		assertEquals("0:00", TimeFormatter.formatTime(999));
		assertEquals("1:05", TimeFormatter.formatTime(65000));
		assertEquals("59:59", TimeFormatter.formatTime(3599999));
		assertEquals("1:00:00", TimeFormatter.formatTime(3600000));
		assertEquals("1:02:03", TimeFormatter.formatTime(3723000));
		assertEquals("0:00", TimeFormatter.formatTime(-5000));
		// formatDuration takes seconds: 90 is 1:30 and 7205 is 2:00:05.
		assertEquals("1:30", TimeFormatter.formatDuration(90));
		assertEquals("2:00:05", TimeFormatter.formatDuration(7205));
	}

	@Test
	public void progressFillsTheFormatWithByteSizes() {
		// 1500000 bytes is shown as 1.50 MB, so sizes here count in units of 1000 bytes.
		assertEquals("Downloading 1.50 MB",
			TimeFormatter.formatProgress(RuntimeEnvironment.getApplication(), 1500000, "Downloading %1$s"));
		assertEquals("1.50 MB of 3.00 MB",
			TimeFormatter.formatProgress(RuntimeEnvironment.getApplication(), 1500000, 3000000, "%1$s of %2$s"));
		// toProgress divides by 1024: 1023 gives 0, 5000 gives 4, and 4 GiB gives 4194304, which
		// fits an int.
		assertEquals(0, TimeFormatter.toProgress(1023));
		assertEquals(4, TimeFormatter.toProgress(5000));
		assertEquals(4194304, TimeFormatter.toProgress(4L << 30));
	}

	@Test
	public void datesReadRfc822AndIso8601() {
		assertEquals(JUNE_10, DateParser.parse("Tue, 10 Jun 2003 04:00:00 GMT"));
		// An offset of +0200 at 06:00 is the same instant as 04:00 GMT; seconds may be left out
		// and surrounding spaces are trimmed.
		assertEquals(JUNE_10, DateParser.parse("10 Jun 2003 06:00:00 +0200"));
		assertEquals(JUNE_10, DateParser.parse(" Tue, 10 Jun 2003 04:00 GMT "));
		assertEquals(JUNE_10, DateParser.parse("2003-06-10T04:00:00Z"));
		assertEquals(JUNE_10, DateParser.parse("2003-06-10T06:00:00.000+02:00"));
		// A bare date reads as midnight UTC, four hours before the 04:00 instant.
		assertEquals(new Date(JUNE_10.getTime() - 4 * 3600000), DateParser.parse("2003-06-10"));
	}

	@Test
	public void unreadableDatesAreNull() {
		assertNull(DateParser.parse(null));
		assertNull(DateParser.parse(""));
		assertNull(DateParser.parse("yesterday"));
		// Month 13 and text after a complete date both give null rather than a rolled-over or
		// partial result.
		assertNull(DateParser.parse("2003-13-40"));
		assertNull(DateParser.parse("10 Jun 2003 04:00:00 GMT trailing"));
	}
}
