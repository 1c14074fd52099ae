package com.zallelix.goggbridge.util;

/**
 * Time interval formatting.
 */
public class TimeUtils {

	/**
	 * E.g. 90061000 gives "1 day, 1 hour, 1 minute, 1 second"; zero units are left out, an
	 * interval under a second gives "0 seconds".
	 */
	public static String millisToLongDHMS(long millis) {
		// Integer division drops the part under a second.
		long seconds = millis / 1000;
		// Each entry is that unit's remainder, not a running total. For 90061 s: 90061/86400 = 1
		// day, 25 h % 24 = 1 hour, 1501 min % 60 = 1 minute, 1 second.
		long[] values = { seconds / 86400, seconds / 3600 % 24, seconds / 60 % 60, seconds % 60 };
		String[] units = { "day", "hour", "minute", "second" };
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (values[i] != 0) {
				if (sb.length() > 0) {
					sb.append(", ");
				}
				sb.append(values[i]).append(' ').append(units[i]).append(values[i] == 1 ? "" : "s");
			}
		}
		return sb.length() == 0 ? "0 seconds" : sb.toString();
	}
}
