package com.pelverix.android;

import java.util.concurrent.Callable;

/**
 * Task that cancels a pending request.
 *
 */
final class RequestCancelTask implements Callable<Void> {

    /**
     * The request provider creating this task.
     */
    final WebServiceProvider provider;

    /**
     * The request handle to cancel.
     */
    private final RequestHandle handle;

    /**
     * Default ctr.
     * @param requestHandle The request to cancel.
     */
    RequestCancelTask(final WebServiceProvider provider, final RequestHandle requestHandle) {
        this.provider = provider;
        this.handle = requestHandle;
    }

    /**
     * Posted to TaskDispatcher.BACKGROUND by cancelRequest. A handle holding a null request is
     * ignored, and call always returns null, as Callable<Void> requires.
     */
    @Override
    public final Void call() {
            
        // Get the internal request and cancel it
        final com.loopj.android.http.RequestHandle internalRequest = this.handle.getRequest();
        
        // Check if we have such
        if (null != internalRequest) {

            // Only cancel a request that is still running
            if (!internalRequest.isFinished() && !internalRequest.isCancelled()) {

                // Cancel
                internalRequest.cancel(true);

            }

        }

        // Nothing more to do
        return null;

    }

}
