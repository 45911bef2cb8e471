/*
 * A walk through the game's side of the SDK, run as one Robolectric test that prints each step
 * instead of asserting. It starts a backend with one friend and a push server, initializes the SDK
 * and waits for the profile. It then picks Facebook account fb-100, launches the dashboard and
 * prints its screen once the friends list has been requested. It doesn't extend SdkTestCase, so it
 * clears no singletons, and its waits end after 20 s without failing.
 */
package com.pelverix.android.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.pelverix.android.Nextpeer;
import com.pelverix.android.NextpeerActivity;
import com.pelverix.android.NextpeerSettings;
import com.pelverix.android.R;
import com.pelverix.android.facebook.Session;
import com.pelverix.android.stubs.BackendServer;
import com.pelverix.android.stubs.PushServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example start: does a game's part under Robolectric, against the backend stand-in, and
 * prints what each step produced. Run it with `mvn -B test -Dtest=ExampleRun`.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		BackendServer backend = new BackendServer(app.getPackageName());
		backend.start();
		// BackendServer lists this friend for every Facebook user, so fb-100 will see Ann.
		backend.addFriend("fb-200", "Ann");
		PushServer pushServer = new PushServer(backend);
		pushServer.start();
		System.out.println("1. backend stand-in at " + backend.getBaseUrl() + ", push server stand-in at " + pushServer.getUri());

		NextpeerSettings settings = new NextpeerSettings();
		settings.serverUrl = backend.getBaseUrl();
		settings.pushServerUri = pushServer.getUri();
		Nextpeer.initialize(app, "example-game-key", settings);

		SharedPreferences prefs = app.getSharedPreferences("NPPrefrences", 0);
		long end = System.currentTimeMillis() + 20000;
		// npGameId appears in the preferences once the profile is stored; after 20 s the loop
		// simply ends.
		while (!prefs.contains("npGameId") && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		System.out.println("2. initialize: registered user " + backend.lastParams("entrypoint").get("userId"));
		// Read straight from the NPPrefrences keys; -999, null and 0 are what an absent key
		// prints.
		System.out.println("3. profile: game id " + prefs.getInt("npGameId", -999) + ", cookies "
				+ prefs.getString("npCookies", null) + ", next state " + prefs.getInt("npNUCSL", 0));
		// Null when the SDK started no activity, which prints as "nothing".
		Intent customize = shadowOf(app).getNextStartedActivity();
		System.out.println("   the SDK opened: " + (customize == null ? "nothing" : customize.getExtras()));

		// The next Facebook sign-in picks fb-100; the socialId of the friends request, printed at
		// step 4, shows which account was used.
		Session.setAccount("fb-100");
		Nextpeer.launch(app);
		Intent dashboard = shadowOf(app).getNextStartedActivity();
		// setup() takes the dashboard activity through create, start and resume, so its fragment
		// container exists when read below.
		NextpeerActivity activity = Robolectric.buildActivity(NextpeerActivity.class, dashboard).setup().get();
		end = System.currentTimeMillis() + 20000;
		while (backend.lastParams("friends") == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// One more looper run after the friends request has arrived, so its answer is handled
		// before the screen is read.
		shadowOf(Looper.getMainLooper()).idle();
		Fragment screen = activity.getSupportFragmentManager().findFragmentById(R.id.np__main_fragment_container);
		TextView title = (TextView) activity.findViewById(R.id.np__widget_dummy_action_bar_text_title);
		System.out.println("4. launch: dashboard shows " + screen.getClass().getSimpleName() + " titled '"
				+ title.getText() + "', signed in as Facebook user " + backend.lastParams("friends").get("socialId"));
		pushServer.stop();
		backend.stop();
	}
}
