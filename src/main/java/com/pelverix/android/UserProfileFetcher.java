package com.pelverix.android;

import com.pelverix.android.ServiceCallback.ErrorType;

/**
 * An instance of this class helps to register a user with the backend or
 * to update the user's profile.
 * 
 */
final class UserProfileFetcher implements UserSession.RegistrationListener {

    /**
     * This interface functions as a callback for the different {@link UserProfileFetcher}
     * operations like {@link UserProfileFetcher#refresh()}.
     * 
     */
    interface FetchCallback {

        /**
         * The fetching process has finished successfully.
         */
        void onSuccess();

        /**
         * The fetching process has failed.
         */
        void onFailure(final ServiceCallback.ErrorType error);

    }

    /**
     * An instance of {@link UserProfileListener} for handling the profile fetch process.
     * 
     */
    private final class ProfileFetchHandler extends UserProfileListener {

        /**
         * Private default Ctr of the handler.
         */
        private ProfileFetchHandler() {
        }

        /**
         * Reports the failure to the callback first, then detaches and clears the handler, so
         * startFetch and release see no pending fetch afterwards.
         */
        @Override
        public final void onFetchUserProfileFailed(final ErrorType error) {

            Logger.error("NPUserProfileFetcher - failed fetching profile.");

            // Check if we have a listener
            if (null != UserProfileFetcher.this.callback) {

                // Call the listener
                UserProfileFetcher.this.callback.onFailure(error);

            }

            // Remove the pending fetch handler
            if (null != UserProfileFetcher.this.pendingFetch) {
                // The null check covers the handler having been cleared already, for instance by
                // release or by a newer startFetch.
                UserProfileFetcher.this.profileManager.removeListener(UserProfileFetcher.this.pendingFetch);
                UserProfileFetcher.this.pendingFetch = null;
            }
        }

        /**
         * Success mirrors the failure path: callback first, then the handler is detached. The
         * fetched UserProfile is not passed on, since onSuccess takes no arguments.
         */
        @Override
        public final void onFetchUserProfileSuccessfully(final UserProfile userProfile) {

            Logger.debug("NPUserProfileFetcher - success fetching profile.");

            // Check if we have a listener
            if (null != UserProfileFetcher.this.callback) {

                // Call the listener
                UserProfileFetcher.this.callback.onSuccess();

            }

            // Remove the pending fetch handler
            if (null != UserProfileFetcher.this.pendingFetch) {
                UserProfileFetcher.this.profileManager.removeListener(UserProfileFetcher.this.pendingFetch);
                UserProfileFetcher.this.pendingFetch = null;
            }

        }

        /**
         * The session is reset before retrying so the new fetch starts from a cleared session.
         * refresh calls fetch(false), so this retry never forces a cookie refresh, even when the
         * first attempt did.
         */
        @Override
        public final void onShouldReauthenticate() {
            // re-auth happens
            Logger.debug("success fetching profile, reauthenticating...");
            UserSession.getInstance().clearSession();
            // try to recover
            refresh();
        }

    }

    /////////////////////////////////////////////////////////////////

    /**
     * The callback object.
     */
    private FetchCallback callback = null;

    /**
     * The pending fetch listener.
     */
    private UserProfileFetcher.ProfileFetchHandler pendingFetch;

    /**
     * Should the operation force refreshing of cookies.
     */
    private boolean forceRefresh = false;

    /**
     * The current user session.
     */
    private final UserSession session = UserSession.getInstance();

    /**
     * The profile manager.
     */
    private final ProfileManager profileManager = ProfileManager.getInstance();

    ///////////////////////////////////////
    // RegistrationListener implementation
    ///////////////////////////////////////

    @Override
    public final void onRegisterUserFailed(final ErrorType error) {

        // Log the failure
        Logger.error("NPUserProfileFetcher - failed registering.");

        // Check if we have a callback
        if (null != this.callback) {
            // A failed registration ends the operation: no fetch starts, and the listener is
            // removed only after the callback returns.
            this.callback.onFailure(error);
        }

        // Remove the used listener
        this.session.removeRegistrationListener(this);

    }

    /**
     * The fetch starts before this listener is removed. It uses whatever forceRefresh value
     * registerUser or fetch last set. The Boolean result is not checked.
     */
    @Override
    public final void onRegisterUserSuccessfully(final Boolean result) {

        // Log success
        Logger.debug("NPUserProfileFetcher - success registering.");

        // Start a profile fetch operation
        this.startFetch();

        // Remove the used listener
        this.session.removeRegistrationListener(this);

    }

    /**
     * Private method for starting a fetch operation.
     */
    private void startFetch() {

        // Check if we have a pending fetch request
        if (null != this.pendingFetch) {

            // If we have - remove it
            this.profileManager.removeListener(this.pendingFetch);

            // Clear the pending fetch
            this.pendingFetch = null;

        }

        // Create a new handler
        this.pendingFetch = new ProfileFetchHandler();

        // Add the new handler to the profile manager
        this.profileManager.addListener(this.pendingFetch);

        // Request a fetch operation
        this.profileManager.fetchProfile(this.forceRefresh);

    }

    /**
     * Fetches the user's profile without forcing a refresh of the cookies
     * and reports the result via the callback.
     */
    public final void refresh() {

        // Start the operation
        this.fetch(false);

    }

    /**
     * Sets the listener for notifications on different fetching operations status.
     * 
     * @param callback The new listener.
     */
    public final void setCallback(final FetchCallback callback) {
        // Null is allowed. Every notification site checks for null, so clearing the callback
        // silences reports without stopping a registration or fetch in progress.
        this.callback = callback;
    }

    /**
     * Registers the user with the backend using the provided user and password and
     * upon success will refresh the cookies.
     * 
     * @param userId The user's id.
     * @param password The user's password.
     */
    public final void registerUser(final String userId, final String password) {

        // Ensure that we'll force refresh cookies on registration success
        this.forceRefresh = true;

        // Register a registration listener
        this.session.addRegistrationListener(this);

        // Try registering the user
        this.session.login(userId, password);

    }

    /**
     * This method either requests a registration from the user session or
     * starts fetching the profile directly, depending on the session state.
     * 
     * @param refresh should the operation force refreshing of the cookies.
     */
    public final void fetch(final boolean refresh) {

        // persist refresh flag
        this.forceRefresh = refresh;

        // Check if the session is missing
        if (this.session.isSessionMissing()) {

            // Register a registration listener
            this.session.addRegistrationListener(this);

            // Request registration
            this.session.registerGuest();

        } else {

            // Fetch the profile directly
            this.startFetch();

        }

    }

    /**
     * Clean up the instance.
     */
    public final void release() {

        // Remove self from the UserSession
        this.session.removeRegistrationListener(this);

        // Check if we are registering - and cancel it
        if (this.session.isBusy()) {
            // The fetcher removes itself as a registration listener before cancelling, so the
            // cancellation is not reported back to it. Registration is cancelled only while it is
            // still running.
            this.session.cancelRegistration();
        }

        // Check if we have a pending fetch
        if (null != this.pendingFetch) {

            // Cancel the fetch
            this.profileManager.removeListener(this.pendingFetch);
            // ProfileManager is a shared instance, so the check below cancels whatever fetch the
            // profile manager is running, not only one this fetcher started.
            this.pendingFetch = null;

        }

        // Check if the profile manager is fetching - if it is cancel such process
        if (this.profileManager.isBusy()) {

            // If we have a fetching operation going - cancel it
            this.profileManager.cancelFetch();

        }

    }

}
