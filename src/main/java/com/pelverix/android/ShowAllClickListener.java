/*
 * Handler for the inactive show-all filter button: it logs the choice and switches the list to all
 * friends, which enables row taps that share to a friend.
 */
package com.pelverix.android;

import android.view.View;

final class ShowAllClickListener implements View.OnClickListener {
	
	final InviteFbFriendsFragment fragment;

	ShowAllClickListener(InviteFbFriendsFragment inviteFbFriendsFragment) {
		fragment = inviteFbFriendsFragment;
	}

	@SuppressWarnings("synthetic-access")
	@Override
	public void onClick(View v) {
		Analytics.logEvent("NPA_INVITE_FB_FRIENDS_FILTER_ALL_DISPLAY");
		fragment.showAllFriends();
	}
}
