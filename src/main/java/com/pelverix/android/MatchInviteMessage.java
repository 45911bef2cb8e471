/*
 * Carries the match id of a match-invite push. It is parsed from notification properties when the
 * notification is built, stored in the extras bundle, and read back as an int by the Bundle
 * constructor.
 */
package com.pelverix.android;

import android.os.Bundle;

public final class MatchInviteMessage extends PushMessageHandler {

	public final int matchId;
	
	public MatchInviteMessage(Bundle bundle){
		this.matchId = MapUtils.getInt(bundle, "matchId");
	}
	
	public MatchInviteMessage(PushNotification notification){
		// An absent matchId falls back to "0", so parsing yields 0 rather than throwing.
		this.matchId = Integer.parseInt(MapUtils.getStringOrDefault(notification.properties , "matchId" , "0"));
	}
	
	@Override
	public Bundle writeToBundle(Bundle extras) {
		extras.putInt("matchId", this.matchId);
		return extras;
	}
	
	@Override
	public PushMessageType getType() {
		return PushMessageType.NPPushMessageTypeMatchInvite;
	}

}
