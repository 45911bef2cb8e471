/*
 * Common type for decoded push messages: each subclass adds its fields to a notification bundle
 * and reports its PushMessageType.
 */
package com.pelverix.android;

import android.os.Bundle;

public abstract class PushMessageHandler {
	
	public abstract Bundle writeToBundle(Bundle extras);
	
	public abstract PushMessageType getType();
}
