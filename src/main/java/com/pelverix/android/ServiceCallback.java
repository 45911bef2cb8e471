package com.pelverix.android;

/**
 * A callback to be used when sending http requests to the REST API.
 *
 */
abstract class ServiceCallback {
    
    /**
     * MismatchedBundleIdentifier comes only from backend error code 1444. Every other failure,
     * including the local permission and network checks, uses General.
     */
    enum ErrorType {

        /**
         * Reporting a general error
         */
        General,

        /**
         * Reporting an error that occurred because the bundle identifier mismatch the bundle identifier in the dashboard
         */
        MismatchedBundleIdentifier
    }

    /**
     * Reports that the request was send, and provides a way to
     * cancel it if required.
     * 
     * @param requestHandle A handle to the actually sent request.
     */
    public void onRequest(final RequestHandle requestHandle) {
        // no op
    }

    /**
     * Reports that the request has completed with a success,
     * and provides the responded message back.
     * 
     * @param responseBody The responded message.
     */
    public abstract void onSuccess(String responseBody);

    /**
     * Reports that the request failed. Send the http exception
     * thrown with the message.
     * 
     * @param ex The failure exception.
     * @param errorType the error type
     */
    public abstract void onError(Throwable ex, ErrorType errorType);

    /**
     * Notifies that the request proceeded during current authentication is
     * invalid and it is required to reauthenticate again
     */
    public void onReauthRequired() {
        // By default a reauthentication request turns into a General error with a fixed message,
        // so callers that don't override this see it as an ordinary failure.
        onError(new Exception("Failed due to reauthenticate"), ErrorType.General);
    }
    
}
