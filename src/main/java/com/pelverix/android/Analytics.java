/*
 * Records analytics events only by writing each event name, after a fixed label, to Logger's debug
 * output.
 */
package com.pelverix.android;

/**
 * Records the SDK's analytics events in the log history.
 */
final class Analytics {

	private Analytics() { }

	/**
	 * Records an event.
	 * @param name The event name.
	 */
	static void logEvent(String name) {
		Logger.debug("Analytics event: " + name);
	}
}
