/*
 * Maps the backend's profile JSON onto nested classes that Gson fills by field name. The root
 * holds the entries, the game info and the settings, and callers check isValid before using them.
 * Fields absent from the JSON keep Java defaults, which the accessors turn into empty arrays or
 * null.
 */
package com.pelverix.android;

import java.util.Map;

/**
 * The player's profile: the entrypoint answer, read with Gson.
 */
final class UserProfile {

	/** The tournaments the player can enter. */
	TournamentItem[] entries;

	GameInfo gameInfo;

	Settings settings;

	/** Whether the backend wants the profile fetched again before it is reused. */
	private boolean needsRefresh;

	/** The player's name. */
	private String name;

	/** The player's avatar URL. */
	private String avatarUrl;

	boolean needsRefresh() {
		return needsRefresh;
	}

	/**
	 * @return Whether the game info, the settings and the entries are present.
	 */
	boolean isValid() {
		// All three must be present: a profile with entries and game info but no settings gives
		// false.
		return gameInfo != null && settings != null && entries != null;
	}

	void setName(String name) {
		this.name = name;
	}

	void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}

	/**
	 * The game's part of the profile.
	 */
	static final class GameInfo {

		int gameId;

		/** A message for the log. */
		private String message;

		/** The EntrypointState value of the next client state. */
		private int nextUcState;

		private ProfileSectionItem[] primarySections;

		private ProfileSectionItem[] secondarySections;

		String getMessage() {
			return message;
		}

		EntrypointState getNextUcState() {
			// The state is kept as the raw int and converted on each read, so the JSON carries a
			// number.
			return EntrypointState.fromValue(nextUcState);
		}

		/**
		 * @return The primary sections (the array itself, so it can be sorted in place); an empty
		 *         array when missing.
		 */
		ProfileSectionItem[] getPrimarySections() {
			// Replacing null with a stored empty array means later calls return that same array,
			// and callers can loop or sort it without a null check.
			if (primarySections == null) {
				primarySections = new ProfileSectionItem[0];
			}
			return primarySections;
		}

		/**
		 * @return The secondary sections (the array itself, so it can be sorted in place); an
		 *         empty array when missing.
		 */
		ProfileSectionItem[] getSecondarySections() {
			if (secondarySections == null) {
				secondarySections = new ProfileSectionItem[0];
			}
			return secondarySections;
		}

		/**
		 * A section of the dashboard, sorted by its order.
		 */
		static final class ProfileSectionItem {

			private int order;

			int getOrder() {
				return order;
			}
		}
	}

	/**
	 * The settings the backend gives the client.
	 */
	static final class Settings {

		/** The cookies sent with every request. */
		String cookies;

		/** The push message key. */
		String psk;

		/** The push keep-alive interval. */
		int pskAi;

		/** The most friends one invite may select; 0 means no limit. */
		int inviteLimit;

		/** The share texts by key (e.g. "invite"). */
		private Map<String, String> shareMessages;

		/**
		 * @return The share text under the key, or null.
		 */
		String getShareMessage(String key) {
			// The null check covers the map itself, so a profile without share texts answers null
			// for every key, just as for an unknown key.
			return (shareMessages != null) ? shareMessages.get(key) : null;
		}
	}
}
