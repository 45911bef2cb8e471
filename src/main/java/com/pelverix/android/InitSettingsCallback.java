/*
 * Routes the outcome of the init-session request back to its InitSettingsManager. A response is
 * parsed there, and an error asks the manager to request again, which it does at most once more.
 */
package com.pelverix.android;

final class InitSettingsCallback extends ServiceCallback {

	final InitSettingsManager owner;
	
	InitSettingsCallback(InitSettingsManager owner) {
		super();
		this.owner = owner;
	}
	
	@Override
	public void onSuccess(String responseJson) {
		// In the shown code parseSettings returns only true or false.
		Boolean success = owner.parseSettings(responseJson);
		if (success) {
			Logger.debug("Device Load completed successfully");
		} else {
			Logger.debug("Device Load completed, failed to parse the response");
		}
	}

	@Override
	public void onError(Throwable error, ServiceCallback.ErrorType errorCode) {
		Logger.error("Couldn't fetch init settings, error is: " + error);
		owner.requestSettings();
	}
}
