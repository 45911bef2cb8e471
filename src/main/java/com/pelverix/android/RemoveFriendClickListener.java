/*
 * Handles a tap on a row's invited button. It removes that friend from the selection by id, swaps
 * back to the paired add button and refreshes the custom view, which drops the start-game button
 * once nothing is selected.
 */
package com.pelverix.android;

import android.view.View;

import com.pelverix.android.FriendsService.FriendInfo;

final class RemoveFriendClickListener implements View.OnClickListener {
	final InviteFbFriendsFragment.ActiveFriendsAdapter adapter;

	@SuppressWarnings("synthetic-access")
	RemoveFriendClickListener(InviteFbFriendsFragment.ActiveFriendsAdapter activeFriendsAdapter) {
		adapter = activeFriendsAdapter;
	}

	@Override
	public final void onClick(View v) {
		FriendInfo friendInfo = (FriendInfo)v.getTag(R.id.np__invite_fb_friends_item_tag);
		adapter.fragment.selectedFriends.remove(friendInfo.id);
		
		View buttonToFlip = (View)v.getTag(R.id.np__invite_fb_friends_list_button_tag);
		v.setVisibility(View.GONE);
		buttonToFlip.setVisibility(View.VISIBLE);
		adapter.fragment.updateCustomView();
	}
}
