package com.pelverix.android;

import android.text.TextUtils;

import com.google.gson.GsonBuilder;

/**
 * Server response callback for the profile fetch<br>
 * The callback will fill the UserProfile object with data
 * from the response and update the profileManager when
 * the operation has finished (either with success or error)
 *
 */
final class ProfileFetchCallback extends ServiceCallback {
	/**
	 * The profile manager to fill the profile data to
	 */
	final ProfileManager profileManager;
	
	/**
	 * True when a stored name or avatar was sent with this request.
	 */
	private final boolean hasNameOrAvatar;
	
	/**
	 * Construct a ProfileFetchCallback for the given
	 * profileManager
	 * @param profileManager the profile manager to attach to
	 */
	ProfileFetchCallback(ProfileManager profileManager, boolean hasNameOrAvatar) {
		this.profileManager = profileManager;
		this.hasNameOrAvatar = hasNameOrAvatar;
	}
	
	@Override
	public final void onReauthRequired() {
		Logger.debug("Entrypoint held - should reauthenticate");
		
		// Listeners receive only onShouldReauthenticate here, not onFetchUserProfileFailed.
		profileManager.handleReauthRequired();
	}
	
	@Override
	public final void onRequest(RequestHandle pendingRequest) {
		this.profileManager.pendingRequest = pendingRequest;
	}
	
	/**
	 * Deserialize entry point JSON into an object and update the profile if things worked
	 * @param response The server response for the entry point request
	 */
	@Override
	public final void onSuccess(String response) {
		UserProfile userProfile = null;
		
		try {
			GsonBuilder gsonBuilder = new GsonBuilder();	
			gsonBuilder.registerTypeAdapter(ProfileTypeAdapters.class, new ProfileTypeAdapters.ProfileTypeAdapter());				
			
			userProfile = gsonBuilder.create().fromJson(response, UserProfile.class);
		} catch (RuntimeException exc) {			
			Logger.error("Entrypoint failed to parse profile with error: "+exc);
			
			userProfile = null;
		}
				
		// The profile is accepted only if it parsed, passes its own isValid check, and has no
		// entry with a positive error code.
		if (userProfile == null || ! userProfile.isValid() || ! ProfileManager.isProfileValid(userProfile)) {
			Logger.error("Entrypoint failed - could not parse the response content");
			
			this.profileManager.notifyFetchFailed(ErrorType.General);
		} else {
			Logger.debug("Entrypoint completed successfully");
			
			// This must be set before completeFetch, which reads it.
			this.profileManager.profile = userProfile;
			
			if (this.hasNameOrAvatar) {
				// The values went out with this request, so the stored copies are cleared to avoid
				// sending them again.
				this.profileManager.preferences.setName(null);
	        	this.profileManager.preferences.setAvatarUrl(null);
			} else {			
				// Check to see if new name or avatar were already sent
				// if not, just set the values in the user profile as we 
				// already have stored in the preferences
				String nameStr = this.profileManager.preferences.getName();
	    		if (! TextUtils.isEmpty(nameStr)) {
	    			this.profileManager.profile.setName(nameStr);
	    		}
	    		
		    	String avatarUrlStr = this.profileManager.preferences.getAvatarUrl();
		    	if (! TextUtils.isEmpty(avatarUrlStr)) {
		    		this.profileManager.profile.setAvatarUrl(avatarUrlStr);
		    	}
			}
	    	
			this.profileManager.completeFetch();
		}
		
		this.profileManager.pendingRequest = null;
	}
	
	/**
	 * Log and notify that there was an error during the entry point request
	 * @param thrown The error that occurred
	 * @param errorType The error type
	 */
	@Override
	public final void onError(Throwable thrown, ErrorType errorType) {
		Logger.error("Entrypoint failed with error "+thrown);
		
		this.profileManager.notifyFetchFailed(errorType);
	}
}
