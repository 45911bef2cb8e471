package com.pelverix.android;

/**
 * Callback for updating a social token<br>
 * We do not really do anything with the response<br>
 * a failure or success is only logged
 *
 */
final class SocialTokenUpdateCallback extends ServiceCallback {
	private final UserSession userSession;
	
	/**
	 * Construct a SocialTokenUpdateCallback for the attached
	 * userSession
	 * 
	 * @param userSession user session to attach to
	 */
	SocialTokenUpdateCallback(UserSession userSession) {
		this.userSession = userSession;
	}
	
	/**
	 * Log success
	 * @param response ignored
	 */
	@Override
	public final void onSuccess(String response) {
		// There is no onRequest override, so pendingRequest is never set and UserSession.isBusy()
		// is unaffected. Neither outcome changes the session.
		Logger.debug("Renewed social token has been updated successfully");
	}
	
	/**
	 * Log failure
	 * @param thrown The error that occurred
	 * @param errorType The error type
	 */
	@Override
	public final void onError(Throwable thrown, ErrorType errorType) {
		Logger.error("Failed to update social token, error: "+thrown);
	}	
}
