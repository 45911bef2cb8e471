/*
 * Holds the SDK's single process-wide instance with the application context and the game's
 * settings, and is the hub the dashboard calls back into. initialize must run before anything
 * reads getInstance. It creates the instance and then brings up the logger, app settings, key
 * material, web services, session, profile, friends, init settings and push service, in that
 * order. A push message is parked by setPendingPushMessage and taken once by
 * getPendingPushMessage.
 */
package com.pelverix.android;

import android.content.Context;
import android.os.Bundle;

/**
 * The entry point of the SDK: a game calls {@link #initialize(Context, String, NextpeerSettings)}
 * once at start, and {@link #launch(Context)} to open the dashboard.
 */
public final class Nextpeer {

	private static Nextpeer instance = null;

	/** The application context. */
	private final Context context;

	private final NextpeerSettings settings;

	/** The push message the user opened, waiting for the dashboard to show it. */
	private Bundle pendingPushMessage = null;

	/**
	 * The dashboard's match request in flight: its loading screen sets it when the request is sent
	 * and clears it when the request ends. {@link #cancelTournament()} cancels it.
	 */
	RequestHandle tournamentRequest = null;

	private Nextpeer(Context context, NextpeerSettings settings) {
		this.context = context;
		this.settings = settings;
	}

	/**
	 * Starts the SDK. The first call creates it and its services (which send init, register a
	 * guest and fetch the profile); later calls keep them. On every call a pending push message
	 * opens the dashboard.
	 *
	 * @param context A context of the game.
	 * @param gameKey The game's key.
	 * @param settings The backend addresses and options.
	 */
	public static void initialize(Context context, String gameKey, NextpeerSettings settings) {
		if (instance == null) {
			// The instance is set first: the services below read the context through it.
			instance = new Nextpeer(context.getApplicationContext(), settings);
			final Context appContext = instance.context;

			Logger.init(appContext);
			AppSettings.init(appContext, gameKey);
			SecurityConfig.init(appContext, gameKey);
			WebServiceProvider.init(appContext);
			UserSession.init();
			ProfileManager.init();
			FriendsService.init();
			InitSettingsManager.initialize();
			NextpeerPushService.startService(appContext);
		}

		// This is only a check: the message stays in the field until getPendingPushMessage takes
		// and clears it.
		if (instance.pendingPushMessage != null) {
			NextpeerActivity.launchWithPushMessage(context);
		}
	}

	/**
	 * Opens the dashboard.
	 * @param context A context of the game.
	 */
	public static void launch(Context context) {
		NextpeerActivity.launchNewTask(context);
	}

	/** Null until {@link #initialize(Context, String, NextpeerSettings)} has run. */
	public static Nextpeer getInstance() {
		return instance;
	}

	/** The application context. */
	public Context getContext() {
		return context;
	}

	public NextpeerSettings getSettings() {
		return settings;
	}

	public boolean isFacebookEnabled() {
		// Reads the public flag on each call, so a later change to the settings object is seen
		// here.
		return settings.facebookEnabled;
	}

	/**
	 * Hands the pending push message over once.
	 * @return The pending message, or null; the pending message is cleared.
	 */
	Bundle getPendingPushMessage() {
		// Reading and clearing happen in one step, so a second call returns null and the same
		// message is never handed out twice.
		final Bundle message = pendingPushMessage;
		pendingPushMessage = null;
		return message;
	}

	void setPendingPushMessage(Bundle message) {
		pendingPushMessage = message;
	}

	/**
	 * A user registered or logged in. A Facebook account is the backend's user from now on: its
	 * profile (with its push key) is fetched, and the push service, whose client is named after the
	 * Facebook user, is started.
	 */
	void onUserRegistered(UserSession.UserAccountType type) {
		Logger.debug("User registered with account type " + type);

		// Other account types change nothing here; the profile and push service started by
		// initialize stay as they are.
		if (type == UserSession.UserAccountType.UserAccountTypeFacebook) {
			ProfileManager.getInstance().fetchProfile(true);
			NextpeerPushService.startService(context);
		}
	}

	/** The dashboard was closed. */
	void onActivityDismissed() {
		Logger.debug("Dashboard dismissed");
	}

	/**
	 * Cancels the dashboard's match request in flight, if any.
	 */
	void cancelTournament() {
		if (tournamentRequest != null) {
			// The field is cleared after cancelling, so a second call does nothing.
			WebServiceProvider.getInstance().cancelRequest(tournamentRequest);
			tournamentRequest = null;
		}
	}

	/**
	 * The dashboard is shown: tells the backend.
	 */
	static void onStart() {
		// The callback only logs, so a failed log request never reaches the dashboard.
		WebServiceProvider.getInstance().logOpenDashboard(new ServiceCallback() {
			@Override
			public void onSuccess(String responseBody) {
				Logger.debug("Open dashboard logged");
			}

			@Override
			public void onError(Throwable ex, ErrorType errorType) {
				Logger.error("Open dashboard log failed with error: " + ex);
			}
		});
	}
}
