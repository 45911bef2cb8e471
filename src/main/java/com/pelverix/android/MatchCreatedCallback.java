/*
 * Tracks the invite request that follows a completed share. It stores the request handle on the
 * invite fragment while the request is in flight, so clearListener can cancel it. It clears the
 * handle again on success or error and logs the outcome as approved or cancelled in analytics.
 */
package com.pelverix.android;

import com.pelverix.android.ServiceCallback.ErrorType;

final class MatchCreatedCallback extends ServiceCallback {
	
	final ShareDialogListener shareListener;

	MatchCreatedCallback(ShareDialogListener shareDialogListener) {
		shareListener = shareDialogListener;
	}

	@SuppressWarnings("synthetic-access")
	@Override
	public void onRequest(RequestHandle requestHandle) {
		shareListener.fragment.pendingShare = requestHandle;
	}

	@SuppressWarnings("synthetic-access")
	@Override
	public void onSuccess(String responseBody) {
		Logger.debug("Share to Facebook friend completed");
		Analytics.logEvent("NPA_INVITE_FB_FRIENDS_SHARE_TO_FRIENDS_DIALOG_APPROVED");
		shareListener.fragment.pendingShare = null;
	}

	@SuppressWarnings("synthetic-access")
	@Override
	public void onError(Throwable throwable, ErrorType errorType) {
		Analytics.logEvent("NPA_INVITE_FB_FRIENDS_SHARE_TO_FRIENDS_DIALOG_CANCELLED");
		Logger.error("Share to Facebook friend failed, could not create a match with Nextpeer with error: " + throwable);
		shareListener.fragment.pendingShare = null;
	}
}
