/*
 * Holds a match's id as Gson fills it; an absent field leaves 0.
 */
package com.pelverix.android;

/**
 * A match, read with Gson.
 */
final class MatchInfo {

	int matchId;
}
