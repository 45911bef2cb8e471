/*
 * Handles the server's reply to an anonymous registration request. A JSON object reply has its
 * user id and session token saved as a guest session, the SDK is told, and the shared
 * UserSession's registration listeners are notified of success. Any other reply, or any exception
 * while reading it, is reported as a general failure.
 */
package com.pelverix.android;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The callback for the guest registration server request
 */
final class GuestRegistrationCallback extends ServiceCallback {
	private final UserSession userSession;
	
	/**
	 * Create a GuestRegistrationCallback for the request
	 * @param userSession
	 */
	GuestRegistrationCallback(UserSession userSession) {
		this.userSession = userSession;
	}
	
	@Override
	public final void onRequest(RequestHandle pendingRequest) {
		this.userSession.pendingRequest = pendingRequest;
	}
	
	@Override
	public final void onSuccess(final String response) {
		try {
			JsonParser reader = new JsonParser();			
			JsonElement root = reader.parse(response);
	        if (root.isJsonObject()) {
	        	JsonObject json = root.getAsJsonObject();
	        	// Only an isNew value of exactly 1 counts as a new user. A missing key makes get
	        	// return null, so getAsInt throws and the catch below reports a general failure.
	        	Boolean isNewUser = json.get("isNew").getAsInt() == 1;
	        	
	        	String userId = json.get("userUuid").getAsString();
	        	String sessionToken = json.get("sessionToken").getAsString();
	        	// Saved before listeners are notified, so they already see the new session.
	        	this.userSession.saveSession(userId, sessionToken, UserSession.UserAccountType.UserAccountTypeGuest);
	        	
	        	Nextpeer.getInstance().onUserRegistered(UserSession.UserAccountType.UserAccountTypeGuest);
	        	
	            this.userSession.notifyRegistrationSucceeded(isNewUser);
	            
	            Logger.debug("User registration completed");
	        } else {
	        	Logger.error("User registration failed due to JSON parse problem");
	        	
	        	this.userSession.notifyRegistrationFailed(ErrorType.General);
	        }
	    } catch (Exception e) {
	    	Logger.error("User registration failed due to JSON parse error "+e);
	    	
	    	this.userSession.notifyRegistrationFailed(ErrorType.General);
	    }           
	}

	@Override
	public final void onError(Throwable thrown, ErrorType errorType) {
		Logger.error("User registration failed with error "+thrown);
    	
		// The stored session is not touched here, because registerGuest cleared it before sending
		// the request.
		this.userSession.notifyRegistrationFailed(errorType);
	}	
}
