/*
 * Gson fills the private fields by reflection, and a field missing from the JSON keeps its
 * default, so tournamentId is null and errorCode is 0 when absent.
 */
package com.pelverix.android;

/**
 * A tournament of the profile's entries, read with Gson.
 */
final class TournamentItem {

	private String tournamentId;

	/** The most players of a match. */
	private int matchLimit;

	/** Above 0 when the backend could not give this tournament. */
	private int errorCode;

	String getTournamentId() {
		return tournamentId;
	}

	int getMatchLimit() {
		return matchLimit;
	}

	int getErrorCode() {
		return errorCode;
	}
}
