package com.pelverix.android;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The callback for the Facebook registration server request
 * This will be called by the the server response callback
 * in case the user tried to login using the Facebook token
 * rather than register anonymously
 *
 */
final class FacebookRegistrationCallback extends ServiceCallback {
	private final UserSession userSession;
	
	/**
	 * Create a FacebookRegistration callback for the request
	 * @param userSession
	 */
	FacebookRegistrationCallback(UserSession userSession) {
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
	        	
	          String userId = json.get("userUuid").getAsString();
	          String sessionToken = json.get("sessionToken").getAsString();
	          // The Facebook id and token were already stored by loginFacebook. Only the user id,
	          // token and account type are written here.
	          this.userSession.saveSession(userId, sessionToken, UserSession.UserAccountType.UserAccountTypeFacebook);
	          
	          Logger.debug("Facebook User registration completed");
	          
	          Nextpeer.getInstance().onUserRegistered(UserSession.UserAccountType.UserAccountTypeFacebook);
	            
	          // A Facebook login is always reported as not being a new user.
	          this.userSession.notifyRegistrationSucceeded(false);
	        } else {
	        	Logger.error("Facebook User registration failed due to JSON parse issue");
	        	
	        	this.userSession.notifyRegistrationFailed(ErrorType.General);
	        }
	    } catch (Exception e) {
	    	Logger.error("Facebook User registration failed due to JSON parse error "+e);
	    	
	    	this.userSession.notifyRegistrationFailed(ErrorType.General);
	    }           
	}

	@Override
	public final void onError(Throwable thrown, ErrorType errorType) {
		Logger.error("Facebook user registration failed with error "+thrown);
    	
        // On a request error the whole session is cleared, including the credentials loginFacebook
        // stored, so they are not restored on the next start. Parse failures in onSuccess keep
        // them.
        this.userSession.clearSession();
		this.userSession.notifyRegistrationFailed(errorType);
	}	
}
