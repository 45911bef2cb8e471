/*
 * Carries the match id of a tournament-result push, converting it from text in the notification
 * properties to an int in the extras bundle and back through the Bundle constructor.
 */
package com.pelverix.android;

import android.os.Bundle;

public final class TournamentResultMessage extends PushMessageHandler {

	public final int matchId;
	
	public TournamentResultMessage(Bundle bundle){
		this.matchId = MapUtils.getInt(bundle, "matchId");
	}
	
	public TournamentResultMessage(PushNotification notification){
		// matchId text that is not numeric makes parseInt throw NumberFormatException, so no
		// notification is shown for that payload.
		this.matchId = Integer.parseInt(MapUtils.getStringOrDefault(notification.properties , "matchId" , ""));
	}
	
	@Override
	public Bundle writeToBundle(Bundle extras) {
		extras.putInt("matchId", this.matchId);
		return extras;
	}
	
	@Override
	public PushMessageType getType() {
		return PushMessageType.NPPushMessageTypeTournamentResult;
	}

}
