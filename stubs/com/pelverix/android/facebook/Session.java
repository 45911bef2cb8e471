/*
 * Stand-in for the Facebook sign-in service, which is not rebuilt here. It holds, in memory, the
 * account that the "user" picks (tests and the example choose it with setAccount). Opening a
 * session signs in with that account: a fresh random access token that expires 60 days ahead.
 * With no account chosen, the sign-in is cancelled. No network is used.
 */
package com.pelverix.android.facebook;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Date;
import java.util.UUID;

public class Session {
	/**
	 * Told on the main thread how open() ended
	 */
	public interface StatusCallback {
		void onOpened(Session session);

		void onCancelled();
	}

	private static final long SESSION_LIFETIME_MILLIS = 60L * 24 * 60 * 60 * 1000;

	private static Session activeSession = null;

	/**
	 * The id of the account the user picks, null when the user cancels the sign-in
	 */
	private static String accountUserId = null;

	private boolean opened = false;
	private String userId = null;
	private String accessToken = null;

	/**
	 * Already expired until the session is opened
	 */
	private Date expirationDate = new Date(0);

	/**
	 * @param context unused: the stand-in keeps no token cache
	 */
	public Session(Context context) {
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	/**
	 * Choose the account the user picks in the next sign-in
	 * @param userId the account's user id, null to have the user cancel the sign-in
	 */
	public static void setAccount(String userId) {
		accountUserId = userId;
	}

	/**
	 * Sign in with the chosen account. The callback is posted to the main looper.
	 */
	public void open(final StatusCallback callback) {
		final String chosenUserId = accountUserId;

		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (chosenUserId == null) {
					callback.onCancelled();
				} else {
					userId = chosenUserId;
					accessToken = UUID.randomUUID().toString().replace("-", "");
					expirationDate = new Date(System.currentTimeMillis() + SESSION_LIFETIME_MILLIS);
					opened = true;
					callback.onOpened(Session.this);
				}
			}
		});
	}

	public boolean isOpened() {
		return opened;
	}

	public String getUserId() {
		return userId;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public Date getExpirationDate() {
		return expirationDate;
	}
}
