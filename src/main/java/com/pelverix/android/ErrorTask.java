package com.pelverix.android;

import com.pelverix.android.ServiceCallback.ErrorType;

import java.util.concurrent.Callable;

/**
 * Response task of an error request, parameterized by the
 * request specific error.
 *
 */
final class ErrorTask implements Callable<Void> {

    /**
     * The request provider creating this task.
     */
    final WebServiceProvider provider;

    /**
     * The callback to notify by this task.
     */
    private final ServiceCallback callback;

    /**
     * The error itself.
     */
    private final Throwable error;

    /**
     * The error's origin.
     */
    private final ErrorType errorType;

    /**
     * Default Ctr.
     *
     * @param c The callback to notify by this task.
     * @param err The error itself.
     * @param errType The error's origin.
     */
    ErrorTask(final WebServiceProvider provider, final ServiceCallback c, final Throwable err, final ErrorType errType) {
        this.provider = provider;
        this.callback = c;
        this.error = err;
        this.errorType = errType;
    }

    /**
     * Posted to MAIN for malformed or non-ok responses and for transport failures. Errors found
     * before sending are reported directly and never use this task.
     */
    @Override
    public final Void call() {

        // Notify about the error
        this.callback.onError(this.error, this.errorType);

        // Done
        return null;

    }

}
