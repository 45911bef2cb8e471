/*
 * Runs the startup settings request once per process. initialize creates the singleton, whose
 * constructor sends initSession, and InitSettingsCallback passes the reply to parseSettings or
 * asks for a retry. A settings flag then decides whether a UserProfileFetcher refresh follows. If
 * that refresh succeeds while the stored state is INIT, the customize dialog is launched.
 */
package com.pelverix.android;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

final class InitSettingsManager implements UserProfileFetcher.FetchCallback {

	private static InitSettingsManager instance = null;
	
	/**
	 * Set only while a profile refresh is in flight, so the fetcher stays referenced until
	 * onSuccess or onFailure clears it.
	 */
	private UserProfileFetcher settingsLoader = null;
	private int retryCount;

	private InitSettingsManager() {
		retryCount = 0;
		requestSettings();
	}
	
	void requestSettings() {
		// Allows two calls in total. The constructor's call moves retryCount from 0 to 1, and one
		// error retry moves it to 2. A second error then stops here.
		if (retryCount <= 1) {
			retryCount++;
			ServiceCallback callback = new InitSettingsCallback(this);
			WebServiceProvider.getInstance().initSession(callback);
		}
	}

	Boolean parseSettings(String responseJson) {
		Boolean success = true;
		
		try {
			JsonParser jsonParser = new JsonParser();
	        JsonElement root = jsonParser.parse(responseJson);
	
	        if (root.isJsonObject()) {
	        	JsonObject rootObject = root.getAsJsonObject();
	        	// If the settings object is missing, this yields null and the has call below
	        	// throws, which the catch turns into false.
	        	JsonObject settingsObject = rootObject.getAsJsonObject("settings");
	        	
	        	// let's see if we need to perform user-auto-register
	        	boolean shouldAutoRegister = (!settingsObject.has("performAutoRegister") || settingsObject.get("performAutoRegister").getAsInt() == 1);
	        	
	        	// if we need to, let's do it
	        	if (shouldAutoRegister) {
		        	// fetch profile
		            settingsLoader = new UserProfileFetcher();
		            // Registered before refresh so the result reaches this manager.
		            // Auto-registration runs when performAutoRegister is absent or equals 1, and
		            // any other number skips it.
		            settingsLoader.setCallback(this);
		            settingsLoader.refresh();
	        	}
	        	
	        } else {
	        	Logger.error("Couldn't parse init settings");
	        	success = false;
	        }
		} catch (Exception e) {
			success = false;			
			Logger.error("Couldn't parse init settings, error is: " + e);
		}
        return success;
	}
	
	public static void initialize() {
		// Calls after the first do nothing, so only one request sequence ever starts.
		if (instance == null) {
			instance = new InitSettingsManager();
		}
	}
	
	@Override
	public void onFailure(ServiceCallback.ErrorType error) {
		settingsLoader = null;
	}

	@Override
	public void onSuccess() {
		settingsLoader = null;
		if (GamePreferences.readNextUcState() == EntrypointState.INIT) {
			NextpeerActivity.launchWithCustomizeDialog(Nextpeer.getInstance().getContext(), EntrypointState.INIT);
		}
	}
}
