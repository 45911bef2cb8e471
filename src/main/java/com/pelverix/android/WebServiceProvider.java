package com.pelverix.android;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import com.pelverix.android.ServiceCallback.ErrorType;
import com.pelverix.android.concurrent.TaskDispatcher;

import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The Web Service Provider is used to send HTTP requests to the backend.
 */
final class WebServiceProvider {
    
    /**
     * Receives a request that was assembled with all the parameters and
     * cookies required by the backend.
     * 
     *
     */
    interface ResponseCallback {
        
        /**
         * Reports the request that was created.
         * 
         * @param request The request to extend.
         */
        void onRequestReady(final RequestParams request);
        
    }

    ////////////////////////////////////////////////////////////////////////////
    // Static
    ////////////////////////////////////////////////////////////////////////////

    /**
     * The non re-entrant web service handler.
     */
    private static WebServiceProvider instance = null;

    /**
     * Gets the service handler.
     */
    public static WebServiceProvider getInstance() {
        // Returns null until init has run, so init must be called before any request is sent.
        return WebServiceProvider.instance;
    }

    /**
     * Initializes the web service handler.
     */
    public static void init(final Context context) {

        // Check the service handler
        if (null == instance) {
            // Only the first call creates the instance. Later calls, even with another Context,
            // leave it unchanged.
            instance = new WebServiceProvider(context);
        }

    }

    ////////////////////////////////////////////////////////////////////////////
    // Members
    ////////////////////////////////////////////////////////////////////////////

    /**
     * The complete list of parameters.
     */
    Map<String, String> params;

    /**
     * A client for asynchronous http(s) calls.
     */
    AsyncHttpClient httpClient;

    /**
     * A flag whether the application has internet permission.
     */
    private boolean hasInternetPermission = true;

    /**
     * The current application's context.
     */
    private Context context;

    /**
     * Whether there's network state permission.
     */
    private boolean hasNetworkStatePermission;

    /**
     * The system connectivity manager.
     */
    private ConnectivityManager connectivityManager = null;

    /////////////////////////////////////////////////////////////////////////
    // Construction & initialization
    /////////////////////////////////////////////////////////////////////////

    /**
     * Default Ctr - creates a new instance of the web service provider.
     */
    private WebServiceProvider(final Context context) {

        // Initialize default parameters
        this.params = new ConcurrentHashMap<String, String>();

        // Cache permissions status
        final PackageManager packageManager = context.getPackageManager();
        // Permissions are read once here. A later change is never seen, because init never builds
        // a second instance.
        this.hasInternetPermission = packageManager.checkPermission(Manifest.permission.INTERNET,
                context.getPackageName()) == PackageManager.PERMISSION_GRANTED;

        // Get the system connectivity manager
        if (null == this.connectivityManager) {
            this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        // Create the http client
        this.httpClient = new AsyncHttpClient();
        this.httpClient.removeAllHeaders();
        
        // set the user agent
        {
            // A non-empty system http.agent is used as is. Otherwise an agent is built, e.g.
            // "Android | my.game | 2.0 | 1.4.7 (unknown; 9; en_US)".
            String ua = System.getProperty("http.agent");
            if (TextUtils.isEmpty(ua)) {
                String deviceName = Build.MODEL;
                // An empty model becomes "unknown", so the parenthesised part keeps the same field
                // count.
                deviceName = TextUtils.isEmpty(deviceName) ? "unknown" : deviceName;
                ua = "Android" + " | "
                        + context.getPackageName()  + " | "
                        + AppVersionHelper.getVersionName(context) + " | "
                        + "1.4.7"  + " (" + deviceName + "; " + Build.VERSION.RELEASE + "; " + Locale.getDefault().toString() + ")";
            }
            this.httpClient.setUserAgent(ua);
        }

        // The context is the app's context
        this.context = context;

        // Chek whether the app has permissions for fetching network state
        this.hasNetworkStatePermission = packageManager.checkPermission(Manifest.permission.ACCESS_NETWORK_STATE,
                context.getPackageName()) == PackageManager.PERMISSION_GRANTED;

        // Get the app settings
        final AppSettings settings = AppSettings.getInstance();

        // Add the base parameters

        // Android capabilities
        this.params.put("androidCapabilities", String.valueOf(0x1 | 0x2 | 0x4));

        // Product key
        this.params.put("productKey", settings.getProductKey());

        // Android Id
        String param = settings.getAndroidId();
        // ConcurrentHashMap rejects null values, so optional fields are added only when non-empty,
        // and a missing value omits the key. The unfiltered productKey and sdkVersion above must
        // therefore never be null, or construction throws. The capabilities value is sent as "7"
        // (0x1 | 0x2 | 0x4).
        if (!TextUtils.isEmpty(param)) {
            this.params.put("androidId", param);
        }

        // Android UDID
        param = settings.getAndroidUdid();
        if (!TextUtils.isEmpty(param)) {
            this.params.put("androidUdid", param);
        }

        // SDK version
        this.params.put("sdkVersion", settings.getSdkVersion());

        // Mac Id
        param = settings.getMacId();
        if (!TextUtils.isEmpty(param)) {
            this.params.put("macId", param);
        }

        // Serial Id
        param = settings.getSerialId();
        if (!TextUtils.isEmpty(param)) {
            this.params.put("serialId", param);
        }

        // Device name
        param = settings.getDeviceName();
        if (!TextUtils.isEmpty(param)) {
            this.params.put("androidDeviceName", param);
        }

        // Device manufacturer
        param = settings.getManufacturer();
        if (!TextUtils.isEmpty(param)) {
            this.params.put("deviceManufacturer", param);
        }

        // Device OS
        param = settings.getDeviceOs();
        if (!TextUtils.isEmpty(param)) {
            this.params.put("deviceOS", param);
        }

        // Device OS API Level
        this.params.put("deviceApiLevel", String.valueOf(ApiConfig.apiLevel));

        // The country code
        param = settings.getCountryCode();
        if (!TextUtils.isEmpty(param)) {
            this.params.put("countryCode", param);
        }

        // The language code
        param = settings.getLanguageCode();
        if (!TextUtils.isEmpty(param)) {
            this.params.put("languageCode", param);
        }

        // Game version
        param = settings.getGameVersion();
        if (!TextUtils.isEmpty(param)) {
            this.params.put("gameVersion", param);
        }

        // The phone carrier's name
        param = settings.getCarrierName();
        if (!TextUtils.isEmpty(param)) {
            this.params.put("carrierName", param);
        }

        // The mobile carrier's country code
        param = settings.getCarrierCountryCode();
        if (!TextUtils.isEmpty(param)) {
            this.params.put("carrierCountryCode", param);
        }

        // The Mobile country code
        param = settings.getMobileCountryCode();
        if (!TextUtils.isEmpty(param)) {
            this.params.put("mobileCountryCode", param);
        }

        // The Mobile network code
        param = settings.getMobileNetworkCode();
        if (!TextUtils.isEmpty(param)) {
            this.params.put("mobileNetworkCode", param);
        }

        // The SIM number
        param = settings.getSimNumber();
        if (!TextUtils.isEmpty(param)) {
            this.params.put("simNumber", param);
        }

        // Screen density
        this.params.put("screenDensity", String.valueOf(settings.getScreenDensity()));

        // Screen layout size
        this.params.put("screenLayoutSize", String.valueOf(settings.getScreenLayoutSize()));

        // Screen layout width
        this.params.put("screenLayoutWidth", String.valueOf(settings.getScreenLayoutWidth()));

        // Screen layout height
        this.params.put("screenLayoutHeight", String.valueOf(settings.getScreenLayoutHeight()));

        // App's package name
        param = settings.getPackageName();
        if (!TextUtils.isEmpty(param)) {
            this.params.put("package", param);
        }

        // Wifi
        // connectionType is recorded once, at construction, and never refreshed. signOnMatch
        // reads the Wi-Fi state again for each request.
        this.params.put("connectionType", String.valueOf(settings.isWifiConnected() ? 1 : 0));

        // SDK type
        this.params.put("sdkType", String.valueOf(AppSettings.getSdkType()));

        // Plaform/Engine
        this.params.put("platformType", String.valueOf(AppSettings.getPlatformType()));

        // Optional Plugin
        this.params.put("pluginType", String.valueOf(AppSettings.getPluginType()));

        // Store name
        param = settings.getStoreName();
        if (!TextUtils.isEmpty(param)) {
            this.params.put("storeName", param);
        }

    }

    /////////////////////////////////////////////////////////////////////////
    // Sending requests
    /////////////////////////////////////////////////////////////////////////

    /**
     * Sends a GET HTTP request to the required URL and parameters.
     * The GET request should accept JSON responses.
     * 
     * @param url       The request's url.
     * @param params    The request's parameters.
     * @param callback  The callback to notify about different statuses.
     */
    private void sendRequest(final String url, final Map<String, String> params, final ServiceCallback callback) {

        // Validate current permissions
        if (!this.hasInternetPermission) {
            // Report an error to the callback
            callback.onError(new Exception("Playnet requires internet connection. "
                    + "Your AndroidManifest.xml file should include '" + Manifest.permission.INTERNET
                    + "' permission"), ErrorType.General);
            // Local failures are reported synchronously on the caller's thread, not posted to
            // MAIN. No RequestHandle is delivered for them.
            return;
        }

        // Check for active internet connection
        if (!this.isNetworkAvailable()) {
            // Report an error to the callback
            callback.onError(new Exception(
                    "Playnet requires internet connection. It seems that there is no active connection available."),
                    ErrorType.General);
            return;
        }

        // Create an instance of the send request callback
        final SendRequestCallback sendRequestCallback = new SendRequestCallback(this, url, callback);

        // Fetch the advertising id asynchronously,
        // then assemble the GET request & send it
        // The request is assembled only after the advertising id is known. The per-call params
        // map is read then, not at this point.
        AdvertisingIdFetcher.fetch(this.context, new RequestPreparer(this, params, sendRequestCallback));

    }

    /**
     * Checks whether the network is available/active. Returns <p>true</p>
     * if there's an active network or a <p>false</p> otherwise.
     * 
     * @return The state of the network correspondingly.
     */
    private boolean isNetworkAvailable() {

        // Check if we have the right permissions
        if (this.hasNetworkStatePermission) {

            // Without ACCESS_NETWORK_STATE, or if the query throws, the network counts as
            // available and the request itself is left to fail. An empty network list returns
            // false.
            try {

                // Get all networks from the connectivity manager
                final NetworkInfo[] networks = this.connectivityManager.getAllNetworkInfo();

                // Iterate all networks
                for (final NetworkInfo network : networks) {

                    // Check for a connected network
                    if (network.isConnected()) {
                        // One connected network of any type is enough.
                        return true;
                    }

                }

                // Reaching here - means that the was no active network
                return false;

            } catch (final Exception ex) {
                // Update client
                Logger.error("Failed to check the network state upon web request with an error: " + ex);
            }

        }

        // In any case - assume that the network is available
        return true;

    }

    /////////////////////////////////////////////////////////////////////////
    // Public methods
    /////////////////////////////////////////////////////////////////////////

    /**
     * Cancels the give HTTP request.
     * 
     * @param handle The request to cancel.
     */
    public final void cancelRequest(final RequestHandle handle) {

        // Check if we have a handle
        if (null != handle) {

            // Run the cancel task
            TaskDispatcher.post(new RequestCancelTask(this, handle), TaskDispatcher.BACKGROUND);

        }

    }

    /**
     * Null params send only the shared base parameters, plus the session extras, cookies and
     * advertising id that RequestPreparer adds.
     */
    public final void initSession(final ServiceCallback callback) {

        // Create the full url
        final String url = ApiConfig.getBaseUrl() + "init";

        // Send the request with the parameteres
        this.sendRequest(url, null, callback);

    }

    /**
     * Sends a request to update the developer's user social token.
     * 
     * @param callback
     * @param renewedSocialToken
     * @param renewedSocialTokenExpDate
     */
    public final void updateSocialToken(final ServiceCallback callback, final String renewedSocialToken,
            final String renewedSocialTokenExpDate) {

        // Create the full url
        final String url = ApiConfig.getBaseUrl() + "updatesocialtoken";

        // Create an instance of the parameters
        final Map<String, String> params = new HashMap<String, String>();

        // Renewed token
        if (null != renewedSocialToken) {
            // A null token omits the key, while an empty string is still sent.
            params.put("renewedSocialToken", renewedSocialToken);
        }

        // Renewed token expiration date
        if (null != renewedSocialTokenExpDate) {
            // A null expiry date omits the key, independently of the token.
            params.put("renewedSocialTokenExpDate", renewedSocialTokenExpDate);
        }

        // Send the request with the parameteres
        this.sendRequest(url, params, callback);

    }

    /** 
     * Sends a request to update the developer's user details
     * @param username - can be empty
     * @param callback
     */
    public final void updateDetails(final String username, final ServiceCallback callback) {

        // Create the full url
        final String url = ApiConfig.getBaseUrl() + "updatedetails";

        // Create the params
        final Map<String, String> params = new HashMap<String, String>();

        // User name
        if (null != username) {
            // A null name omits the key, while an empty name is sent as an empty value.
            params.put("name", username);
        }

        // Send the request with the parameteres
        this.sendRequest(url, params, callback);

    }

    /**
     * Sends an enter entry point request.
     * 
     * @param callback The callback in charge of notifing about the different states
     */
    public final void enterEntryPoint(final String clientName, final String clientAvatarId, final EntrypointState customizeDisplayLocation,
            final ServiceCallback callback) {

        // Create the params
        final Map<String, String> params = new HashMap<String, String>();

        // Check the client's name
        if (!TextUtils.isEmpty(clientName)) {

            // Add the name
            params.put("username", clientName);

            // Add the name source
            params.put("userNameSource", String.valueOf(ApiConfig.NameSource.Developer.getValue()));

        }

        // Check the client's avatar id
        if (!TextUtils.isEmpty(clientAvatarId)) {

            // Add the avatar
            params.put("avatarUrl", clientAvatarId);

            // Add the avatar source
            params.put("avatarUrlSource", String.valueOf(ApiConfig.NameSource.Developer.getValue()));

        }

        // Customize location is given, not NONE
        if (customizeDisplayLocation != EntrypointState.NONE) {

            // Add to the params the correct location
            params.put("customizeDisplayLocation", String.valueOf(customizeDisplayLocation.getValue()));

        }

        // Create the full url
        final String url = ApiConfig.getBaseUrl() + "entrypoint";

        // Send the request with the parameteres
        this.sendRequest(url, params, callback);

    }

    /**
     * Sends a registration logout
     * 
     * @param callback The callback in charge of notifing about the different states
     */
    public final void signOut(final ServiceCallback callback) {

        // Create the full url
        final String url = ApiConfig.getBaseUrl() + "signout";

        // Send the request with the parameteres
        this.sendRequest(url, null, callback);

    }

    /**
     * Sends a registration request
     * 
     * @param callback The callback in charge of notifing about the different states
     */
    public final void register(final ServiceCallback callback) {

        // Create the full url
        final String url = ApiConfig.getBaseUrl() + "register";

        // Send the request with the parameteres
        this.sendRequest(url, null, callback);

    }

    /**
     * Sends a signOn to tournament request
     * 
     * @param callback The callback in charge of notifing about the different states
     */
    public final void signOnTournament(final int roomType, final TournamentItem tournament,
            final ServiceCallback callback) {

        // Ensure that we have a tournament item
        if (null == tournament) {
            // Validation errors reach the callback synchronously, before the permission and
            // network checks.
            callback.onError(new Exception("No tournament item"), ErrorType.General);
            return;
        }

        // Create the full url
        final String url = ApiConfig.getBaseUrl() + "signon";

        // Create the params
        final Map<String, String> params = new HashMap<String, String>();

        // The room type
        params.put("roomType", String.valueOf(roomType));

        // Room limit
        params.put("roomLimit", String.valueOf(tournament.getMatchLimit()));

        // Add the tournament
        params.put("tournament", tournament.getTournamentId());

        // Send the request with the parameters
        this.sendRequest(url, params, callback);

    }

    /**
     * Sends a signOn to match request
     * 
     * @param matchId The match's id
     * @param callback The callback in charge of notifing about the different states
     */
    public final void signOnMatch(final int matchId, final ServiceCallback callback) {

        // Create the full url
        final String url = ApiConfig.getBaseUrl() + "signon";

        // Create the params
        final Map<String, String> params = new HashMap<String, String>();

        // Match id
        params.put("matchId", String.valueOf(matchId));

        // Wifi
        params.put("wifi", String.valueOf(AppSettings.getInstance().isWifiConnected() ? 1 : 0));

        // Send the request with the parameteres
        this.sendRequest(url, params, callback);

    }

    /**
     * Sends a create match request
     * 
     * @param userIds The list of user ids to send invites to
     * @param tournament The target tournament
     * @param callback The callback in charge of notifing about the different states
     */
    public final void createMatch(final Collection<String> userIds, final TournamentItem tournament,
            final ServiceCallback callback) {

        // Ensure that we have a tournament item
        if (null == tournament) {
            // The tournament is checked first, so when both arguments are missing only "No
            // tournament item" is reported.
            callback.onError(new Exception("No tournament item"), ErrorType.General);
            return;
        }

        // Validate user ids
        if (null == userIds || userIds.size() == 0) {
            // An empty collection is rejected like null. Ids are joined with commas, e.g. ["a",
            // "b"] becomes "a,b".
            callback.onError(new Exception("No user ids"), ErrorType.General);
            return;
        }

        // Create the full url
        final String url = ApiConfig.getBaseUrl() + "creatematch";

        // Create the params
        final Map<String, String> params = new HashMap<String, String>();

        // Add the tournament
        params.put("tournament", tournament.getTournamentId());

        // Match limit
        params.put("matchLimit", String.valueOf(tournament.getMatchLimit()));

        // Add the invitees
        params.put("invitees", TextUtils.join(",", userIds));

        // Send the request with the parameteres
        this.sendRequest(url, params, callback);

    }

    /**
     * Sends a fetch friends request
     * 
     * @param callback The callback in charge of notifing about the different states
     */
    public final void listFriends(final ServiceCallback callback) {

        // Create the full url
        final String url = ApiConfig.getBaseUrl() + "friends";

        // Send the request with the parameteres
        this.sendRequest(url, null, callback);

    }

    /**
     * Sends a list available avatars request.
     * 
     * @param callback The callback to notify about operation status.
     */
    public final void listAvatars(final ServiceCallback callback) {

        // Create the full url
        final String url = ApiConfig.getBaseUrl() + "avatars/list-avatars";

        // Send the request with the parameteres
        this.sendRequest(url, null, callback);

    }

    /**
     * Sends a set avatar request.
     * 
     * @param avatarId The id of the avatar to select.
     * @param type The type of avatar to set.
     * @param callback The callback to notify about operation status.
     */
    public final void setAvatar(final int avatarId, final int type, final ServiceCallback callback) {

        // Create the full url
        final String url = ApiConfig.getBaseUrl() + "avatars/set-avatar";

        // Create the params
        final Map<String, String> params = new HashMap<String, String>();

        // Avatar id
        params.put("id", String.valueOf(avatarId));

        // Avatar type
        params.put("type", String.valueOf(type));

        // Send the request with the parameteres
        this.sendRequest(url, params, callback);

    }
    
    /**
     * Sends a forfeit match request.
     * 
     * @param matchInfo The match to forfiet.
     * @param callback The callback to notify about the operation status.
     */
    public final void forfeitMatch(final MatchInfo matchInfo, final ServiceCallback callback) {
        
        // Ensure that we have a match info item
        if (null == matchInfo) {
            // A null match is reported synchronously and nothing is sent.
            callback.onError(new Exception("No match info item"), ErrorType.General);
            return;
        }

        // Create the full url
        final String url = ApiConfig.getBaseUrl() + "match/forfeit";

        // Create the params
        final Map<String, String> params = new HashMap<String, String>();

        // Match id
        params.put("matchId", String.valueOf(matchInfo.matchId));

        // Send the request with the parameteres
        this.sendRequest(url, params, callback);
        
    }
    
    /**
     * Sends an archive match request.
     * 
     * @param matchInfo The match to archive.
     * @param callback The callback to notify about the operation status.
     */
    public final void archiveMatch(final MatchInfo matchInfo, final ServiceCallback callback) {
        
        // Ensure that we have a match info item
        if (null == matchInfo) {
            // A null match is reported synchronously and nothing is sent.
            callback.onError(new Exception("No match info item"), ErrorType.General);
            return;
        }

        // Create the full url
        final String url = ApiConfig.getBaseUrl() + "match/archive";

        // Create the params
        final Map<String, String> params = new HashMap<String, String>();

        // Match id
        params.put("matchId", String.valueOf(matchInfo.matchId));

        // Send the request with the parameteres
        this.sendRequest(url, params, callback);
        
    }
    
    /**
     * Sends an invite request.
     * 
     * @param friend The selected friend.
     * @param callback The callback to notify about the operation status.
     */
    public final void invite(final FriendsService.FriendInfo friend, final ServiceCallback callback) {
        
        // Create the full url
        final String url = ApiConfig.getBaseUrl() + "invite";

        // Create the params
        final Map<String, String> params = new HashMap<String, String>();

        // Invitee
        params.put("invitee", friend.id);
        
        // Social type
        params.put("socialType", String.valueOf(UserSession.UserAccountType.UserAccountTypeFacebook.getValue()));
        
        // Name
        params.put("name", friend.name);
        
        // Image URL
        params.put("imageUrl", friend.imageUrl);

        // Send the request with the parameteres
        this.sendRequest(url, params, callback);
        
    }

    /**
     * Sends a log open dashboard request.
     * 
     * @param callback The callback to notify about the operation status.
     */
    public final void logOpenDashboard(final ServiceCallback callback) {

        // Create the full url
        final String url = ApiConfig.getBaseUrl() + "log/open-dashboard";

        // Send the request with the parameteres
        this.sendRequest(url, null, callback);

    }

}
