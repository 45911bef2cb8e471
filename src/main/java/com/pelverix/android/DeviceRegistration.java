package com.pelverix.android;

import com.a.a.a.ab;

final class DeviceRegistration {

    @ab(a = "userUuid")
    private final String userUuid;

    @ab(a = "gameId")
    private final int gameId;

    @ab(a = "capabilities")
    private final int capabilities;

    public DeviceRegistration(String userUuid, int gameId) {
    	this.userUuid = userUuid;
    	this.gameId  = gameId;
    	this.capabilities = 0;
    }
}
