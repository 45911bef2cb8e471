/*
 * Two null-tolerant readers: one takes an int from a Bundle, the other takes a String from a map,
 * with a fallback.
 */
package com.pelverix.android;

import android.os.Bundle;

import java.util.Map;

/**
 * Reads values out of bundles and string maps.
 */
final class MapUtils {

	private MapUtils() { }

	/**
	 * @return The int stored under the key, or 0 when there is none.
	 */
	static int getInt(Bundle bundle, String key) {
		// Bundle.getInt yields 0 for a missing key, so 0 and absent cannot be told apart; the
		// bundle itself must not be null.
		return bundle.getInt(key);
	}

	/**
	 * @return The value stored under the key, or the default when the map is null or holds no
	 *         value for the key.
	 */
	static String getStringOrDefault(Map<String, String> map, String key, String defaultValue) {
		final String value = (map != null) ? map.get(key) : null;
		// A key that is present but mapped to null also gets the default.
		return (value != null) ? value : defaultValue;
	}
}
