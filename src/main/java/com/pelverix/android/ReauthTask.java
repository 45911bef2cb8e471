package com.pelverix.android;

import java.util.concurrent.Callable;

/**
 * Response reauth task of an error request.
 * 
 * 
 */
final class ReauthTask implements Callable<Void> {

    /**
     * The request provider creating this task.
     */
    final WebServiceProvider provider;

    /**
     * The callback to notify by this task.
     */
    private final ServiceCallback callback;

    /**
     * Default Ctr.
     * 
     * @param c The callback to notify by this task.
     */
    ReauthTask(final WebServiceProvider provider, final ServiceCallback c) {
        this.provider = provider;
        this.callback = c;
    }

    /**
     * Posted when the status is "reauthenticate". Unless the callback overrides onReauthRequired,
     * this becomes a General error.
     */
    @Override
    public final Void call() {

        // Notify about the reauth error
        callback.onReauthRequired();

        // Done
        return null;

    }

}
