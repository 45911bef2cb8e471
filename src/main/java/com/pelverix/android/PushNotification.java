/*
 * Turns a push payload into an Android notification. parse fills type, properties and display from
 * JSON through Gson, and show posts a NotificationPoster to the main looper. That poster calls
 * buildNotification, which creates the matching message handler, packs its fields into a bundle
 * and configures a NotificationCompat builder. Tapping the notification broadcasts that bundle to
 * NextpeerBroadcastReceiver. The transient fields are skipped by Gson and hold the built state
 * shared between these steps.
 */
package com.pelverix.android;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.google.gson.Gson;

import java.io.File;
import java.util.Map;

final class PushNotification {
	
	/**
	 * Numeric code matched by PushMessageType.fromCode; for example, 11 selects
	 * MatchInviteMessage.
	 */
	@SerializedName("type")
	int type;

	transient String title;
	transient String text;
	transient String ticker;
	transient Context context;
	transient Bundle extras;
	/**
	 * Stays null when building fails, and NotificationPoster checks for that before posting.
	 */
	transient NotificationCompat.Builder builder;
	
    @SerializedName("properties")
    public Map<String, String> properties;

    @SerializedName("display")
    public Map<String, String> display;
    
    public static PushNotification parse(String json) {
    	return new Gson().fromJson(json, PushNotification.class);
    }
    
    static void buildNotification(PushNotification notification, Context context) {
    	// Unknown message types and malformed match ids end in an IllegalArgumentException.
    	try {
	        // Set notification fields.
	        notification.title = MapUtils.getStringOrDefault(notification.display, "title", context.getResources().getString(R.string.np__application_name));
	        // Unlike the title above, which falls back to the application name resource, text has
	        // no fallback.
	        notification.text = MapUtils.getStringOrDefault(notification.display, "text", null);
	        // The ticker repeats the text when display has no ticker of its own.
	        notification.ticker = MapUtils.getStringOrDefault(notification.display, "ticker", notification.text);
	        notification.context = context;
	        
	        // Create the matching message handler.
	        PushMessageHandler message;
	        // The Unknown constant and every unlisted type reach default and throw, so no path
	        // leaves the handler unset.
	        switch (PushMessageType.fromCode(notification.type)) {
        	default:
        		throw new IllegalArgumentException("Unknown push message type");
            case NPPushMessageTypeMatchInvite:
	        	message = new MatchInviteMessage(notification);
	        	break;
            case NPPushMessageTypeMatchWillExpire:
	        	message = new MatchWillExpireMessage(notification);
	        	break;
            case NPPushMessageTypeMatchExpired:
	        	message = new MatchExpiredMessage(notification);
	        	break;
            case NPPushMessageTypeScoreUpdate:
	        	message = new ScoreUpdateMessage(notification);
	        	break;
            case NPPushMessageTypeTournamentResult:
	        	message = new TournamentResultMessage(notification);
	        	break;
	        }
	        
	        // Write the message object to bundle.
	        notification.extras = new Bundle();
	        // The bundle ends up holding the type code plus the handler's matchId, which the
	        // handlers' Bundle constructors read back.
	        notification.extras.putInt("type", notification.type);
	        message.writeToBundle(notification.extras);
	        
	        notification.builder = new NotificationCompat.Builder(notification.context)
	    		.setSmallIcon(R.drawable.np__ic_push_notification)
	            .setContentTitle(notification.title)
	            .setContentText(notification.text)
	            .setTicker(notification.ticker)
	            .setAutoCancel(true);
	        
	        // Resource id of the bundled sound; the nonzero check below treats 0 as no sound.
	        int notificationSound = R.raw.np__incoming_push_message;
	        
	        String packageName = AppSettings.getInstance().getPackageName();
	        
	        Uri sound = null;
	        if (!TextUtils.isEmpty(packageName) && notificationSound != 0) {
	        	sound = Uri.parse("android.resource://" + packageName + File.separator + notificationSound);
	        }
	        
	        if (sound != null) {
	        	notification.builder.setSound(sound);
	        } else {
		        // Without a sound URI, the notification still vibrates and flashes lights using
		        // system defaults.
		        notification.builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
	        }
	                
	        // Set pending intent, using a random request code.
	        Intent intent = new Intent(notification.context, NextpeerBroadcastReceiver.class);
	        intent.putExtra("Extra_Message_Bundle", notification.extras);
			// PendingIntents whose intents differ only in extras count as the same one. A fixed
			// request code with FLAG_UPDATE_CURRENT would therefore overwrite the extras of
			// earlier notifications, while a random code keeps each one separate.
			PendingIntent contentIntent = PendingIntent.getBroadcast(notification.context, (int) (Math.random() * Integer.MAX_VALUE), intent, 
	    		    PendingIntent.FLAG_UPDATE_CURRENT);
	
			notification.builder.setContentIntent(contentIntent);
    	} catch (IllegalArgumentException e) {
    		// Only IllegalArgumentException is caught here, including NumberFormatException from a
    		// malformed matchId, and the builder is then left unset.
    		Logger.error("Push Service - failed to create notification from unknown message type - " + e);
    	}
	}
	
	/**
	 * Shows the notification.
	 */
	public void show(Context context) {
		// Stored before posting because buildNotification later reads the context from this object
		// on the main thread.
		this.context = context;
		
		// This is here to make sure the notification is published from the UI thread.
		Handler handler = new Handler(context.getMainLooper());
		// Building and notify both run later on the main thread, not on the caller's thread.
		handler.post(new NotificationPoster(this));
	}
	
	/**
	 * @return Returns <code>true</code> if there is text in the push message.
	 */
	public boolean hasText() {
		// A text key counts even when its value is empty.
		return this.display != null && this.display.containsKey("text");
	}
	
}
