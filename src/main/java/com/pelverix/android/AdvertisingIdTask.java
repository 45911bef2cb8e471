/*
 * Looks up the device advertising id as a Callable, so the caller can run the lookup off its own
 * thread. call() first checks for Play services, then invokes the static getAdvertisingIdInfo on
 * the class named by AdvertisingIdFetcher.ADVERTISING_ID_CLIENT_CLASS through reflection, and
 * hands the outcome to AdvertisingIdFetcher.deliverAdvertisingId. Each run delivers to the
 * callback exactly once, either the id or null.
 */
package com.pelverix.android;

import android.content.Context;

import java.util.concurrent.Callable;

/**
 * Used to fetch the google-advertising-id in the background.
 */
final class AdvertisingIdTask implements Callable<Void> {
	
	private final Context context;
	private final AdvertisingIdFetcher.AdvertisingIdCallback callback;
	
	/**
	 * Constructor.
	 * 
	 * @param context The context of the app.
	 * @param callback A callback target interface that will deliver the google-advertising-id.
	 */
	AdvertisingIdTask(Context context, AdvertisingIdFetcher.AdvertisingIdCallback callback) {
		this.context = context;
		this.callback = callback;
	}
	
	/**
	 * Attempts to get the advertising-id from the google-play-services by reflection and delivers it
	 * to the callback. <code>null</code> is delivered when the id is not available.
	 */
	private Void fetchAdvertisingId() {
		
		if (!AdvertisingIdFetcher.isPlayServicesAvailable(context)) {
			AdvertisingIdFetcher.deliverAdvertisingId(callback, null);
			
		} else {
			
			String advertisingId = null;
			try {
				// The method is static, so the invocation target is null and the context is its
				// only argument.
				ReflectionHelper.MethodInvoker methodInvoker = new ReflectionHelper.MethodInvoker(null, "getAdvertisingIdInfo").inClass(Class.forName(AdvertisingIdFetcher.ADVERTISING_ID_CLIENT_CLASS));
				Object advertisingIdInfo = methodInvoker.withArgument(Context.class, context).invoke();
				// When the user has limited ad tracking, null is delivered instead of the id.
				if (advertisingIdInfo != null && !AdvertisingIdFetcher.isLimitAdTrackingEnabled(advertisingIdInfo)) {
					advertisingId = AdvertisingIdFetcher.getAdvertisingId(advertisingIdInfo);
				}
			} catch (Exception e) {
				Logger.error("Unable to obtain AdvertisingIdClient.getAdvertisingIdInfo() with exception: " + e);
			} finally {
				// This is in finally so the callback is always answered, with null when reflection
				// or the lookup throws.
				AdvertisingIdFetcher.deliverAdvertisingId(callback, advertisingId);
			}
		}
		// The result is always null; the id travels only through the callback.
		return null;
	}

	/* (non-Javadoc)
	 * @see java.util.concurrent.Callable#call()
	 */
	@Override
	public Void call() {
		return fetchAdvertisingId();
	}

}
