package com.pelverix.android;

import java.util.concurrent.Callable;

/**
 * Response task of a success request ready to be used
 * by the callback, parameterized by the request's response.
 *
 */
final class SuccessStringTask implements Callable<Void> {

    /**
     * The request provider creating this task.
     */
    final WebServiceProvider provider;

    /**
     * The callback to notify about this task.
     */
    private final ServiceCallback callback;

    /**
     * The responsed message.
     */
    private final String message;

    /**
     * Default Ctr.
     *
     * @param c The callback to notify about this task.
     * @param msg The responsed message.
     */
    SuccessStringTask(final WebServiceProvider provider, final ServiceCallback c, final String msg) {
        this.provider = provider;
        this.callback = c;
        this.message = msg;
    }

    /**
     * Posted to MAIN by JsonResponseHandler only when the status is "ok" (any case). It carries
     * the whole raw body, not a parsed object.
     */
    @Override
    public final Void call() {

        // Notify about the success
        this.callback.onSuccess(this.message);

        // Done.
        return null;

    }

}
