/*
 * Push message kinds keyed by the numeric type code sent in the payload. fromCode finds the
 * constant for a code by a linear scan, and any unlisted code, such as 5, gives
 * NPPushMessageTypeUnknown.
 */
package com.pelverix.android;

enum PushMessageType {

    NPPushMessageTypeUnknown(0),
    NPPushMessageTypeMatchInvite(11),
    NPPushMessageTypeMatchWillExpire(21),
    NPPushMessageTypeMatchExpired(22),
    NPPushMessageTypeScoreUpdate(31),
    NPPushMessageTypeTournamentResult(41),;

    public static PushMessageType fromCode(int code) {
        for (PushMessageType value : PushMessageType.values()) {
            if (value.code == code) return value;
        }

        return NPPushMessageTypeUnknown;
    }

    private final int code;

    private PushMessageType(int code) {
        this.code = code;
    }
}
