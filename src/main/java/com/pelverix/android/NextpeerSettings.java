package com.pelverix.android;

/**
 * The settings a game passes to {@link Nextpeer#initialize(android.content.Context, String, NextpeerSettings)}.
 */
public class NextpeerSettings {

	/** Whether the dashboard keeps the status bar (false: full screen, no title). */
	public boolean shouldShowStatusBar = true;

	/** The backend's base URL, e.g. http://127.0.0.1:1234/api/ (a missing final '/' is added). */
	public String serverUrl;

	/** The push server's URI, e.g. tcp://127.0.0.1:1883. */
	public String pushServerUri;

	/** Whether Facebook accounts are used. */
	public boolean facebookEnabled = true;
}
