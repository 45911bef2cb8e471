/*
 * Receives the share dialog once it is ready and stores it on the invite fragment, so a later
 * share can dismiss it. It then logs a display event and shows the dialog.
 */
package com.pelverix.android;

import com.pelverix.android.ShareDialog.ShareDialogListenerBase;

final class DialogReadyCallback implements ShareDialogListenerBase {
	
	final InviteFbFriendsFragment fragment;

	DialogReadyCallback(InviteFbFriendsFragment inviteFbFriendsFragment) {
		fragment = inviteFbFriendsFragment;
	}

	@SuppressWarnings("synthetic-access")
	@Override
	public void onDialogReady(ShareDialog shareDialog) {
		fragment.shareDialog = shareDialog;
		Analytics.logEvent("NPA_INVITE_FB_FRIENDS_SHARE_TO_FRIENDS_DIALOG_DISPLAY");
		fragment.shareDialog.show();
	}
}
