/*
 * Refresh button handler: it clears the selection and redraws both lists so every row shows its
 * add button again. It then starts a new friends fetch, whose result reaches the fragment through
 * onFriendsFetched.
 */
package com.pelverix.android;

import android.view.View;

final class RefreshClickListener implements View.OnClickListener {
	
	final InviteFbFriendsFragment fragment;

	RefreshClickListener(InviteFbFriendsFragment inviteFbFriendsFragment) {
		fragment = inviteFbFriendsFragment;
	}

	@SuppressWarnings("synthetic-access")
	@Override
	public void onClick(View v) {
		FriendsService friendsService = FriendsService.getInstance();
		if (friendsService == null) {
			Logger.error("Could not fetch the friends list as the friends service is unavailable");
			return;
		}
		
		// The loader is shown before the fetch, and populateFriends hides it.
		fragment.showLoadingIndicator(fragment.getActivity().getString(R.string.np__invite_fb_friends_fetching_action_description));

		fragment.selectedFriends.clear();
		fragment.activeAdapter.notifyDataSetChanged();
		fragment.allAdapter.notifyDataSetChanged();
		
		friendsService.fetchFriends();
	}
}
