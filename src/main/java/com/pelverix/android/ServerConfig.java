/*
 * Reads the push URI from the running instance's settings, so it works only after
 * Nextpeer.initialize.
 */
package com.pelverix.android;

/**
 * The push server's address.
 */
final class ServerConfig {

	private ServerConfig() { }

	/**
	 * @return The push server URI from the game's settings (e.g. tcp://host:port).
	 */
	static String getPushServerUri() {
		return Nextpeer.getInstance().getSettings().pushServerUri;
	}
}
