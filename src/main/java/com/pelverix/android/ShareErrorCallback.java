/*
 * Error path for the share request, set in shareToFacebookFriend: it logs the throwable and
 * records the same cancelled analytics event as a cancelled or failed share.
 */
package com.pelverix.android;

import com.pelverix.android.ShareDialog.ShareErrorListener;

final class ShareErrorCallback extends ShareErrorListener {
	
	final InviteFbFriendsFragment fragment;

	ShareErrorCallback(InviteFbFriendsFragment inviteFbFriendsFragment) {
		fragment = inviteFbFriendsFragment;
	}

	@Override
	public void onError(Throwable throwable) {
		Analytics.logEvent("NPA_INVITE_FB_FRIENDS_SHARE_TO_FRIENDS_DIALOG_CANCELLED");
		Logger.error("Failed to share to Facebook with the following error :" + throwable);
	}
}
