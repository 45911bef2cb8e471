/*
 * Handles the start-game button. It reports all currently selected friends to the fragment's
 * callback and logs the tap. It then marks the fragment as having created a match, so onResume
 * reloads friends instead of logging in again.
 */
package com.pelverix.android;

import android.view.View;

final class InviteClickListener implements View.OnClickListener {
	
	final InviteFbFriendsFragment fragment;

	InviteClickListener(InviteFbFriendsFragment inviteFbFriendsFragment) {
		fragment = inviteFbFriendsFragment;
	}

	@SuppressWarnings("synthetic-access")
	@Override
	public void onClick(View v) {
		if (fragment.listener != null) {
			Analytics.logEvent("NPA_INVITE_FB_FRIENDS_TAPPED_INVITE_FRIENDS");
			fragment.listener.onFriendsSelected(fragment.selectedFriends.values());
			fragment.fetchState = InviteFbFriendsFragment.FetchState.CreatedMatch;
		}
	}
}
