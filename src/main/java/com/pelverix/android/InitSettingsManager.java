package com.pelverix.android;

import com.a.a.av;
import com.a.a.ay;
import com.a.a.ba;

final class InitSettingsManager implements UserProfileFetcher.FetchCallback {

	private static InitSettingsManager instance = null;
	
	private UserProfileFetcher settingsLoader = null;
	private int retryCount;

	private InitSettingsManager() {
		retryCount = 0;
		requestSettings();
	}
	
	void requestSettings() {
		if (retryCount <= 0) {
			retryCount++;
			RequestCallback callback = new InitSettingsCallback(this);
			RequestManager.getInstance().initSession(callback);
		}
	}

	Boolean parseSettings(String responseJson) {
		Boolean success = true;
		
		try {
			ba jsonParser = new ba();
	        av root = jsonParser.a(responseJson);
	
	        if (root.h()) {
	        	ay rootObject = root.k();
	        	ay settingsObject = rootObject.c("settings");
	        	
	        	// let's see if we need to perform user-auto-register
	        	boolean should_auto_register = (!settingsObject.a("performAutoRegister") || settingsObject.b("performAutoRegister").e() == 1);
	        	
	        	// if we need to, let's do it
	        	if (should_auto_register) {
		        	// fetch profile
		            settingsLoader = new UserProfileFetcher();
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
		if (instance == null) {
			instance = new InitSettingsManager();
		}
	}
	
	@Override
	public void onFailure(RequestCallback.ErrorType error) {
		settingsLoader = null;
	}

	@Override
	public void onSuccess() {
		settingsLoader = null;
		if (GamePreferences.getEntrypointState() == EntrypointState.INIT) {
			NextpeerActivity.launchWithCustomizeDialog(Nextpeer.getInstance().getContext(), EntrypointState.INIT);
		}
	}
}
