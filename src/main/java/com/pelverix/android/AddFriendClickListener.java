/*
 * Handles a tap on a friend row's add button: if the invite limit allows, it records that friend
 * as selected in the owning fragment, swaps the add button for its paired invited button, and
 * refreshes the action-bar custom view.
 */
package com.pelverix.android;

import android.view.View;

import com.pelverix.android.FriendsService.FriendInfo;

final class AddFriendClickListener implements View.OnClickListener {
	
	final InviteFbFriendsFragment.ActiveFriendsAdapter adapter;

	AddFriendClickListener(InviteFbFriendsFragment.ActiveFriendsAdapter activeFriendsAdapter) {
		adapter = activeFriendsAdapter;
	}

	@Override
	public final void onClick(View v) {
		if (InviteFbFriendsFragment.canSelectMoreFriends(adapter.fragment)) {
			FriendInfo friendInfo = (FriendInfo)v.getTag(R.id.np__invite_fb_friends_item_tag);
			adapter.fragment.selectedFriends.put(friendInfo.id, friendInfo);
			
			View buttonToFlip = (View)v.getTag(R.id.np__invite_fb_friends_list_button_tag);
			v.setVisibility(View.GONE);
			buttonToFlip.setVisibility(View.VISIBLE);
			adapter.fragment.updateCustomView();
		}
	}
}
