/*
 * Gson payload that registers a user uuid for a game id, with capabilities always sent as 0
 * because only this constructor sets it.
 */
package com.pelverix.android;

import com.google.gson.annotations.SerializedName;

final class DeviceRegistration {

    @SerializedName("userUuid")
    private final String userUuid;

    @SerializedName("gameId")
    private final int gameId;

    @SerializedName("capabilities")
    private final int capabilities;

    public DeviceRegistration(String userUuid, int gameId) {
    	this.userUuid = userUuid;
    	this.gameId  = gameId;
    	this.capabilities = 0;
    }
}
