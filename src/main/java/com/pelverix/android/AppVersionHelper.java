/*
 * Looks up the app's own package info and returns its versionName, with a fixed fallback.
 */
package com.pelverix.android;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Reads the app's version.
 */
final class AppVersionHelper {

	private AppVersionHelper() { }

	/**
	 * @return The app's versionName, or "unknown" when the package manager has none.
	 */
	static String getVersionName(Context context) {
		String versionName = null;
		try {
			// Flags 0 request only the basic package info, which already carries versionName.
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Logger.error("Could not read the app's version name: " + e);
		}
		// A lookup failure and a package without a versionName both end as "unknown", so callers
		// never get null.
		return (versionName != null) ? versionName : "unknown";
	}
}
