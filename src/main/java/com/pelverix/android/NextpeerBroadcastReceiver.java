/*
 * Receives broadcasts that either carry a push message or wake the push service. A bundle under
 * "Extra_Message_Bundle" is stored as Nextpeer's pending push message, where NextpeerActivity
 * later reads it, and the host app is restarted through its own launch intent. Any other broadcast
 * starts NextpeerPushService.
 */
package com.pelverix.android;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

public class NextpeerBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
        PackageManager pm = context.getPackageManager();
        int hasPerm = pm.checkPermission(
        		Manifest.permission.RECEIVE_BOOT_COMPLETED, 
                context.getPackageName());
        // A missing permission is only logged; handling continues.
        if (hasPerm != PackageManager.PERMISSION_GRANTED)
        {
             Log.v("Nextpeer", "Nextpeer push service requires internet connection. Your AndroidManifest.xml file should include '" + Manifest.permission.RECEIVE_BOOT_COMPLETED + "' permission");
        }
        
		Bundle message = intent.getBundleExtra("Extra_Message_Bundle");
		if (message != null) {
			Nextpeer.getInstance().setPendingPushMessage(message);
			
			// Restart application
			PackageManager manager = context.getPackageManager();
			Intent startActivityIntent = manager.getLaunchIntentForPackage(context.getPackageName());
			// CLEAR_TOP brings the launch activity to the front of the new task without an
			// animation.
			startActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
			context.getApplicationContext().startActivity(startActivityIntent);
		} else {
			NextpeerPushService.startService(context);
		}
	}
}
