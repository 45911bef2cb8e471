package com.pelverix.android;

import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.loopj.android.http.AsyncHttpResponseHandler;
import cz.msebera.android.httpclient.Header;

import com.pelverix.android.ServiceCallback.ErrorType;
import com.pelverix.android.concurrent.TaskDispatcher;

/**
 * Turns each response into one task posted to TaskDispatcher.MAIN. It restores http.keepAlive on
 * both the response and the failure path.
 */
final class JsonResponseHandler extends AsyncHttpResponseHandler {

    /**
     * The request provider creating this task.
     */
    final WebServiceProvider provider;

    /**
     * The callback to notify about request execution results.
     */
    private final ServiceCallback callback;
    
    
    /**
     * The original keep alive value, restored once the response arrives.
     */
    private final String originalKeepAlive;

    /**
     * Default Ctr.
     *
     * @param c The callback to use.
     * @param locKeepAlive The keep alive value to restore.
     */
    JsonResponseHandler(final WebServiceProvider provider, final ServiceCallback c, final String locKeepAlive) {
        super();
        this.provider = provider;
        this.callback = c;
        this.originalKeepAlive = locKeepAlive;
    }

    /**
     * The body is decoded with the platform default charset.
     */
    @Override
    public final void onSuccess(final int statusCode, final Header[] headers, final byte[] result) {

        // Get the response
        final String resultString = new String(result);
        if(!TextUtils.isEmpty(resultString)) {
            // The body may carry the session token, so only its length is logged
            Logger.debug("NPWebServiceProvider - Received response of length " + resultString.length());
        }
        // Any exception while parsing or reading fields, such as a non-string status, is reported
        // as "Could not parse JSON object". On "ok", the session token is stored before the
        // success task is posted, so the callback already sees the new token.
        try {

            // Create the JSON parser
            final JsonParser jsonParser = new JsonParser();

            // Parse the response
            final JsonElement json = jsonParser.parse(resultString);

            // Ensure valid json
            if (json.isJsonObject()) {

                // Get the json object
                final JsonObject jsonObject = json.getAsJsonObject();

                // Get the status
                if (jsonObject.has("status")) {

                    // Get the status
                    final String status = jsonObject.get("status").getAsString();

                    // Check the status - 'ok'
                    if (status.equalsIgnoreCase("ok")) {

                        // Check if there's a session token
                        if (jsonObject.has("sessionToken")) {

                            // Get the session token
                            final String sessionToken = jsonObject.get("sessionToken").getAsString();

                            // Get the user session
                            final UserSession userSession = UserSession.getInstance();

                            // Make sure we have one
                            if (null != userSession) {

                                // set the actual session token we got
                                userSession.setSessionToken(sessionToken);

                            }

                        }

                        // Post the method that we should call the success callback
                        TaskDispatcher.post(new SuccessStringTask(this.provider, this.callback, resultString),
                                TaskDispatcher.MAIN);

                    }
                    // Not OK, maybe it is error
                    else if (status.equalsIgnoreCase("error")) {

                        // Error code
                        boolean handled = false;
                        // An "error" status with no errorCode, or with any code other than 1444,
                        // is reported as General.
                        if (jsonObject.has("errorCode")) {

                            // Get the error code
                            final int errorCode = jsonObject.get("errorCode").getAsInt();

                            // check if this error code represents bundle identifier mismatch
                            if (errorCode == 1444) {

                                // Post the failure callback, letting the client know there's a mismatch between app and product
                                TaskDispatcher.post(new ErrorTask(this.provider, this.callback, new Exception(
                                        "Package identifier does not match the game settings in the dashboard"),
                                        ErrorType.MismatchedBundleIdentifier), TaskDispatcher.MAIN);

                                // Marking the code as handled stops a second, General error from
                                // being posted for the same response.
                                handled = true;

                            }

                        }

                        // If the problem wasn't handled, can't recover
                        if (!handled) {

                            // Post the failure callback, letting the client know of a general problem
                            TaskDispatcher.post(new ErrorTask(this.provider, this.callback, new Exception(
                                    "JSON response status is error, but error code is unknown"),
                                    ErrorType.General), TaskDispatcher.MAIN);

                        }

                    }
                    // Sometimes we get re-authenticate status
                    else if (status.equalsIgnoreCase("reauthenticate")) {

                        // Post the reauth callback, letting the client know about the reauth request
                        TaskDispatcher.post(new ReauthTask(this.provider, this.callback), TaskDispatcher.MAIN);

                    } else {

                        // Post the failure callback, letting the client know there's a json problem
                        TaskDispatcher.post(new ErrorTask(this.provider, this.callback, new Exception(
                                "JSON response status is not OK, but " + status), ErrorType.General),
                                TaskDispatcher.MAIN);

                    }

                } else {

                    // Post the failure callback, letting the client know there's a json problem
                    TaskDispatcher.post(new ErrorTask(this.provider, this.callback, new Exception(
                            "JSON response status was missing"), ErrorType.General), TaskDispatcher.MAIN);

                }

            } else {

                // Post the failure callback, letting the client know there's a json problem
                TaskDispatcher.post(new ErrorTask(this.provider, this.callback, new Exception(
                        "JSON response is invalid"), ErrorType.General), TaskDispatcher.MAIN);

            }

        } catch (final Exception ex) {

            // Post the failure callback, letting the client know there's a json parsing problem
            TaskDispatcher.post(new ErrorTask(this.provider, this.callback, new Exception(
                    "Could not parse JSON object"), ErrorType.General), TaskDispatcher.MAIN);

        }

        // Reset http.keepAlive
        System.setProperty("http.keepAlive", this.originalKeepAlive);

    }

    /**
     * When a body exists, it becomes the exception message, with the transport error kept as the
     * cause. Otherwise the transport error is passed on unchanged.
     */
    @Override
    public final void onFailure(final int statusCode, final Header[] headers, final byte[] responseBody, final Throwable error) {

        // Check if we have a response body in the error case
        if (null != responseBody) {

            // Get the response body
            final String resultString = new String(responseBody);

            // Log the result
            Logger.error("NPWebServiceProvider - received error: " + resultString);

            // Update the client
            TaskDispatcher.post(new ErrorTask(this.provider, this.callback, new Exception(resultString, error),
                    ErrorType.General), TaskDispatcher.MAIN);

        } else {

            // Post a failure with only the error
            TaskDispatcher.post(new ErrorTask(this.provider, this.callback, error, ErrorType.General), TaskDispatcher.MAIN);

        }

        // Reset http.keepAlive
        System.setProperty("http.keepAlive", this.originalKeepAlive);

    }

}
