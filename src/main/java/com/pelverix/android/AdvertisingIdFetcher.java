/*
 * Gets the device's advertising id without a compile-time link to the play services library.
 * isPlayServicesAvailable probes for the client class by name, and the two readers call
 * isLimitAdTrackingEnabled and getId by reflection on an Info object passed in as a plain Object.
 * fetch hands the work to an AdvertisingIdTask on the background queue. deliverAdvertisingId posts
 * the result back to the main queue for the callback. All members are static, and the private
 * constructor keeps the class from being instantiated.
 */
package com.pelverix.android;

import android.content.Context;

import com.pelverix.android.concurrent.TaskDispatcher;

import java.util.concurrent.Callable;

/**
 * Fetches the advertising id of the device by reflection, so that the SDK does not depend on the
 * play services library. Without it the id is null.
 */
final class AdvertisingIdFetcher {

	/** The play services class that gives the advertising id. */
	static final String ADVERTISING_ID_CLIENT_CLASS = "com.google.android.gms.ads.identifier.AdvertisingIdClient";

	/**
	 * Receives the advertising id on the main thread.
	 */
	interface AdvertisingIdCallback {

		/**
		 * @param id The advertising id, or null when it is not available or the user limits ad
		 *           tracking.
		 */
		void onAdvertisingIdReady(String id);
	}

	private AdvertisingIdFetcher() { }

	/**
	 * Fetches the advertising id on the background queue and hands it to the callback on the main
	 * thread.
	 */
	static void fetch(Context context, AdvertisingIdCallback callback) {
		TaskDispatcher.post(new AdvertisingIdTask(context, callback), TaskDispatcher.BACKGROUND);
	}

	/**
	 * @return Whether the play services class that gives the advertising id can be loaded.
	 */
	static boolean isPlayServicesAvailable(Context context) {
		try {
			// A missing class throws ClassNotFoundException, which is turned into false; the
			// loaded class itself is not used.
			Class.forName(ADVERTISING_ID_CLIENT_CLASS);
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	/**
	 * @param info An AdvertisingIdClient.Info.
	 * @return Its isLimitAdTrackingEnabled().
	 */
	static boolean isLimitAdTrackingEnabled(Object info) throws Exception {
		// Boolean.TRUE.equals makes a null or non-Boolean result read as false instead of failing
		// on unboxing.
		return Boolean.TRUE.equals(new ReflectionHelper.MethodInvoker(info, "isLimitAdTrackingEnabled").invoke());
	}

	/**
	 * @param info An AdvertisingIdClient.Info.
	 * @return Its getId().
	 */
	static String getAdvertisingId(Object info) throws Exception {
		// A null result passes the cast and reaches the caller as a null id.
		return (String) new ReflectionHelper.MethodInvoker(info, "getId").invoke();
	}

	/**
	 * Posts the id to the callback on the main thread.
	 */
	static void deliverAdvertisingId(final AdvertisingIdCallback callback, final String id) {
		// The id is captured by the anonymous Callable and handed to the MAIN queue, so the
		// callback runs there rather than on the calling thread.
		TaskDispatcher.post(new Callable<Void>() {
			@Override
			public Void call() {
				callback.onAdvertisingIdReady(id);
				return null;
			}
		}, TaskDispatcher.MAIN);
	}
}
