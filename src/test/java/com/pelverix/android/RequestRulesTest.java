/*
 * Checks rules that apply to single requests and their answers. It covers how JsonResponseHandler
 * turns a response body into a callback, which errors WebServiceProvider reports before anything
 * is sent, and when ProfileManager reuses a profile. It also covers how a renewed social token is
 * sent and that ListenerList holds removals and additions back until they are applied. recorder()
 * reduces every callback to a string, so a whole sequence of outcomes compares as one list.
 */
package com.pelverix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class RequestRulesTest extends SdkTestCase {

	/**
	 * Records "ok", "reauth" or "ErrorType: message" in the order the callbacks arrive; one list
	 * may collect from many callbacks.
	 */
	private static ServiceCallback recorder(List<String> got) {
		return new ServiceCallback() {
			@Override
			public void onSuccess(String responseBody) {
				got.add("ok");
			}

			@Override
			public void onError(Throwable ex, ErrorType errorType) {
				got.add(errorType + ": " + ex.getMessage());
			}

			@Override
			public void onReauthRequired() {
				got.add("reauth");
			}
		};
	}

	@Test
	public void jsonResponseHandlerAnswers() {
		initializeWithProfile();
		List<String> got = new ArrayList<>();
		// Seven bodies, each handed to a fresh handler as an HTTP 200 answer with no headers, in
		// the order of the expected list: a good answer, error code 5, error code 1444, a
		// reauthenticate status, no status, a JSON array and cut-off JSON.
		for (String body : new String[] { "{\"status\":\"ok\",\"sessionToken\":\"tok-2\"}",
				"{\"status\":\"error\",\"errorCode\":5}", "{\"status\":\"error\",\"errorCode\":1444}",
				"{\"status\":\"reauthenticate\"}", "{\"errorCode\":1}", "[1]", "{\"status\":" }) {
			new JsonResponseHandler(WebServiceProvider.getInstance(), recorder(got), "true").onSuccess(200, null,
					body.getBytes());
		}
		// Outcomes are read only after the main looper has run, so callbacks posted there are
		// counted too.
		shadowOf(Looper.getMainLooper()).idle();
		// Only code 1444 maps to its own error type, and the unknown code 5 falls back to General.
		// The last three bodies give three different General messages: missing status, a
		// non-object, and unparsable text.
		assertEquals(Arrays.asList("ok", "General: JSON response status is error, but error code is unknown",
				"MismatchedBundleIdentifier: Package identifier does not match the game settings in the dashboard",
				"reauth", "General: JSON response status was missing", "General: JSON response is invalid",
				"General: Could not parse JSON object"), got);
		// The sessionToken of the ok answer has become the session's token.
		assertEquals("tok-2", UserSession.getInstance().getSessionToken());
	}

	@Test
	public void requestChecksAndNoNetworkReportErrorsSynchronously() {
		// Every network is marked disconnected before the SDK starts, so it finds no active
		// connection.
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		for (NetworkInfo network : connectivity.getAllNetworkInfo()) {
			shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		}
		initialize();
		WebServiceProvider provider = WebServiceProvider.getInstance();
		List<String> got = new ArrayList<>();
		// The four calls fail in order: null tournament item, empty user id list, null match info,
		// and then no connection for the call that needs none of these. The first three report
		// their argument error rather than the connection, so argument checks run first. No looper
		// is run, so all four must arrive synchronously.
		provider.createMatch(Arrays.asList("u-2"), null, recorder(got));
		provider.createMatch(new ArrayList<String>(), new TournamentItem(), recorder(got));
		provider.forfeitMatch(null, recorder(got));
		provider.logOpenDashboard(recorder(got));
		assertEquals(Arrays.asList("General: No tournament item", "General: No user ids",
				"General: No match info item",
				"General: Playnet requires internet connection. It seems that there is no active connection available."),
				got);
		// The init request of initialize() never reached the backend either.
		assertNull(backend.lastParams("init"));
	}

	@Test
	public void missingInternetPermissionIsReportedNotThrown() {
		// INTERNET is removed from the permissions Robolectric lists for the app, so the SDK must
		// report the missing permission through the callback instead of throwing.
		PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		info.requestedPermissions = Arrays.stream(info.requestedPermissions)
				.filter(p -> !p.equals(Manifest.permission.INTERNET)).toArray(String[]::new);
		initialize();
		List<String> got = new ArrayList<>();
		WebServiceProvider.getInstance().logOpenDashboard(recorder(got));
		assertEquals(1, got.size());
		assertTrue(got.get(0).startsWith("General: Playnet requires internet connection. Your AndroidManifest.xml"));
		assertNull(backend.lastParams("init"));
	}

	@Test
	public void profileIsValidWithoutFailedEntries() {
		Gson gson = new Gson();
		// Null is invalid, and one entry with a non-zero errorCode among zeros makes the profile
		// invalid. Only when every code is zero is it valid.
		assertFalse(ProfileManager.isProfileValid(null));
		assertFalse(ProfileManager.isProfileValid(
				gson.fromJson("{\"entries\":[{\"errorCode\":0},{\"errorCode\":2}]}", UserProfile.class)));
		assertTrue(ProfileManager.isProfileValid(gson.fromJson("{\"entries\":[{\"errorCode\":0}]}", UserProfile.class)));
	}

	@Test
	public void freshProfileIsReusedAndStaleOneFetchedAgain() throws Exception {
		UserProfile profile = initializeWithProfile();
		ProfileManager manager = ProfileManager.getInstance();
		List<UserProfile> got = new ArrayList<>();
		manager.addListener(new UserProfileListener() {
			@Override
			public void onFetchUserProfileSuccessfully(UserProfile userProfile) {
				got.add(userProfile);
			}
		});
		// The backend stores a new params map for each request, so finding the same map object
		// afterwards proves that no entrypoint request was sent.
		Map<String, String> before = backend.lastParams("entrypoint");
		// With a profile that needs no refresh, the listener is told at once, without running the
		// looper, and gets the very same object.
		manager.fetchProfile(false);
		assertEquals(Arrays.asList(profile), got);
		assertSame(before, backend.lastParams("entrypoint"));

		// The private needsRefresh flag is set by reflection; the next fetchProfile(false) then
		// asks the backend again and delivers a new profile object.
		Field needsRefresh = UserProfile.class.getDeclaredField("needsRefresh");
		needsRefresh.setAccessible(true);
		needsRefresh.set(profile, true);
		manager.fetchProfile(false);
		idleUntil(() -> got.size() == 2);
		assertNotSame(before, backend.lastParams("entrypoint"));
		assertNotSame(profile, got.get(1));
	}

	@Test
	public void renewedSocialTokenIsSentAsTheToken() {
		initializeWithProfile();
		// The renewal is sent asynchronously, so the test waits for the updatesocialtoken request
		// to arrive before reading its params.
		UserSession.getInstance().renewSocialToken("fb-777", "fbtok-2");
		idleUntil(() -> backend.lastParams("updatesocialtoken") != null);
		assertEquals("fbtok-2", backend.lastParams("updatesocialtoken").get("renewedSocialToken"));
	}

	@Test
	public void listenerListChangesDuringIterationWait() {
		ListenerList<String> list = new ListenerList<>();
		list.add("a");
		list.add("b");
		assertEquals(2, list.size());
		// The remove and the second add are held back: reads still show a and b until
		// applyPendingChanges makes the list b, c.
		list.remove("a");
		list.add("c");
		assertEquals("a", list.get(0));
		assertEquals("b", list.get(1));
		list.applyPendingChanges();
		assertEquals(2, list.size());
		assertEquals("b", list.get(0));
		assertEquals("c", list.get(1));
		// A second apply with nothing pending must not throw.
		list.applyPendingChanges();
	}
}
