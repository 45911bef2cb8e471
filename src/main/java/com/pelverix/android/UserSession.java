package com.pelverix.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.Gson;

import com.pelverix.android.facebook.Session;
import com.pelverix.android.facebook.internal.Utility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * This class is used internally to manage User Identification and session data<br>
 * The class is also used to create the Register user request
 *
 */
final class UserSession {
	/**
	 * Singleton instance
	 */
	private static UserSession instance = null;

	/**
	 * The user generated id
	 */
	private String userId = null;

	/**
	 * The user session token
	 */
	private String sessionToken = null;

	/**
	 * The Facebook user id
	 */
	private String facebookUserId = null;

	/**
	 * The Facebook access token
	 */
	private String facebookAccessToken = null;

	/**
	 * Listeners for the success/failure of registration
	 */
	private final ListenerList<RegistrationListener> registrationListeners = new ListenerList<UserSession.RegistrationListener>();

	/**
	 * Pending request, the putpose is that we need to advance the state
	 * of the users - registerUser -> fetchProfile -> startSession
	 * thus is the registerUser request was pending and not finished
	 * the following calls will be suspended and only after the
	 * request finished we will continue in the chain
	 */
	RequestHandle pendingRequest = null;
	
	/**
	 * Register user request state
	 */
	private volatile boolean registering = false;

	/**
	 * Provides access to read and write the session properties that are used
	 * to reauthenticate with Facebook
	 */
	private FacebookSessionStore facebookSessionStore = null;

	/**
	 * The cached entrypoint params 
	 */
	private Map<String, String> cachedParams = null;
	
	/**
	 * An account type for UserSession
	 */
	public static enum UserAccountType {
		/** Guest account type */
		UserAccountTypeGuest 	 (0),
		
		/** Facebook account type */
		UserAccountTypeFacebook (1);
		
        private int value;
 
        private UserAccountType(int value) {
          this.value = value;
        }
 
        /** Get the UserAccountType for the value */
        public static UserAccountType fromValue(int value) {
          for (UserAccountType accountType : UserAccountType.values()) {
            if (accountType.getValue() == value) {
            	return accountType;
            }
          }
          return null;
        }
 
        /** Get the value of the UserAccountType */
        public int getValue() {
          return value;
        }
	};

	/**
	 * The account type being used for this session
	 */
	private UserAccountType accountType = UserAccountType.UserAccountTypeGuest;

	/**
	 * Construct the UserSession<br>
	 * We set the default values here take the values from the
	 * shared preferences
	 */
	private UserSession() {
		// Get user info from shared prefs
		SharedPreferences sharedPrefs = Nextpeer.getInstance().getContext().getSharedPreferences("NPPrefrences",
				Context.MODE_PRIVATE);

		// Stored session fields are restored only when a user id was saved. A value that fails to
		// decrypt comes back null instead of throwing, so a damaged entry leaves that field unset.
		if (sharedPrefs.contains("npUserId")) {
			userId = decrypt(sharedPrefs.getString("npUserId", null));
			sessionToken = decrypt(sharedPrefs.getString("npUserToken", null));
			
			String accountType = decrypt(sharedPrefs.getString("npUserType", null));
			if (accountType != null) {
				this.accountType = UserAccountType.fromValue(Integer.valueOf(accountType));
			}
			
			// fromValue returns null for any number other than 0 or 1, so an unknown stored type
			// falls back to guest.
			if (this.accountType == null) {
				this.accountType = UserAccountType.UserAccountTypeGuest;
			}
			
			if (this.accountType == UserAccountType.UserAccountTypeFacebook) {
				facebookUserId = decrypt(sharedPrefs.getString("npFBUserId", null));
				facebookAccessToken = decrypt(sharedPrefs.getString("npFBAccessToken", null));
				
				// A Facebook account needs both the social id and the token. If either is missing
				// or failed to decrypt, the session drops to guest and both are cleared, so
				// getParams never sends half the credentials.
				if (TextUtils.isEmpty(facebookAccessToken) || TextUtils.isEmpty(facebookUserId)) {
					this.accountType = UserAccountType.UserAccountTypeGuest;
					this.facebookUserId = null;
					this.facebookAccessToken = null;
				}	
			}
		}
	}

	/**
	 * Retrieve the singleton instance of UserSession
	 * @return the singleton instance
	 */
	public static UserSession getInstance() {
		// Null until init() has run.
		return instance;
	}

	/**
	 * This will notify all listeners that registration failed
	 * @param error the error that caused the failure
	 */
	void notifyRegistrationFailed(ServiceCallback.ErrorType error) {
		// The busy state is cleared before listeners run, so a listener can start a new
		// registration from inside its callback.
		pendingRequest = null;
		registering = false;

		// Listeners are called from the last added to the first. Changes they make to the list are
		// applied only after every listener has been called.
		for (int i = registrationListeners.size(); i > 0; i--) {
			final RegistrationListener registrationListener = registrationListeners
					.get(i - 1);

			registrationListener.onRegisterUserFailed(error);
		}

		registrationListeners.applyPendingChanges();
	}
	
	/**
	 * This will notify all listeners that registration was successful
	 * @param isNewUser true if this is a new user
	 */
	void notifyRegistrationSucceeded(Boolean isNewUser) {
		// The busy state is cleared before notifying, as in the failure path.
		pendingRequest = null;
		registering = false;

		for (int i = registrationListeners.size(); i > 0; i--) {
			final RegistrationListener registrationListener = registrationListeners
					.get(i - 1);

			registrationListener.onRegisterUserSuccessfully(isNewUser);
		}

		registrationListeners.applyPendingChanges();
	}
	
	/**
	 * Save the session object
	 * @param userId The user id 
	 * @param sessionToken The session token
	 * @param accountType The user account type
	 */
	final void saveSession(String userId, String sessionToken, UserAccountType accountType) {
		this.userId = userId;
		this.sessionToken = sessionToken;
		this.accountType = accountType;
		
		// The cached request params are dropped so the next getParams rebuilds them from the new
		// values. The Facebook id and token are left unchanged.
		cachedParams = null;

		SharedPreferences sharedPrefs = Nextpeer.getInstance().getContext().getSharedPreferences("NPPrefrences",
						Context.MODE_PRIVATE);

		final SharedPreferences.Editor editor = sharedPrefs.edit();
		// encrypt returns null on failure, and putString with null removes the key. A failed
		// encryption of the user id therefore means no session is restored on the next start.
		editor.putString("npUserId", encrypt(userId));
		editor.putString("npUserToken", encrypt(sessionToken));
		editor.putString("npUserType", encrypt(String.valueOf(this.accountType.getValue())));
		editor.commit();
	}
	
	/**
	 * Encrypt a string using PBEWithMD5AndDES and encode it as Base64
	 * 
	 * @param value the value to encrypt
	 * @return the encrypted value (null in case of error)
	 */
	private static String encrypt(String value) {
		// The key comes from a fixed prefix plus the device id and app key, with the salt from
		// SecurityConfig and 20 iterations. A stored value decrypts only while all three stay the
		// same. Any exception yields null.
		String encValue = null;
		
		if (value != null) { 
            try {                
            	SecurityConfig config = SecurityConfig.getInstance();
            	byte[] bencValue = value != null ? value.getBytes("utf-8") : new byte[0];
            	
            	SecretKeyFactory factory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");            
		        PBEKeySpec spec = new PBEKeySpec(("IM_1983_7_3_NP" + config.getDeviceId() + config.getAppKey()).toCharArray());
		        SecretKey key = factory.generateSecret(spec);  

		        Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");            
		        PBEParameterSpec p = new PBEParameterSpec(config.getSalt().getBytes("utf-8"), 20);
		        cipher.init(Cipher.ENCRYPT_MODE, key, p);
		                    
		        bencValue = cipher.doFinal(bencValue);

		        // NO_WRAP keeps the output on one line. decrypt reads it back with DEFAULT, which
		        // accepts that form.
		        encValue = new String(Base64.encode(bencValue, Base64.NO_WRAP), "utf-8");	        
            } catch (Exception ex) {
            	// Do nothing
            }
    	}
		
		return encValue;
	}
	
	/**
	 * Create the initial instance of user session
	 */
	public static void init() {
		// The first call creates the session; later calls keep it. The constructor reads shared
		// preferences, so Nextpeer's context must already be available.
		if (instance == null) {
			instance = new UserSession();
		}
	}
	
	/**
	 * Decode a Base64 string and decrypt it using PBEWithMD5AndDES
	 * 
	 * @param value the value to decrypt
	 * @return the decrypted value (null in case of error)
	 */
	private static String decrypt(String value) {
		// This must use the same key material and parameters as encrypt.
		String decValue = null;
		
		if (value != null) {		
			try {
				SecurityConfig config = SecurityConfig.getInstance();
				byte[] bdecValue = value != null ? Base64.decode(value, Base64.DEFAULT) : new byte[0]; 
				
				SecretKeyFactory factory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");            
		        PBEKeySpec spec = new PBEKeySpec(("IM_1983_7_3_NP" + config.getDeviceId() + config.getAppKey()).toCharArray());
		        SecretKey key = factory.generateSecret(spec);  

		        Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");            
		        PBEParameterSpec p = new PBEParameterSpec(config.getSalt().getBytes("utf-8"), 20);
		        cipher.init(Cipher.DECRYPT_MODE, key, p);
		                    
		        // doFinal throws when the key or salt differs from the one used to encrypt, or the
		        // data is damaged. The exception is caught and null is returned.
		        bdecValue = cipher.doFinal(bdecValue);

		        decValue = new String(bdecValue, "utf-8");
		    } catch (Exception exc) {
		    	// Do nothing, in case of an error we assume that the session was not stored correctly
		    }			
		}
		
		return decValue;
	}
	
	/**
	 * Add a {@link RegistrationListener}.
	 * 
	 * @param registrationListener
	 *            The {@link RegistrationListener} to add.
	 */
	public final void addRegistrationListener(
			RegistrationListener registrationListener) {
		this.registrationListeners.add(registrationListener);
	}	
	
	/**
	 * Remove a {@link RegistrationListener}.
	 * 
	 * @param registrationListener
	 *            The {@link RegistrationListener} to remove.
	 */
	public final void removeRegistrationListener(
			final RegistrationListener registrationListener) {
		this.registrationListeners.remove(registrationListener);
	}
	
	/**
	 * Update the session token without changing anything else
	 * @param token The new session token (ignored if empty)
	 */
	public final void setSessionToken(String token) {
		// A null or empty token is ignored, so a missing value cannot wipe the stored session. The
		// user id and account type are written again unchanged.
		if (! TextUtils.isEmpty(token)) {
			saveSession(userId, token, this.accountType);		
		}
	}

	
	/**
	 * Log the user in as a guest using the given data as the user id and
	 * session token, without a server request
	 * 
	 * @param userInfo the data which identifies the user
	 * @param signature the value stored as the session token
	 */
	public final void login(String userInfo, String signature) {
		// A call while registration or a request is pending is ignored without notice.
		if (!isBusy()) {
			// registering marks the session busy during the save. notifyRegistrationSucceeded
			// resets it.
			this.registering = true;
			saveSession(userInfo, signature, UserAccountType.UserAccountTypeGuest);
			
			Nextpeer.getInstance().onUserRegistered(UserAccountType.UserAccountTypeGuest);
			
			notifyRegistrationSucceeded(false);
			
			Logger.debug("User login completed");
		}
	}

	/**
	 * Login the user using a Facebook ID and Access Token
	 * @param fbUserId The Facebook user id
	 * @param fbAccessToken The Facebook access token
	 */
	public final void loginFacebook(String fbUserId, String fbAccessToken) {
		// The Facebook credentials are stored and the account type switched even while busy; only
		// the server registration is skipped. npUserType is written only when saveSession runs
		// after a successful registration.
		this.facebookUserId = fbUserId;
		this.facebookAccessToken = fbAccessToken;

		cachedParams = null;
		
		accountType = UserAccountType.UserAccountTypeFacebook;

		// save the information on disk
		SharedPreferences sharedPrefs = Nextpeer.getInstance().getContext().getSharedPreferences("NPPrefrences",
				Context.MODE_PRIVATE);

		final SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putString("npFBUserId", encrypt(this.facebookUserId));
		editor.putString("npFBAccessToken", encrypt(this.facebookAccessToken));
		editor.commit();
		
		if (!isBusy()) {
			this.registering = true;
			ServiceCallback callback = new FacebookRegistrationCallback(this);			
			WebServiceProvider.getInstance().register(callback);
		}
	}
	
	/**
	 * Register the user without any identity<br>
	 * This is called internally in case the user has
	 * not logged in explicitly
	 */
	public final void registerGuest() {
		if (!isBusy()) {
			this.registering = true;
			// Any existing session, including Facebook credentials, is dropped before the request
			// goes out.
			clearSession();
			ServiceCallback callback = new GuestRegistrationCallback(this);			
			WebServiceProvider.getInstance().register(callback);
		}
	}

	/**
	 * The user is in some kind of process that has not
	 * finished. Probably any other call will be ignored
	 * as long as this returns true
	 * 
	 * @return true iff the user is busy
	 */
	public final boolean isBusy() {
		// registering covers the time before the request handle exists; pendingRequest covers the
		// time after the callback receives it.
		return registering || pendingRequest!= null;
	}
	
	/**
	 * Cancel the pending registration request, if any
	 */
	public final void cancelRegistration() {
		if (pendingRequest != null) {
			WebServiceProvider.getInstance().cancelRequest(pendingRequest);
		}

		pendingRequest = null;
		registering = false;
	}
	
	/**
	 * Update the Facebook access token
	 * @param socialId the social id
	 * @param socialToken the social token
	 */
	public final void renewSocialToken(String socialId, String socialToken) {
		// The busy state and the local fields are not touched. The result is only logged.
		ServiceCallback callback = new SocialTokenUpdateCallback(this);			
		WebServiceProvider.getInstance().updateSocialToken(callback, socialToken, null);
	}
	
	/**
	 * Check if we are in session or not
	 * @return true iff the session is missing 
	 */
	public final boolean isSessionMissing() {
		return TextUtils.isEmpty(this.userId) || TextUtils.isEmpty(this.sessionToken);
	}	
	
	/**
	 * Get the required params for the request - user id, session token and account
	 * details<br>
	 * The params are cached until the session changes
	 * @return the params map (empty if the session is missing)
	 */
	public final Map<String, String> getParams() {
		// The cached map itself is returned, so changes made by a caller carry into later
		// requests. When the session is missing, a fresh empty map is returned and nothing is
		// cached, so params are built once a session exists.
		Map<String, String> params = null;
		
		if (cachedParams != null) {
			params = cachedParams;
		} else if (isSessionMissing()) {
			params = new HashMap<String, String>();
		} else {
			this.cachedParams = new HashMap<String, String>();
			this.cachedParams.put("userId", userId);
			this.cachedParams.put("sessionToken", sessionToken);
			
			UserAccountType type = this.accountType;
			
			this.cachedParams.put("accountType", String.valueOf(type.getValue()));

        	// For Facebook accounts, socialId and socialToken are added only when non-empty.
        	// socialAccountType repeats the account type value, which is 1.
        	if (type == UserAccountType.UserAccountTypeFacebook) {
	        	if (! TextUtils.isEmpty(facebookUserId)) {
	        		this.cachedParams.put("socialId", facebookUserId);
	        	}
	        	
	        	if (! TextUtils.isEmpty(facebookAccessToken)) {
	        		this.cachedParams.put("socialToken", facebookAccessToken);
	        	}
        		this.cachedParams.put("socialAccountType", String.valueOf(type.getValue()));

            	Context context = Nextpeer.getInstance().getContext();
            	
            	HashMap<String, Object> result = new HashMap<String, Object>();
        		result.put("sdk_version", "3.5.2");
            	
            	// When no Session is active, the one created here becomes the active Session for
            	// the rest of the app.
            	Session session = Session.getActiveSession();
            	if (session == null) {
					session = new Session(context);
					Session.setActiveSession(session);
				}
            	
            	// Add the session cookies, access token and expiration date
            	if (session != null) {
            		// kk prints hours 1 to 24, so midnight appears as 24. Locale.US keeps the
            		// digits ASCII whatever the device locale.
            		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss ZZ", Locale.US);
            		String dateStr = formatter.format(session.getExpirationDate());
      
            		ArrayList<Map<String, Object>> cookies = Utility.getFacebookCookies(context, dateStr);
            		// An empty list is used when there are no cookies, so the JSON always carries
            		// a cookies array.
            		result.put("cookies", cookies != null ? cookies : new ArrayList<Map<String, Object>>());
            		
        		
            		result.put("access_token", session.getAccessToken());
            		result.put("expiration", dateStr);
            	}
            	
            	// Write the result to a json object
		        Gson gson = new Gson();
		        String jsonResult = gson.toJson(result);
		        
		        // Update the social credentials value
		        this.cachedParams.put("socialCredentials", jsonResult);
			}	
			
			params = this.cachedParams;
		}
		
		return params;
	}
		
	/**
	 * Clear the UserId and session token
	 */
	public final void clearSession() {
		Context context = Nextpeer.getInstance().getContext();
		
		// This is checked before accountType is reset below. Otherwise the Facebook store would
		// never be cleared.
		if (accountType == UserAccountType.UserAccountTypeFacebook) {
			FacebookSessionStore.clear(context);
		}		
		
		sessionToken = null;
		userId = null;

		cachedParams = null;
		
		facebookUserId = null;
		facebookAccessToken = null;
		
		accountType = UserAccountType.UserAccountTypeGuest;

		// The next getFacebookSessionStore call builds a new store.
		facebookSessionStore = null;
		
		final SharedPreferences.Editor editor = context.getSharedPreferences(
				"NPPrefrences", Context.MODE_PRIVATE).edit();
		// The Facebook keys are removed too, so the constructor cannot restore them.
		editor.remove("npUserId");
		editor.remove("npUserToken");
		editor.remove("npUserType");
		editor.remove("npFBUserId");
		editor.remove("npFBAccessToken");
		editor.commit();
	}

	/**
	 * Get the Facebook session store object
	 * @return the Facebook session store object
	 */
	public final FacebookSessionStore getFacebookSessionStore() {
		FacebookSessionStore facebookSessionStore = null;
		
		// Returns null when Nextpeer is missing or Facebook is disabled. Otherwise the store is
		// created once and reused.
		if (Nextpeer.getInstance() != null && Nextpeer.getInstance().isFacebookEnabled()) {
			if (this.facebookSessionStore == null) {
				this.facebookSessionStore = new FacebookSessionStore(Nextpeer.getInstance().getContext());
			}
			
			facebookSessionStore = this.facebookSessionStore;
		}
		
		return facebookSessionStore;
	}

	/**
	 * Get the Facebook access token
	 */
	public final String getFacebookAccessToken() {
		return facebookAccessToken;
	}

	/**
	 * Get the Facebook user id
	 */
	public final String getFacebookUserId() {
		return facebookUserId;
	}
		
	/**
	 * Get the user id
	 */
	public final String getUserId() {
		return userId;
	}
	
	/**
	 * Get the current session token
	 */
	public final String getSessionToken() {
		return sessionToken;
	}
	
	/**
	 * Get the current accunt type
	 */
	public final UserAccountType getAccountType() {
		return accountType;
	}
	/**
	 * Interface for listeners for registration events
	 */
	static interface RegistrationListener {

		/**
		 * The user registered (or logged in) successfully
		 * @param isNewUser true if this is a brand new user
		 */
		void onRegisterUserSuccessfully(Boolean isNewUser);

		/**
		 * The user registration (or login) failed
		 * @param error The error which caused the failure
		 */
		void onRegisterUserFailed(ServiceCallback.ErrorType error);
	};
}
