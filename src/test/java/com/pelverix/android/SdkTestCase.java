/*
 * Every SDK test class extends this. Before each test it clears the SDK singletons and the
 * Facebook session state and starts a fresh BackendServer. Tests start the SDK against that server
 * with initialize() or initializeWithProfile(). They wait with idleUntil, which alternates runs of
 * the main looper with short sleeps so the SDK's HTTP threads can answer.
 */
package com.pelverix.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.pelverix.android.facebook.Session;
import com.pelverix.android.stubs.BackendServer;

import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the tests: a fresh SDK (its singletons outlive a test in Robolectric's sandbox) and a
 * backend stand-in for each test, and a way to let the main looper run until something happened.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {

	/**
	 * Each class listed must declare a static field named instance, which startBackend() nulls. A
	 * missing field fails every test with NoSuchFieldException, and a singleton left out keeps its
	 * state from the previous test.
	 */
	static final Class<?>[] SINGLETONS = { Nextpeer.class, Logger.class, AppSettings.class, SecurityConfig.class,
			WebServiceProvider.class, UserSession.class, ProfileManager.class, FriendsService.class,
			InitSettingsManager.class };

	protected Application app;
	protected BackendServer backend;

	@Before
	public void startBackend() throws Exception {
		for (Class<?> singleton : SINGLETONS) {
			Field field = singleton.getDeclaredField("instance");
			field.setAccessible(true);
			field.set(null, null);
		}
		// The Facebook session and the chosen account are static as well and are cleared for the
		// same reason.
		Session.setActiveSession(null);
		Session.setAccount(null);
		app = RuntimeEnvironment.getApplication();
		// A new server for each test means users, sessions, matches and recorded params never
		// carry over.
		backend = new BackendServer(app.getPackageName());
		backend.start();
	}

	/**
	 * Requests still in flight would answer into the next test's set-up, before its application
	 * exists, so a test ends once the SDK's requests and the main looper are idle.
	 */
	@After
	public void stopBackend() {
		if (WebServiceProvider.getInstance() != null) {
			// The cast requires the client's pool to be a ThreadPoolExecutor; getActiveCount
			// counts requests still running.
			ThreadPoolExecutor requests = (ThreadPoolExecutor) WebServiceProvider.getInstance().httpClient.getThreadPool();
			idleUntil(() -> requests.getActiveCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
		}
		backend.stop();
	}

	/** Starts the SDK as a game does, against the backend stand-in. */
	protected void initialize() {
		NextpeerSettings settings = new NextpeerSettings();
		settings.serverUrl = backend.getBaseUrl();
		// No push server is started for these tests; PushTest gives its own server's URI instead.
		settings.pushServerUri = "tcp://127.0.0.1:1";
		Nextpeer.initialize(app, "test-game-key", settings);
	}

	/** Starts the SDK and waits until the guest's profile has arrived. */
	protected UserProfile initializeWithProfile() {
		initialize();
		idleUntil(() -> ProfileManager.getInstance().getProfile() != null);
		return ProfileManager.getInstance().getProfile();
	}

	/** Runs the main looper until the condition holds; fails after 10 s. */
	protected static void idleUntil(BooleanSupplier condition) {
		// The deadline is 10 s from the first call, and a condition that already holds returns at
		// once without running the looper. The 10 ms sleep leaves time for background threads,
		// such as HTTP answers, to post to the looper.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
