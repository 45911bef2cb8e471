/*
 * Covers the SDK's first start as a guest and what it leaves on the device: the init and
 * entrypoint requests, the profile values in GamePreferences, the customize dialog opened at
 * start, the open-dashboard log on onStart, and a session restored from storage. newSession()
 * rebuilds only UserSession, so the second instance must get its state from what the first one
 * saved.
 */
package com.pelverix.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

public class StartTest extends SdkTestCase {

	/**
	 * Clears only UserSession's singleton and calls init again; the other singletons keep their
	 * state.
	 */
	private static UserSession newSession() throws Exception {
		Field instance = UserSession.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		UserSession.init();
		return UserSession.getInstance();
	}

	@Test
	public void initializeRegistersAGuestStoresTheProfileAndOpensTheCustomizeDialog() throws Exception {
		UserProfile profile = initializeWithProfile();
		assertNotNull(backend.lastParams("init"));
		UserSession session = UserSession.getInstance();
		// The entrypoint request must carry the id and token the session now holds.
		Map<String, String> entrypoint = backend.lastParams("entrypoint");
		assertNotNull(session.getUserId());
		assertEquals(session.getUserId(), entrypoint.get("userId"));
		assertEquals(session.getSessionToken(), entrypoint.get("sessionToken"));

		assertEquals(backend.gameId(), GamePreferences.readGameId());
		assertEquals(profile.settings.cookies, GamePreferences.readCookies());
		assertEquals(profile.settings.psk, GamePreferences.readPsk());
		assertEquals(profile.settings.pskAi, GamePreferences.readPskAi());
		// The guest has no name, for which BackendServer sends nextUcState 1; this must be stored
		// as EntrypointState.INIT.
		assertEquals(EntrypointState.INIT, GamePreferences.readNextUcState());
		// BackendServer lists the primary sections with order 2 before 1, so reading 1, 2 shows
		// that the SDK sorted them.
		assertArrayEquals(new int[] { 1, 2 },
				Arrays.stream(profile.gameInfo.getPrimarySections()).mapToInt(s -> s.getOrder()).toArray());

		// The activity the SDK started must carry the customize dialog flag and INIT's value as
		// the location; the default -1 makes the check fail when the extra is absent.
		Intent customize = shadowOf(app).getNextStartedActivity();
		assertTrue(customize.getBooleanExtra("EXTRA_BOOL_SHOW_USER_CUSTOMIZE_DIALOG", false));
		assertEquals(EntrypointState.INIT.getValue(),
				customize.getIntExtra("EXTRA_INT_USER_CUSTOMIZE_DIALOG_LOCATION", -1));

		Nextpeer.onStart();
		idleUntil(() -> backend.lastParams("log/open-dashboard") != null);
		// The open-dashboard log sends the stored cookies, which BackendServer builds as "npc="
		// plus the user uuid.
		assertEquals(profile.settings.cookies, backend.lastParams("log/open-dashboard").get("cookies"));

		UserSession restored = newSession();
		assertEquals(session.getUserId(), restored.getUserId());
		assertEquals(session.getSessionToken(), restored.getSessionToken());
	}

	@Test
	public void storedFacebookSessionWithoutTokenDropsToGuest() throws Exception {
		initializeWithProfile();
		UserSession session = UserSession.getInstance();
		// Re-saves the session as a Facebook account, then copies npUserId into npFBUserId in the
		// NPPrefrences file. Storage then names a Facebook user while no Facebook access token is
		// stored. commit() writes at once, before newSession() reads.
		session.saveSession(session.getUserId(), session.getSessionToken(),
				UserSession.UserAccountType.UserAccountTypeFacebook);
		SharedPreferences prefs = app.getSharedPreferences("NPPrefrences", 0);
		prefs.edit().putString("npFBUserId", prefs.getString("npUserId", null)).commit();

		UserSession restored = newSession();
		assertEquals(session.getUserId(), restored.getUserId());
		// Restoring such a session keeps the user id but drops to a guest with no Facebook id or
		// token.
		assertEquals(UserSession.UserAccountType.UserAccountTypeGuest, restored.getAccountType());
		assertNull(restored.getFacebookUserId());
		assertNull(restored.getFacebookAccessToken());
	}
}
