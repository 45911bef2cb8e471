/*
 * Gathers device, network, locale, screen and app facts from Android system services for one
 * process-wide instance that init creates. Each getter reads its value fresh on every call. The
 * telephony getters share the telephony() lookup, and the two mobile code getters share
 * networkOperator(), which passes on only operator strings long enough to split. Reads that need a
 * permission catch SecurityException and answer null or false. The SDK, platform and plugin types
 * and the version are fixed constants.
 */
package com.pelverix.android;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.util.Locale;

/**
 * The device and app facts sent with every request (see WebServiceProvider). Values that need a
 * permission the app lacks read as null.
 */
final class AppSettings {

	/** The SDK version, also part of WebServiceProvider's user agent. */
	private static final String SDK_VERSION = "1.4.7";

	/** The SDK type: the native Android SDK. */
	private static final int SDK_TYPE = 1;

	/** The platform (engine) type: none, a plain Android app. */
	private static final int PLATFORM_TYPE = 0;

	/** The plugin type: none. */
	private static final int PLUGIN_TYPE = 0;

	/**
	 * Set once by init; getInstance returns null before that.
	 */
	private static AppSettings instance = null;

	private final Context context;

	/** The game key. */
	private final String productKey;

	private AppSettings(Context context, String productKey) {
		this.context = context;
		// A null key is stored as an empty string, so getProductKey never returns null.
		this.productKey = (productKey != null) ? productKey : "";
	}

	/**
	 * Creates the instance; later calls keep it.
	 * @param context The application context.
	 * @param productKey The game key.
	 */
	static void init(Context context, String productKey) {
		// Only the first call creates the instance; the context and key of later calls are
		// ignored.
		if (instance == null) {
			instance = new AppSettings(context, productKey);
		}
	}

	/** Null until {@link #init(Context, String)} has run. */
	static AppSettings getInstance() {
		return instance;
	}

	static int getSdkType() {
		return SDK_TYPE;
	}

	static int getPlatformType() {
		return PLATFORM_TYPE;
	}

	static int getPluginType() {
		return PLUGIN_TYPE;
	}

	String getProductKey() {
		return productKey;
	}

	String getSdkVersion() {
		return SDK_VERSION;
	}

	String getAndroidId() {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/** The telephony device id (IMEI/MEID); null without the permission. */
	@SuppressWarnings("deprecation")
	String getAndroidUdid() {
		try {
			final TelephonyManager telephony = telephony();
			// getSystemService can return null when no telephony service is available, which this
			// check turns into null.
			return (telephony != null) ? telephony.getDeviceId() : null;
		} catch (SecurityException e) {
			return null;
		}
	}

	/** The Wi-Fi MAC address; null without the permission. */
	@SuppressWarnings("deprecation")
	String getMacId() {
		try {
			final WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			// Both the manager and its connection info are checked for null before the address is
			// read.
			return (wifi != null && wifi.getConnectionInfo() != null) ? wifi.getConnectionInfo().getMacAddress() : null;
		} catch (SecurityException e) {
			return null;
		}
	}

	@SuppressWarnings("deprecation")
	String getSerialId() {
		return Build.SERIAL;
	}

	String getDeviceName() {
		return Build.MODEL;
	}

	String getManufacturer() {
		return Build.MANUFACTURER;
	}

	String getDeviceOs() {
		return Build.VERSION.RELEASE;
	}

	String getCountryCode() {
		return Locale.getDefault().getCountry();
	}

	String getLanguageCode() {
		return Locale.getDefault().getLanguage();
	}

	String getGameVersion() {
		return AppVersionHelper.getVersionName(context);
	}

	String getCarrierName() {
		final TelephonyManager telephony = telephony();
		return (telephony != null) ? telephony.getNetworkOperatorName() : null;
	}

	String getCarrierCountryCode() {
		final TelephonyManager telephony = telephony();
		return (telephony != null) ? telephony.getNetworkCountryIso() : null;
	}

	/** The first three digits of the network operator (MCC + MNC). */
	String getMobileCountryCode() {
		final String operator = networkOperator();
		// networkOperator returns only strings of four or more characters, so the slice exists;
		// for "12345" this gives "123".
		return (operator != null) ? operator.substring(0, 3) : null;
	}

	/** The digits of the network operator after the first three. */
	String getMobileNetworkCode() {
		final String operator = networkOperator();
		// For "12345" this gives "45"; the length check in networkOperator guarantees at least one
		// character here.
		return (operator != null) ? operator.substring(3) : null;
	}

	/** The SIM serial number; null without the permission. */
	@SuppressWarnings("deprecation")
	String getSimNumber() {
		try {
			final TelephonyManager telephony = telephony();
			return (telephony != null) ? telephony.getSimSerialNumber() : null;
		} catch (SecurityException e) {
			return null;
		}
	}

	int getScreenDensity() {
		return displayMetrics().densityDpi;
	}

	/** One of Configuration.SCREENLAYOUT_SIZE_*. */
	int getScreenLayoutSize() {
		// Masking keeps only the size bits of screenLayout and drops the other flags packed into
		// the same int.
		return context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
	}

	int getScreenLayoutWidth() {
		return displayMetrics().widthPixels;
	}

	int getScreenLayoutHeight() {
		return displayMetrics().heightPixels;
	}

	String getPackageName() {
		return context.getPackageName();
	}

	/** Whether the active network is a connected Wi-Fi network; false without the permission. */
	@SuppressWarnings("deprecation")
	boolean isWifiConnected() {
		try {
			final ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			final NetworkInfo network = (connectivity != null) ? connectivity.getActiveNetworkInfo() : null;
			// A connected mobile network, a disconnected Wi-Fi network and no active network all
			// give false.
			return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
		} catch (SecurityException e) {
			return false;
		}
	}

	/** The package of the store that installed the app, or null (e.g. installed by adb). */
	@SuppressWarnings("deprecation")
	String getStoreName() {
		try {
			// The package manager throws IllegalArgumentException for an unknown package name,
			// which is mapped to null.
			return context.getPackageManager().getInstallerPackageName(context.getPackageName());
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	private TelephonyManager telephony() {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/** The network operator (MCC + MNC), or null when it is unknown. */
	private String networkOperator() {
		final TelephonyManager telephony = telephony();
		final String operator = (telephony != null) ? telephony.getNetworkOperator() : null;
		// Requiring more than three characters keeps both code getters from slicing a short or
		// empty string; such values read as unknown.
		return (operator != null && operator.length() > 3) ? operator : null;
	}

	private DisplayMetrics displayMetrics() {
		return context.getResources().getDisplayMetrics();
	}
}
