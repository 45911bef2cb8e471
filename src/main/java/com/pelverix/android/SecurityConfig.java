/*
 * Keeps, once per process, the three values handed out as key material: the device's ANDROID_ID,
 * the game key and a fixed salt. init must run before getInstance is used, and Nextpeer.initialize
 * calls it right after the app settings.
 */
package com.pelverix.android;

import android.content.Context;
import android.provider.Settings;

/**
 * The key material of the stored values that UserSession and GamePreferences encrypt.
 */
final class SecurityConfig {

	/** The PBE salt: 8 ASCII characters, so 8 bytes in UTF-8, as PBEWithMD5AndDES needs. */
	private static final String SALT = "pX3k9Lq7";

	private static SecurityConfig instance = null;

	private final String deviceId;

	private final String appKey;

	private SecurityConfig(Context context, String appKey) {
		final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// Settings.Secure.getString can return null, so this substitution means the field is never
		// null for callers.
		this.deviceId = (androidId != null) ? androidId : "";
		this.appKey = appKey;
	}

	/**
	 * Creates the instance; later calls keep it.
	 * @param context The application context.
	 * @param appKey The game key.
	 */
	static void init(Context context, String appKey) {
		if (instance == null) {
			instance = new SecurityConfig(context, appKey);
		}
	}

	/** Null until {@link #init(Context, String)} has run. */
	static SecurityConfig getInstance() {
		return instance;
	}

	/** The ANDROID_ID, or "" when there is none. */
	String getDeviceId() {
		return deviceId;
	}

	/** The game key. */
	String getAppKey() {
		return appKey;
	}

	String getSalt() {
		return SALT;
	}
}
