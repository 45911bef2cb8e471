/*
 * Drives the SDK's push path end to end against a local PushServer: a message the server sends to
 * one client becomes a posted notification, tapping that notification reaches the game's launcher
 * and then the dashboard, and the connection comes back after a drop, sends keepalives and closes
 * on STOP. Every test calls connect() first. It fills the fields that the helpers and stopPush()
 * share, signs fb-1 in, starts NextpeerPushService and waits until the server sees the client id.
 * send() and tap() then work on that connection, and stopPush() takes the service down before the
 * server.
 */
package com.pelverix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.google.gson.JsonParser;
import com.pelverix.android.stubs.PushServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class PushTest extends SdkTestCase {

	private PushServer pushServer;
	private ServiceController<NextpeerPushService> service;
	private NextpeerSettings settings;
	private String clientId;

	@After
	public void stopPush() {
		// The service is destroyed and the test waits until the server no longer lists the client,
		// so no connection outlives the test before the server itself stops.
		if (service != null) {
			service.destroy();
			idleUntil(() -> !pushServer.isConnected(clientId));
		}
		pushServer.stop();
	}

	private void connect() throws Exception {
		pushServer = new PushServer(backend);
		pushServer.start();
		settings = new NextpeerSettings();
		settings.serverUrl = backend.getBaseUrl();
		settings.pushServerUri = pushServer.getUri();
		Nextpeer.initialize(app, "test-game-key", settings);
		idleUntil(() -> ProfileManager.getInstance().getProfile() != null);
		UserSession.getInstance().loginFacebook("fb-1", "token-1");
		// Both halves must hold: the backend has registered fb-1, and the push key stored on the
		// device is already that user's. Only then is the service started, so it connects for fb-1
		// rather than for the earlier guest.
		idleUntil(() -> backend.pskOfSocialId("fb-1") != null
				&& backend.pskOfSocialId("fb-1").equals(GamePreferences.readPsk()));
		// The client id is the game id, a colon and the social id; with BackendServer's game id 7
		// it is "7:fb-1", the key every PushServer call below uses.
		clientId = backend.gameId() + ":fb-1";
		// startCommand(0, 1) delivers the START intent with no flags and start id 1; later
		// commands in this class use ids 2 to 4.
		service = Robolectric.buildService(NextpeerPushService.class, action("START")).create().startCommand(0, 1);
		idleUntil(() -> pushServer.isConnected(clientId));
	}

	private Intent action(String name) {
		return new Intent(app, NextpeerPushService.class).setAction(name);
	}

	/**
	 * Every notification posted so far, as recorded by Robolectric's shadow of the
	 * NotificationManager.
	 */
	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/**
	 * Sends one message and returns the notification it caused: the list taken before the send is
	 * removed from the list after it, so earlier notifications never count. A message that posts
	 * nothing makes idleUntil fail after 10 s, so only messages that must show may go through
	 * here.
	 */
	private Notification send(String json) {
		List<Notification> before = notifications();
		pushServer.send(clientId, json);
		idleUntil(() -> notifications().size() > before.size());
		List<Notification> added = new ArrayList<>(notifications());
		added.removeAll(before);
		return added.get(0);
	}

	/**
	 * Builds a type 11 message with the match id as a string, title "Match" and text "Ann invited
	 * you"; invite(7) puts "7" under properties.matchId.
	 */
	private static String invite(int matchId) {
		return "{\"type\":11,\"properties\":{\"matchId\":\"" + matchId
				+ "\"},\"display\":{\"title\":\"Match\",\"text\":\"Ann invited you\"}}";
	}

	/**
	 * Throws a NullPointerException when the notification has no EXTRA_TEXT.
	 */
	private static String text(Notification notification) {
		return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	@Test
	public void messageBecomesNotification() throws Exception {
		connect();
		// The registration the service sent on connecting names the user by social id, not by the
		// backend's uuid, and carries the game id and capabilities 0.
		assertEquals("{\"userUuid\":\"fb-1\",\"gameId\":" + backend.gameId() + ",\"capabilities\":0}",
				pushServer.registrationOf(clientId));
		Notification notification = send(invite(7));
		assertEquals("Match", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Ann invited you", text(notification));
		// The expected sound is the raw resource np__incoming_push_message, addressed by an
		// android.resource URI in the app's own package.
		assertEquals(Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.np__incoming_push_message),
				notification.sound);
	}

	@Test
	public void tapOpensTheMatch() throws Exception {
		connect();
		// A launcher activity must exist for the tap to open: this registers com.game.MainActivity
		// with a MAIN/LAUNCHER filter in Robolectric's package manager, and tap() asserts that
		// exactly this component is started.
		ComponentName launcher = new ComponentName(app, "com.game.MainActivity");
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
		// A one-element array lets the callback write the id; 0 stays the "not answered yet" mark
		// because BackendServer numbers matches from 1001.
		int[] matchId = { 0 };
		// A real match is created first so that the first tap names a match the backend knows.
		WebServiceProvider.getInstance().createMatch(List.of("fb-2"), ProfileManager.getInstance().getProfile().entries[0],
				new ServiceCallback() {
					@Override
					public void onSuccess(String body) {
						matchId[0] = JsonParser.parseString(body).getAsJsonObject().get("matchId").getAsInt();
					}

					@Override
					public void onError(Throwable ex, ErrorType errorType) {
					}
				});
		idleUntil(() -> matchId[0] != 0);

		// The known match makes the dashboard finish by itself, while id 999, never handed out
		// since ids start at 1001, leaves it showing MatchNotFoundFragment.
		NextpeerActivity known = tap(matchId[0], launcher);
		idleUntil(known::isFinishing);
		NextpeerActivity unknown = tap(999, launcher);
		idleUntil(() -> unknown.getSupportFragmentManager()
				.findFragmentById(R.id.np__main_fragment_container) instanceof MatchNotFoundFragment);

		// A boot broadcast to the receiver must start the push service again with the START
		// action.
		new NextpeerBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals("START", shadowOf(app).getNextStartedService().getAction());
	}

	/**
	 * Steps of one tap: the invite's notification is posted, and the intent saved in its content
	 * PendingIntent is handed straight to NextpeerBroadcastReceiver, which must start the
	 * launcher. A second Nextpeer.initialize, as the launched game would run it, must then start
	 * the dashboard flagged to show the push message. Returns that dashboard, built and set up by
	 * Robolectric.
	 */
	private NextpeerActivity tap(int matchId, ComponentName launcher) {
		Notification notification = send(invite(matchId));
		// Earlier starts are cleared so the next started activity read below is the one this tap
		// caused.
		shadowOf(app).clearNextStartedActivities();
		new NextpeerBroadcastReceiver().onReceive(app, shadowOf(notification.contentIntent).getSavedIntent());
		assertEquals(launcher, shadowOf(app).getNextStartedActivity().getComponent());
		Nextpeer.initialize(app, "test-game-key", settings);
		Intent dashboard = shadowOf(app).getNextStartedActivity();
		assertTrue(dashboard.getBooleanExtra("EXTRA_BOOL_SHOW_PUSH_MSG", false));
		return Robolectric.buildActivity(NextpeerActivity.class, dashboard).setup().get();
	}

	@Test
	public void unknownTypeAndNoTextPostNothingAndConnectionComesBackAndKeepsAlive() throws Exception {
		connect();
		// Neither an unknown type 99 nor a type 11 without display text may post a notification.
		pushServer.send(clientId, "{\"type\":99,\"properties\":{},\"display\":{\"text\":\"Unknown\"}}");
		pushServer.send(clientId, "{\"type\":11,\"properties\":{\"matchId\":\"1\"},\"display\":{\"title\":\"Match\"}}");
		// The count is taken after both sends. The invite's notification is awaited and exactly
		// one more is expected, so neither earlier message may have posted one, provided messages
		// are handled in the order sent.
		int count = notifications().size();
		assertEquals("Ann invited you", text(send(invite(1))));
		assertEquals(count + 1, notifications().size());

		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// The service schedules a keepalive alarm once connected; the test then delivers the
		// KEEPALIVE command itself in place of the alarm firing.
		idleUntil(() -> shadowOf(alarms).getNextScheduledAlarm() != null);
		service.withIntent(action("KEEPALIVE")).startCommand(0, 2);
		idleUntil(() -> pushServer.keepalivesOf(clientId) == 1);

		// After the server drops every client, the service must reconnect and schedule the alarm
		// again. The keepalive count is expected to be 1 again, so it starts over with the new
		// connection.
		pushServer.dropClients();
		idleUntil(() -> pushServer.isConnected(clientId) && shadowOf(alarms).getNextScheduledAlarm() != null);
		service.withIntent(action("KEEPALIVE")).startCommand(0, 3);
		idleUntil(() -> pushServer.keepalivesOf(clientId) == 1);

		// STOP closes the connection; stopPush() still destroys the service afterwards and finds
		// the client already gone.
		service.withIntent(action("STOP")).startCommand(0, 4);
		idleUntil(() -> !pushServer.isConnected(clientId));
	}
}
