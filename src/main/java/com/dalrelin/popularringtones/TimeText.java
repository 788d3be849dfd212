package com.dalrelin.popularringtones;

import java.util.Locale;

public final class TimeText {
	private TimeText() {
	}

	/**
	 * Formats a time in milliseconds as "m:ss", or "h:mm:ss" from an hour on; negative times read
	 * as 0:00.
	 */
	public static String format(int millis) {
		int seconds = Math.max(millis, 0) / 1000;
		int hours = seconds / 3600;
		int minutes = (seconds / 60) % 60;
		seconds %= 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}
}
