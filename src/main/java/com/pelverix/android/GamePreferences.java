package com.pelverix.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Reads and stores the configuration parameters
 * that can be sent back by the server for the game
 * to adjust
 * 
 */
final class GamePreferences {

	/**
	 * The cookies to use for requests to the server
	 */
	private String cookies = null;

	/**
	 * The game ID used in requests to the server
	 */
	private int gameId = -999;

	/**
	 * The psk value (stored encrypted)
	 */
	private String psk = null;

	/**
	 * The psk AI value
	 */
	private int pskAi = 50;

	/**
	 * The stored name of the user
	 */
	private String name = null;

	/**
	 * The stored avatar URL of the user
	 */
	private String avatarUrl = null;

	/**
	 * The last client entrypoint state
	 */
	private EntrypointState lastUcState;
	
	/**
	 * The next client entrypoint state
	 */
	private EntrypointState nextUcState;

	/**
	 * Constructs the GamePreferences collection object<br>
	 * and fills it up with the data from the SharedPreferences
	 */
	public GamePreferences() {
		// This reads shared preferences, so Nextpeer's context must be available whenever a
		// ProfileManager is created.
		this.cookies = readCookies();
		this.gameId = readGameId();
		this.psk = readPsk();
		this.pskAi = readPskAi();
		// The name and avatar are stored as plain text; only the psk is encrypted.
		name = prefs().getString("npName", null); 
		avatarUrl = prefs().getString("npAvatarUrl", null);
		lastUcState = readLastUcState();
		nextUcState = readNextUcState();
	}
	
	public static String readCookies() {
		return prefs().getString("npCookies", null);
	}
	
	public static void writeLastUcState(EntrypointState state) {
		prefs().edit().putInt("npLUCSL", state.getValue()).commit();
	}
	
	public static EntrypointState readLastUcState() {
		// A missing key reads as NONE, which is 0.
		return EntrypointState.fromValue(prefs().getInt("npLUCSL", EntrypointState.NONE.getValue()));
	}
	
	public static EntrypointState readNextUcState() {
		return EntrypointState.fromValue(prefs().getInt("npNUCSL", EntrypointState.NONE.getValue()));
	}
	
	public static int readGameId() {
		// Returns -999 when no game id was stored, the same as the field default.
		return prefs().getInt("npGameId", -999);
	}
	
	/**
	 * Encrypt a string using PBEWithMD5AndDES and encode it as Base64
	 * 
	 * @param value the value to encrypt
	 * @return the encrypted value (null in case of error)
	 */
	private static String encrypt(String value) {
		// Same key derivation, salt and 20 iterations as UserSession. The value decrypts only
		// while the device id, app key and salt from SecurityConfig stay the same.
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

		        encValue = new String(Base64.encode(bencValue, Base64.NO_WRAP), "utf-8");
            } catch (Exception exc) {
            	// Do nothing, null is returned in case of an error
            }			
    	}
		
		return encValue;
	}
	
	public static String readPsk() {
		// A missing key and a value that fails to decrypt both give null.
		return decrypt(prefs().getString("npPSK", null));
	}
	
	/**
	 * Decode a Base64 string and decrypt it using PBEWithMD5AndDES
	 * 
	 * @param value the value to decrypt
	 * @return the decrypted value (null in case of error)
	 */
	private static String decrypt(String value) {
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
		                    
		        // doFinal throws on a different key or damaged data. The exception is caught and
		        // null is returned.
		        bdecValue = cipher.doFinal(bdecValue);

		        decValue = new String(bdecValue, "utf-8");
		    } catch (Exception exc) {
		    	// Do nothing, in case of an error we assume that the value was not stored correctly
		    }			
		}
		
		return decValue;
	}
	
	public static int readPskAi() {
		// Returns 50 when nothing was stored, the same as the field default.
		return prefs().getInt("npPSKAI", 50);
	}

	private static SharedPreferences prefs() {
		// This file name must match the one UserSession uses, or the two classes stop sharing
		// storage.
		return Nextpeer.getInstance().getContext().getSharedPreferences("NPPrefrences", Context.MODE_PRIVATE);
	}
	
	/**
	 * Write a gameID to the shared prefs
	 * @param gameId The gameId that will be used to identify the game
	 */
	public final void setGameId(int gameId) {
		this.gameId = gameId;
		// commit writes synchronously on the calling thread, and each setter commits on its own.
		prefs().edit().putInt("npGameId", this.gameId).commit();
	}

	/**
	 * Set and write a value for the network cookies
	 * These cookies are internally used by NP for requests
	 * to the server for communications
	 * @param cookies The server network cookies
	 */
	public final void setCookies(String cookies) {
		this.cookies = cookies;
		// A null value removes npCookies.
		prefs().edit().putString("npCookies", this.cookies).commit();
	}

	/**
	 * Get the last client entrypoint state
	 * @return the last client entrypoint state
	 */
	public final EntrypointState getLastUcState() {
		// Returns the value read at construction. The static writeLastUcState writes only the
		// preference and does not update this field.
		return lastUcState;
	}
	
	/**
	 * Update and write back the psk AI value
	 * @param pskAi the psk AI value
	 */
	public final void setPskAi(int pskAi) {
		this.pskAi = pskAi;
		prefs().edit().putInt("npPSKAI", this.pskAi).commit();
	}
	
	public final void setNextUcState(EntrypointState nextUcState) {
		this.nextUcState = nextUcState;
		// nextUcState must not be null, since getValue is called on it.
		prefs().edit().putInt("npNUCSL", this.nextUcState.getValue()).commit();
	}
	
	/**
	 * Set and write back the psk, encrypted
	 * @param psk the psk value
	 */
	public final void setPsk(String psk) {
		this.psk = psk;
		// encrypt returns null for a null or failed value, which removes npPSK while the field
		// keeps the plain value.
		prefs().edit().putString("npPSK", encrypt(this.psk)).commit();
	}
	
	/**
	 * Update and write back the name
	 * @param name A name
	 */
	public final void setName(String name) {
		this.name = name;
		// A null name removes npName. The same holds for the avatar URL below.
		prefs().edit().putString("npName", this.name).commit();
	}
	
	/**
	 * Update and write back the avatar URL
	 * @param avatarUrl An avatar URL
	 */
	public final void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
		prefs().edit().putString("npAvatarUrl", this.avatarUrl).commit();
	}
	
	/**
	 * Get the stored name of the user
	 * @return the stored name
	 */
	public final String getName() {
		return name;
	}
	
	/**
	 * Get the stored avatar URL of the user
	 * @return an avatar URL
	 */
	public final String getAvatarUrl() {
		return avatarUrl;
	}
}
