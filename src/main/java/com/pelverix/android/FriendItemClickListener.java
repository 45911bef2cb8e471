/*
 * Handles taps on rows of the all-friends list: it looks up the tapped FriendInfo through the
 * list's adapter and starts a direct Facebook share to that friend.
 */
package com.pelverix.android;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.pelverix.android.FriendsService.FriendInfo;

final class FriendItemClickListener implements AdapterView.OnItemClickListener {
	
	final InviteFbFriendsFragment fragment;

	FriendItemClickListener(InviteFbFriendsFragment inviteFbFriendsFragment) {
		fragment = inviteFbFriendsFragment;
	}

	@SuppressWarnings({"synthetic-access", "unchecked"})
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The unchecked cast holds because showAllFriends installs this listener only together
		// with the AllFriendsAdapter.
		FriendInfo friendInfo = ((ArrayAdapter<FriendInfo>)parent.getAdapter()).getItem(position);
		InviteFbFriendsFragment.shareToFacebookFriend(fragment, friendInfo);
	}
}
