package com.pelverix.android;

import android.text.TextUtils;

import java.util.Arrays;

/**
 * This class will query the server regarding the player's profile<br>
 * The logic is to call the entry-point request after the login<br>
 * and save a version of the player profile<br>
 * Whenever the user profile needs updating the fetchProfile method can be called
 *
 */
final class ProfileManager {
	/**
	 * The singleton instance
	 */
	private static ProfileManager instance = null;

	/**
	 * The local profile<br>
	 * null until the first successfully fetch
	 */
	UserProfile profile = null;

	/**
	 * Pending request for updating the profile<br>
	 * Same as in UserSession we need to keep track
	 * of pending request to thread the registration,
	 * fetch, start session pieces together<br>
	 * This should not be touched if the session is
	 * not exists or busy
	 */
	RequestHandle pendingRequest = null;

	/**
	 * List of registered listeners for events relating
	 * to profile updated
	 */
	final ListenerList<UserProfileListener> listeners = new ListenerList<UserProfileListener>();

	/**
	 * A user might be playing he has preferences that can be modified by
	 * the SDK
	 */
	public final GamePreferences preferences = new GamePreferences();

	/**
	 * The profile manager fetching status indicator
	 * which is true when it is busy, so that it will not use it concurrently
	 */
	volatile boolean fetching = false;
	
	/**
	 * This class should only be constructed using {@link #init()}<br>
	 * The default call would be to fetchProfile - this will use data already
	 * fetched or wait until fetch is complete<br>
	 * The method might also return null - at anytime so one should serialize
	 * the use of profileManager
	 */
	private ProfileManager() { }

	/**
	 * Get the instance of the ProfileManager
	 * @return the instance of ProfileManager. Can only be called after {@link #init()}
	 */
	public static ProfileManager getInstance() {
		// Null until init() has run.
		return instance;
	}

	/**
	 * This will notify all listeners that the fetch request failed
	 * @param error The error that led to the failure
	 */
	void notifyFetchFailed(ServiceCallback.ErrorType error) {
		// The busy state is cleared before listeners run, so a listener may call fetchProfile
		// again.
		pendingRequest = null;
		fetching = false;

		for (int i = listeners.size(); i > 0; i--) {
			final UserProfileListener listener = listeners.get(i - 1);

			listener.onFetchUserProfileFailed(error);
		}

		listeners.applyPendingChanges();
	}

	/**
	 * Check whether the new user profile is valid or not
	 * @param profile the profile to check
	 * @return true iff the profile is not null and none of its entries has a positive error code
	 */
	static boolean isProfileValid(UserProfile profile) {
		// An entry counts as failed only when its error code is above 0. A profile with no entries
		// is valid.
		if (profile == null) {
			return false;
		}
		
		boolean hasFailedEntry = false;
		for (TournamentItem tournament : profile.entries) {
			if (tournament.getErrorCode() > 0) {
				hasFailedEntry = true;
				break;
			}
		}

		return !hasFailedEntry;
	}

	/**
	 * Create a new ProfileManager instance
	 */
	public static void init() {
		if (instance == null) {
			instance = new ProfileManager();
		}
	}

	/**
	 * Handle a response indicating that the user needs to be reauthenticated<br>
	 * This will clear the cookie and notify
	 * all listeners that ReAuth is needed
	 */
	void handleReauthRequired() {
		// Writing null removes the stored cookies from the preferences file.
		preferences.setCookies(null);

		for (int i = listeners.size(); i > 0; i--) {
			final UserProfileListener listener = listeners.get(i - 1);

			listener.onShouldReauthenticate();
		}

		listeners.applyPendingChanges();

		// Unlike the other paths, the busy state is cleared only after listeners have run. A
		// fetchProfile call made from onShouldReauthenticate is therefore ignored.
		pendingRequest = null;
		fetching = false;
	}

	/**
	 * This will complete the process for this manager<br>
	 * first clear the pending request and set fetching to false<br>
	 * then update the preferences with the new values<br>
	 * and finally notify the listeners that the fetch was successful
	 * and that they can call getProfile to get the new profile
	 */
	final void completeFetch() {
		// This must come first: getProfile() returns null while busy, and listeners read the
		// profile through it.
		pendingRequest = null;
		fetching = false;

		// Requires a non-null profile. It is reached after a successful parse, or from
		// fetchProfile when a local profile already exists.
		Logger.info(profile.gameInfo.getMessage());

		preferences.setGameId(profile.gameInfo.gameId);
		preferences.setCookies(profile.settings.cookies);
		preferences.setPsk(profile.settings.psk);
		preferences.setPskAi(profile.settings.pskAi);
		
		// Only the next state is stored here. getLastUcState, which the next fetch sends, is not
		// changed.
		preferences.setNextUcState(profile.gameInfo.getNextUcState());

		final ProfileSectionComparator comparator = new ProfileSectionComparator(
				this);

		// Sections are sorted in place by ascending order. Arrays.sort on objects is stable, so
		// equal orders keep the server's order.
		Arrays.sort(profile.gameInfo.getPrimarySections(), comparator);
		Arrays.sort(profile.gameInfo.getSecondarySections(), comparator);

		for (int i = listeners.size(); i > 0; i--) {
			final UserProfileListener listener = listeners.get(i - 1);

			listener.onFetchUserProfileSuccessfully(profile);
		}

		listeners.applyPendingChanges();		
	}

	/**
	 * Add a listener to the manager<br>
	 * The listeners are only removed from the list manually
	 * @param listener the listener to add
	 */
	public final void addListener(UserProfileListener listener) {
		listeners.add(listener);
	}

	/**
	 * Fetch the user profile from the server<br>
	 * This will be done automatically after the user
	 * is logged in to the SDK successfully
	 * @param force forces the user to be fetches, does not use and local
	 * data that was first fetched
	 */
	public final void fetchProfile(boolean force) {
		if (!isBusy()) {
			// The local profile can be reused if it is not forced and does not need a refresh
			boolean isValid = !force && getProfile() != null && !getProfile().needsRefresh();
			
			if (! isValid) {
				// fetching is set before the request so repeated calls are ignored until the
				// callback notifies.
				fetching = true;

				// Read the name and avatar url that was memorized
				String name = preferences.getName();
				String avatarUrl = preferences.getAvatarUrl();

				EntrypointState state = preferences.getLastUcState();
				
				// This records whether a stored name or avatar goes out with this request, so the
				// callback knows whether to clear them.
				final boolean hasNameOrAvatar = (! TextUtils.isEmpty(name) || ! TextUtils.isEmpty(avatarUrl));
				ProfileFetchCallback profileFetchCallback = new ProfileFetchCallback(this, hasNameOrAvatar);
				WebServiceProvider.getInstance().enterEntryPoint(name, avatarUrl, state, profileFetchCallback);
			}
			else {
				// Reusing the local profile still runs completeFetch. That rewrites the
				// preferences, re-sorts the sections and notifies listeners.
				completeFetch();
			}
		}
	}

	/**
	 * Removing a listener is only done explicitly even if the
	 * caller object no longer exists!
	 * @param listener
	 */
	public final void removeListener(UserProfileListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Return if the profile manager is busy fetching the user profile
	 * @return true iff the user is busy fetching the profile
	 */
	public final boolean isBusy() {
		return fetching || pendingRequest != null;
	}

	/**
	 * Return the user profile or null if the user does not
	 * have a valid profile, is still fetching or failed somehow
	 * @return the player's profile
	 */
	public final UserProfile getProfile() {
		// Returns null while a fetch is pending, even if an earlier profile exists.
		return isBusy() ? null : profile;
	}

	/**
	 * Cancel the pending fetch request, if any
	 */
	public final void cancelFetch() {
		if (pendingRequest != null) {
			WebServiceProvider.getInstance().cancelRequest(pendingRequest);
		}

		// The flags are cleared even when no request handle exists, which abandons a fetch that
		// had only set fetching.
		pendingRequest = null;
		fetching = false;
	}
}
