/*
 * Holds backend constants: apiLevel is read once from Build when the class loads, NameSource maps
 * a name's origin to the integer the backend expects, and getBaseUrl normalizes the configured
 * server address.
 */
package com.pelverix.android;

import android.os.Build;

/**
 * The backend's address and the constants sent with its requests.
 */
final class ApiConfig {

	/** The device's API level. */
	static final int apiLevel = Build.VERSION.SDK_INT;

	/** Who set a name or avatar sent to the backend. */
	enum NameSource {
		/** Set by the game (the developer), not picked on the backend. */
		Developer(1);

		private final int value;

		private NameSource(int value) {
			this.value = value;
		}

		int getValue() {
			return value;
		}
	}

	private ApiConfig() { }

	/**
	 * @return The backend base URL from the game's settings, ending with '/'.
	 */
	static String getBaseUrl() {
		final String url = Nextpeer.getInstance().getSettings().serverUrl;
		// The slash is appended only when missing, so callers can join paths directly: "host/api"
		// becomes "host/api/", and "host/api/" is returned unchanged. The Nextpeer instance and
		// its settings must already exist.
		return url.endsWith("/") ? url : url + "/";
	}
}
