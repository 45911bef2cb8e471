/*
 * Tests the dashboard's invite-friends screen against the test backend. Friends are seeded into
 * the backend, and active ones are registered through its register endpoint. listed waits until
 * both the friend fetch and the profile are done, and each test then checks the requests the
 * backend received.
 */
package com.pelverix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pelverix.android.facebook.Session;

import java.net.URL;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class InviteFriendsTest extends SdkTestCase {

	private NextpeerActivity activity;

	private void friend(String socialId, boolean active) throws Exception {
		backend.addFriend(socialId, "Name " + socialId);
		if (active) {
			// A direct HTTP call to the backend's register endpoint makes this friend a registered
			// player of the same package, so the backend counts it as active.
			new URL(backend.getBaseUrl() + "register?accountType=1&socialId=" + socialId + "&package="
					+ app.getPackageName()).openStream().close();
		}
	}

	private InviteFbFriendsFragment openDashboard() {
		Nextpeer.launch(app);
		Intent intent;
		// Skips started intents that carry extras and keeps the first one without, which the tests
		// take to be the plain launch.
		do {
			intent = shadowOf(app).getNextStartedActivity();
		} while (intent.getExtras() != null);
		activity = Robolectric.buildActivity(NextpeerActivity.class, intent).setup().get();
		return (InviteFbFriendsFragment) activity.getSupportFragmentManager()
				.findFragmentById(R.id.np__main_fragment_container);
	}

	private ListView listed(InviteFbFriendsFragment screen) {
		idleUntil(() -> screen.fetchState == InviteFbFriendsFragment.FetchState.FetchedFriends
				&& ProfileManager.getInstance().getProfile() != null);
		return (ListView) activity.findViewById(R.id.np__invite_fb_friends_picker_list_view);
	}

	private View row(ListView list, int position, int buttonId) {
		// A null convertView makes the adapter build a new row on each call, bound to that
		// position's current state.
		return list.getAdapter().getView(position, null, list).findViewById(buttonId);
	}

	private View startGameButton() {
		ArrayList<View> found = new ArrayList<>();
		((ViewGroup) activity.findViewById(R.id.np__widget_dummy_action_bar)).findViewsWithText(found,
				activity.getString(R.string.np__invite_fb_friends_start_game_button), View.FIND_VIEWS_WITH_TEXT);
		return found.isEmpty() ? null : found.get(0);
	}

	private AlertDialog alert() {
		idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("NPUIAlertDialogFragment") != null);
		return (AlertDialog) ((NPUIAlertDialogFragment) activity.getSupportFragmentManager()
				.findFragmentByTag("NPUIAlertDialogFragment")).getDialog();
	}

	@Test
	public void loginFetchesFriendsAndStartGameCreatesTheMatch() throws Exception {
		friend("fb-2", true);
		friend("fb-3", false);
		initializeWithProfile();
		Session.setAccount("fb-1");
		ListView list = listed(openDashboard());

		assertEquals("fb-1", backend.lastParams("register").get("socialId"));
		assertEquals(Session.getActiveSession().getAccessToken(), backend.lastParams("register").get("socialToken"));
		// Only the active friend fb-2 is listed; fb-3, never registered, is left out.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("fb-2", ((FriendsService.FriendInfo) list.getAdapter().getItem(0)).id);
		assertNull(startGameButton());

		row(list, 0, R.id.np__invite_active_fb_friends_item_add_button).performClick();
		// Tapping the invited button takes fb-2 back out, so with nobody selected the start-game
		// button disappears again.
		row(list, 0, R.id.np__invite_active_fb_friends_item_invited_button).performClick();
		assertNull(startGameButton());
		row(list, 0, R.id.np__invite_active_fb_friends_item_add_button).performClick();
		startGameButton().performClick();
		idleUntil(activity::isFinishing);
		// The created match invites the selected friend to the profile's tournament t-1.
		assertEquals("fb-2", backend.lastParams("creatematch").get("invitees"));
		assertEquals("t-1", backend.lastParams("creatematch").get("tournament"));
	}

	@Test
	public void tapInAllFriendsSharesAndShareSendsTheInvite() throws Exception {
		friend("fb-3", false);
		initializeWithProfile();
		Session.setAccount("fb-1");
		ListView list = listed(openDashboard());

		// A tap on the only row, the inactive fb-3, opens a share dialog with the invite text
		// instead of selecting it.
		list.performItemClick(null, 0, 0);
		AlertDialog share = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Join me in this game!", shadowOf(share).getMessage());
		share.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil(() -> backend.lastParams("invite") != null);
		assertEquals("fb-3", backend.lastParams("invite").get("invitee"));
	}

	@Test
	public void fourthAddPastTheInviteLimitIsRefused() throws Exception {
		for (int i = 2; i <= 5; i++) {
			friend("fb-" + i, true);
		}
		initializeWithProfile();
		Session.setAccount("fb-1");
		InviteFbFriendsFragment screen = openDashboard();
		ListView list = listed(screen);

		View fourth = null;
		for (int i = 0; i < 4; i++) {
			fourth = row(list, i, R.id.np__invite_active_fb_friends_item_add_button);
			fourth.performClick();
		}
		assertNotNull(alert());
		// The refused add leaves three friends selected and the fourth row still showing its add
		// button.
		assertEquals(3, screen.selectedFriends.size());
		assertEquals(View.VISIBLE, fourth.getVisibility());
	}

	@Test
	public void cancelledLoginEndsTheFlow() {
		initializeWithProfile();
		openDashboard();
		// With no account set the login is cancelled, and the flow ends before any friends
		// request.
		idleUntil(activity::isFinishing);
		assertNull(backend.lastParams("friends"));
	}

	@Test
	public void failedFetchShowsAnAlertWhoseOkEndsTheFlow() {
		initializeWithProfile();
		UserSession.getInstance().loginFacebook("fb-1", "token");
		// The login happens directly and settles while the backend is running, so it succeeds, and
		// the later friends fetch is the request that fails once the backend is stopped.
		idleUntil(() -> !UserSession.getInstance().isBusy());
		backend.stop();
		openDashboard();

		AlertDialog alert = alert();
		assertEquals(activity.getString(R.string.np__invite_fb_friends_fetch_failed_alert_error_description),
				shadowOf(alert).getMessage());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil(activity::isFinishing);
	}
}
