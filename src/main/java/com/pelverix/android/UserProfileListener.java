package com.pelverix.android;

import com.pelverix.android.ServiceCallback.ErrorType;

/**
 * Every callback has an empty default body. Subclasses override only the events they need, and
 * other events are dropped silently.
 */
abstract class UserProfileListener {

    /**
     * Called when a user profile fetch request completes
     * successfully
     */
    public void onFetchUserProfileSuccessfully(final UserProfile userProfile) {
    }

    /**
     * Called when a user profile fetch request failed to complete
     * 
     * @param error The type of the failure.
     */
    public void onFetchUserProfileFailed(final ErrorType error) {
    }

    /**
     * Called when the user should reauthenticate.
     */
    public void onShouldReauthenticate() {
    }

}
