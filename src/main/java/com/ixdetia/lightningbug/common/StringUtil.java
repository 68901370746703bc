package com.ixdetia.lightningbug.common;

public class StringUtil {

	/**
	 * Returns true of 'value' is null or empty.
	 * 
	 * @param value
	 * @return
	 */
	public static boolean isNullOrEmpty(String value) {
		return value == null || value.length() == 0;
	}

	/**
	 * Converts the number of milliseconds to a printable string.
	 * 
	 * @param milliseconds
	 * @return
	 */
	public static String formatMilliseconds(int milliseconds) {
		String duration;
		int seconds = milliseconds / Constants.MILLISECONDS_IN_A_SECOND;
		// Exactly 60 seconds stays in the short form "60s". 61000 ms gives "1min 1sec", and 59999
		// ms truncates to "59s".
		if (seconds > 60) {
			int minutes = seconds / 60;
			int remainingSeconds = seconds % 60;
			duration = String.format("%smin %ssec", minutes, remainingSeconds);
		} else {
			duration = String.format("%ss", seconds);
		}
		return duration;
	}

	private StringUtil() {

	}

}
