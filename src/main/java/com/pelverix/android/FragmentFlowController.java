/*
 * Drives the dashboard's navigation. Every screen change replaces the single fragment in
 * np__main_fragment_container, and match requests run behind MatchLoadingFragment.
 * MatchRequestCallback keeps the request handle in Nextpeer.tournamentRequest while the request is
 * in flight and clears it on either outcome; isPlayingStartedTab, handleScreenOff and
 * MatchLoadingFragment's cancel all read that field. On success the activity is asked to close the
 * dashboard; on failure MatchNotFoundFragment or an alert leads back to the invite screen. Profile
 * refreshes reuse the loading screen and return to the default screen however they end.
 */
package com.pelverix.android;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.pelverix.android.FriendsService.FriendInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Decides what the dashboard shows. Each screen replaces the previous one in the container of
 * np__activity_main; alerts and dialogs show over it. The controller is the delegate of every
 * screen.
 */
final class FragmentFlowController implements InviteFbFriendsFragment.InviteFbFriendsCallback,
		MatchNotFoundFragment.MatchNotFoundCallback {

	/**
	 * The host of the screens: hands each screen its delegate.
	 */
	interface DelegateProvider {
		FragmentListener getSupportedDelegate(DelegateRequest request);
	}

	/**
	 * The match request behind the loading screen. Its handle is kept in Nextpeer.tournamentRequest
	 * while it is in flight. Success closes the dashboard.
	 */
	private final class MatchRequestCallback extends ServiceCallback {
		/** true for signOnMatch (a failure shows MatchNotFoundFragment), false for createMatch. */
		private final boolean signOn;

		MatchRequestCallback(boolean signOn) {
			this.signOn = signOn;
		}

		@Override
		public void onRequest(RequestHandle requestHandle) {
			// The handle is stored on the shared Nextpeer instance so the loading screen and the
			// screen-off handling can tell that a match request is in flight.
			Nextpeer.getInstance().tournamentRequest = requestHandle;
		}

		@Override
		public void onSuccess(String responseBody) {
			// Cleared before dismissing, so nothing later treats the finished request as still
			// pending.
			Nextpeer.getInstance().tournamentRequest = null;
			activity.onShouldDismiss(false);
		}

		@Override
		public void onError(Throwable ex, ErrorType errorType) {
			Nextpeer.getInstance().tournamentRequest = null;
			Logger.error("Match request failed: " + ex);
			// A failed sign-on to a pushed match shows MatchNotFoundFragment, whose confirm
			// returns to the invite screen; a failed match creation shows an alert instead.
			if (this.signOn) {
				showScreen(new MatchNotFoundFragment());
			} else {
				showAlertThenDefaultScreen(R.string.np__create_match_failed_alert_text);
			}
		}
	}

	private final FragmentManager manager;

	private final NextpeerActivity activity;

	FragmentFlowController(FragmentManager manager, NextpeerActivity activity) {
		this.manager = manager;
		this.activity = activity;
	}

	/**
	 * Shows the invite-friends screen.
	 */
	void showDefaultScreen() {
		showScreen(new InviteFbFriendsFragment());
	}

	/**
	 * Creates a match with the selected friends in the profile's first tournament, behind the
	 * loading screen.
	 */
	@Override
	public void onFriendsSelected(Collection<FriendInfo> selectedFriends) {
		List<String> friendIds = new ArrayList<String>();
		for (FriendInfo friend : selectedFriends) {
			friendIds.add(friend.id);
		}
		UserProfile profile = ProfileManager.getInstance().getProfile();
		// With no profile or an empty entries array the tournament is null; with three entries
		// only entries[0] is used.
		TournamentItem tournament = (profile != null && profile.entries != null && profile.entries.length > 0)
				? profile.entries[0] : null;

		// The loading screen goes up before the request starts, so a result that arrives at once
		// replaces it instead of being covered by it.
		showScreen(new MatchLoadingFragment());
		WebServiceProvider.getInstance().createMatch(friendIds, tournament, new MatchRequestCallback(false));
	}

	@Override
	public void onInviteCancelled() {
		this.activity.onShouldDismiss(false);
	}

	@Override
	public void onConfirm() {
		showDefaultScreen();
	}

	/**
	 * Signs on to the match of a push message, behind the loading screen.
	 */
	void showPushMessage(int matchId) {
		showScreen(new MatchLoadingFragment());
		WebServiceProvider.getInstance().signOnMatch(matchId, new MatchRequestCallback(true));
	}

	/**
	 * @return true while the loading screen waits on a match request
	 */
	boolean isPlayingStartedTab() {
		// Both tests are needed: the loading screen also covers profile refreshes from
		// showResults, which leave tournamentRequest null.
		return (this.manager.findFragmentById(R.id.np__main_fragment_container) instanceof MatchLoadingFragment)
				&& Nextpeer.getInstance().tournamentRequest != null;
	}

	/**
	 * Records the location and asks the player's name.
	 */
	void showCustomizeDialog(EntrypointState location) {
		GamePreferences.writeLastUcState(location);
		NameDialogFragment dialog = new NameDialogFragment();
		dialog.controller = this;
		// The dialog is not cancelable, so back or an outside touch cannot close it before it
		// finishes.
		dialog.setCancelable(false);
		dialog.show(this.manager, "NameDialogFragment");
	}

	/**
	 * Stores the name NameDialogFragment took; the next entrypoint request sends it.
	 */
	void onNameEntered(String name) {
		ProfileManager.getInstance().preferences.setName(name);
		ProfileManager.getInstance().fetchProfile(true);
		showDefaultScreen();
	}

	/**
	 * Refreshes the profile behind the loading screen, then shows the default screen.
	 */
	void showResults() {
		showScreen(new MatchLoadingFragment());
		// The listener is registered before fetchProfile, so a quick answer is still seen. done
		// removes it and shows the invite screen on success, failure and a reauthentication
		// request alike.
		ProfileManager.getInstance().addListener(new UserProfileListener() {
			@Override
			public void onFetchUserProfileSuccessfully(UserProfile userProfile) {
				done();
			}

			@Override
			public void onFetchUserProfileFailed(ServiceCallback.ErrorType error) {
				done();
			}

			@Override
			public void onShouldReauthenticate() {
				done();
			}

			private void done() {
				ProfileManager.getInstance().removeListener(this);
				showDefaultScreen();
			}
		});
		ProfileManager.getInstance().fetchProfile(true);
	}

	void showDisconnect() {
		showAlertThenDefaultScreen(R.string.np__disconnected_alert_text);
	}

	/**
	 * A screen that can be cancelled logs it and tells its cancel listener.
	 */
	void handleBackPressed() {
		Fragment screen = this.manager.findFragmentById(R.id.np__main_fragment_container);
		// Screens that cannot be cancelled, and a container holding something other than a
		// BaseFragment, ignore back entirely.
		if (screen instanceof BaseFragment && ((BaseFragment) screen).canBeCancelled()) {
			BaseFragment baseFragment = (BaseFragment) screen;
			baseFragment.logCancelEvent();
			if (baseFragment.cancelListener != null) {
				// No dialog stands behind a back press, so null is passed; listeners must not rely
				// on the dialog argument.
				baseFragment.cancelListener.onCancel(null);
			}
		}
	}

	void handleScreenOff() {
		// Only a loading screen still waiting on a match request leads to a cancel; a profile
		// refresh keeps running.
		if (isPlayingStartedTab()) {
			Nextpeer.getInstance().cancelTournament();
		}
	}

	/**
	 * The controller is the delegate of every screen.
	 */
	FragmentListener getSupportedDelegate(DelegateRequest request) {
		// The request is ignored: every screen gets the controller and casts it to the callback it
		// needs.
		return this;
	}

	private void showScreen(Fragment screen) {
		// commit runs the transaction asynchronously, so findFragmentById can still return the
		// previous screen until it executes.
		this.manager.beginTransaction().replace(R.id.np__main_fragment_container, screen).commit();
	}

	/**
	 * An alert that only OK closes; OK shows the default screen.
	 */
	private void showAlertThenDefaultScreen(int messageRes) {
		NPUIAlertDialogFragment alert = NPUIAlertDialogFragment.newInstance(R.drawable.np__ic_dialog_information,
				this.activity.getString(messageRes));
		alert.setOnConfirmListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showDefaultScreen();
			}
		});
		// Not cancelable, so only OK closes the alert and the dashboard always ends on the invite
		// screen.
		alert.setCancelable(false);
		alert.show(this.manager, "NPUIAlertDialogFragment");
	}
}
