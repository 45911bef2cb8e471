/*
 * Reacts to the outcome of a Facebook share dialog. Cancellation and failure are only logged. A
 * completed share sends an invite for the shared-to friend through WebServiceProvider, and
 * MatchCreatedCallback tracks that request. The fragment reference exists so that callback can
 * store the request handle on it.
 */
package com.pelverix.android;

import com.pelverix.android.FriendsService.FriendInfo;
import com.pelverix.android.ShareDialog.ShareRequest;

final class ShareDialogListener implements ShareRequest.ShareRequestListener {
	
	final InviteFbFriendsFragment fragment;

	ShareDialogListener(InviteFbFriendsFragment inviteFbFriendsFragment) {
		fragment = inviteFbFriendsFragment;
	}

	@Override
	public void onShareCancelled() {
		Analytics.logEvent("NPA_INVITE_FB_FRIENDS_SHARE_TO_FRIENDS_DIALOG_CANCELLED");			
	}

	@SuppressWarnings("synthetic-access")
	@Override
	public void onShareCompleted(ShareRequest request) {
		FriendInfo targetFriend = request.getFriend();
		if (targetFriend == null) {
			Logger.error("Could not create a match with Nextpeer for the invited user - target friend is null");
			return;
		}

		WebServiceProvider.getInstance().invite(targetFriend, new MatchCreatedCallback(this));
	}

	@Override
	public void onShareFailed(String shareErrorMessage) {
		Analytics.logEvent("NPA_INVITE_FB_FRIENDS_SHARE_TO_FRIENDS_DIALOG_CANCELLED");			
		Logger.error("Failed to share to Facebook friend with error: " + shareErrorMessage);
	}
}
