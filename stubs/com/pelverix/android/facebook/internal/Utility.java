/*
 * Stand-in for the cookie helper of the Facebook sign-in service, which is not rebuilt here. It
 * gives the cookies that the stand-in holds for the active open Session: the user id cookie only.
 * No network is used.
 */
package com.pelverix.android.facebook.internal;

import android.content.Context;

import com.pelverix.android.facebook.Session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class Utility {
	private Utility() {
	}

	/**
	 * @param context unused: the cookies live in memory
	 * @param expirationDate the expiry written into each cookie
	 * @return one "c_user" cookie with the user id for the active open session, else an empty list
	 */
	public static ArrayList<Map<String, Object>> getFacebookCookies(Context context, String expirationDate) {
		ArrayList<Map<String, Object>> cookies = new ArrayList<Map<String, Object>>();
		Session session = Session.getActiveSession();

		if (session != null && session.isOpened()) {
			Map<String, Object> cookie = new HashMap<String, Object>();
			cookie.put("name", "c_user");
			cookie.put("value", session.getUserId());
			cookie.put("expires", expirationDate);
			cookies.add(cookie);
		}

		return cookies;
	}
}
