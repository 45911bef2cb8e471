package com.pelverix.android;

import java.util.concurrent.Callable;

/**
 * A task notifying the callback that an http request was sent, passing its handle.
 *
 */
final class SuccessTask implements Callable<Void> {

    /**
     * The request provider creating this task.
     */
    final WebServiceProvider provider;

    /**
     * The callback to notify about this task.
     */
    private final ServiceCallback callback;

    /**
     * The handle to the successfully open HTTP request.
     */
    private final RequestHandle handle;

    /**
     * Default Ctr.
     *
     * @param h The handle to the successfully open HTTP request.
     * @param c The callback to notify about this task.
     */
    SuccessTask(final WebServiceProvider provider, final ServiceCallback c, final RequestHandle h) {
        this.provider = provider;
        this.callback = c;
        this.handle = h;
    }

    /**
     * Posted right after the request is created, so the caller can cancel it. The result arrives
     * later through SuccessStringTask, ErrorTask or ReauthTask.
     */
    @Override
    public final Void call() {

        // Notify about the success
        this.callback.onRequest(this.handle);

        // Done
        return null;

    }

}
