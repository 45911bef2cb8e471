/*
 * Turns cancellation of the invite fragment's dialog into an onInviteCancelled callback, and does
 * nothing when no listener is attached, for example after clearListener.
 */
package com.pelverix.android;

import android.content.DialogInterface;

final class DismissCancelListener implements DialogInterface.OnCancelListener {
	
	final InviteFbFriendsFragment fragment;

	DismissCancelListener(InviteFbFriendsFragment inviteFbFriendsFragment) {
		fragment = inviteFbFriendsFragment;
	}

	@SuppressWarnings("synthetic-access")
	@Override
	public void onCancel(DialogInterface dialog) {
		if (fragment.listener != null) {
			fragment.listener.onInviteCancelled();
		}
	}
}
