/*
 * Handler for the inactive show-active filter button: it logs the filter choice and switches the
 * list to active friends, which also swaps the filter buttons.
 */
package com.pelverix.android;

import android.view.View;

final class ShowActiveClickListener implements View.OnClickListener {
	
	final InviteFbFriendsFragment fragment;

	ShowActiveClickListener(InviteFbFriendsFragment inviteFbFriendsFragment) {
		fragment = inviteFbFriendsFragment;
	}

	@SuppressWarnings("synthetic-access")
	@Override
	public void onClick(View v) {
		Analytics.logEvent("NPA_INVITE_FB_FRIENDS_FILTER_ACTIVE_DISPLAY");
		fragment.showActiveFriends();
	}
}
