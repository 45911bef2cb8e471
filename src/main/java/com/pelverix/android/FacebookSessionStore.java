/*
 * Owns the private preferences file of a Facebook session: an instance opens it, and the static
 * clear empties it without an instance.
 */
package com.pelverix.android;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The preferences file that keeps the Facebook session of a Facebook account. UserSession clears it
 * when such a session ends.
 */
final class FacebookSessionStore {

	/** The name of the preferences file of the store. */
	private static final String PREFS_NAME = "NPFacebookSessionStore";

	/** The store's preferences. */
	private final SharedPreferences preferences;

	/**
	 * @param context The application context.
	 */
	FacebookSessionStore(Context context) {
		this.preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Removes everything in the store.
	 */
	static void clear(Context context) {
		// commit writes synchronously, so the file is already empty on disk when clear returns.
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().commit();
	}
}
