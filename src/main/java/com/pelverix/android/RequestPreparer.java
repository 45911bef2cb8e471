package com.pelverix.android;

import android.text.TextUtils;

import com.loopj.android.http.RequestParams;

import java.util.Map;

/**
 * This task prepares a request to be send.
 *
 */
final class RequestPreparer implements AdvertisingIdFetcher.AdvertisingIdCallback {

    /**
     * The request provider creating this task.
     */
    final WebServiceProvider provider;

    /**
     * The request's parameters.
     */
    private final Map params;

    /**
     * The callback to execute once the request is assembled.
     */
    private final WebServiceProvider.ResponseCallback callback;

    /**
     * Default Ctr.
     *
     * @param params The request's parameters.
     * @param c The callback to execute after the request is assembled.
     */
    RequestPreparer(final WebServiceProvider provider, final Map params, final WebServiceProvider.ResponseCallback c) {
        // params may be null, because several WebServiceProvider calls pass null for requests with
        // no extra parameters.
        this.provider = provider;
        this.params = params;
        this.callback = c;
    }

    /**
     * Parameters are added in this order: shared base params, per-call params, session extras,
     * cookies, then gpsAdId.
     */
    @Override
    public void onAdvertisingIdReady(String advertisingId) {
        
        // Create the request
        final RequestParams request = new RequestParams(this.provider.params);

        // Add the passed parameters to the complete parameter list
        if (null != this.params) {

            // Iterate the parameters
            for (final Object obj : this.params.entrySet()) {

                // Add the parameters
                if (obj instanceof Map.Entry) {
                    // The raw Map forces an unchecked cast. Keys and values are assumed to be
                    // Strings, as every map built in WebServiceProvider is.
                    @SuppressWarnings("unchecked")
                    final Map.Entry<String, String> param = (Map.Entry<String, String>) obj;
                    request.put(param.getKey(), param.getValue());
                }

            }

        }

        // Add the passed parameters from the session
        if (null != UserSession.getInstance()) {

            // Get the session parameters
            for (final Map.Entry<String, String> param : UserSession.getInstance().getParams().entrySet()) {
                request.put(param.getKey(), param.getValue());
            }

        }

        // If we have cookies, use them
        if (null != ProfileManager.getInstance() && null != ProfileManager.getInstance().preferences) {

            // Get the cookies
            final String cookies = GamePreferences.readCookies();

            // If we have cookies - try to add them
            if (!TextUtils.isEmpty(cookies)) {
                // Cookies travel as an ordinary parameter named "cookies". They are added only
                // when the storage holds cookies and the joined string is non-empty.
                request.put("cookies", cookies);
            }
        }

        // Add the advertising id
        if (!TextUtils.isEmpty(advertisingId)) {
            // A null or empty advertising id leaves gpsAdId out.
            request.put("gpsAdId", advertisingId);
        }

        // Notify the callback
        this.callback.onRequestReady(request);
    }

}
