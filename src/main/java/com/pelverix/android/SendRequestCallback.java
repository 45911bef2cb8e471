package com.pelverix.android;

import com.loopj.android.http.RequestParams;

import com.pelverix.android.concurrent.TaskDispatcher;

/**
 * The callback for sending the actual request.
 *
 */
final class SendRequestCallback implements WebServiceProvider.ResponseCallback {

    /**
     * The request provider creating this task.
     */
    final WebServiceProvider provider;

    /**
     * The destination URL.
     */
    private final String endpoint;

    /**
     * The callback to use for different sends statuses.
     */
    private final ServiceCallback listener;

    /**
     * Default Ctr.
     * @param url The destination URL.
     * @param c The callback to use for different sends statuses.
     */
    SendRequestCallback(final WebServiceProvider provider, final String url, final ServiceCallback c) {
        this.provider = provider;
        this.endpoint = url;
        this.listener = c;
    }

    /**
     * http.keepAlive is process-wide. It is switched off here, and the earlier value ("true" if
     * unset) is restored by JsonResponseHandler when the response or failure arrives. The handle
     * reaches the caller through a task posted to MAIN.
     */
    @Override
    public void onRequestReady(final RequestParams request) {

        // Write the send request log (the parameters carry cookies, so only the url is logged)
        Logger.info("NPWebServiceProvider - sending request to url: " + endpoint);

        // Get the previous value for keep alive
        final String locKeepAlive = System.getProperty("http.keepAlive", "true");

        // set keep alive to false
        System.setProperty("http.keepAlive", "false");

        // Create the handler
        final JsonResponseHandler responseHandler = new JsonResponseHandler(this.provider, this.listener, locKeepAlive);

        // Create the http request
        final com.loopj.android.http.RequestHandle httpRequest = this.provider.httpClient.get(
                this.endpoint, request, responseHandler);

        // Create the request handle
        final RequestHandle requestHandle = new RequestHandle(httpRequest);

        // The request should be ready
        TaskDispatcher.post(new SuccessTask(this.provider, this.listener, requestHandle), TaskDispatcher.MAIN);

    }

}
