/*
 * Shows a loading indicator while a match request or a profile refresh runs, and logs its display
 * and cancel events. A cancel becomes a dismiss request to the hosting activity.
 */
package com.pelverix.android;

import android.content.DialogInterface;
import android.os.Bundle;

/**
 * The loading screen shown while a match request or a profile refresh is in flight. It needs no
 * delegate. Cancelling it (back) closes the dashboard and cancels the match request if one waits.
 */
public final class MatchLoadingFragment extends LoadingIndicatorFragment {

	/**
	 * No delegate is kept, so the one BaseFragment.onAttach passes in is dropped and clearListener
	 * has nothing to undo.
	 */
	@Override
	protected void setListener(FragmentListener fragmentListener) {
	}

	@Override
	public void onEvent(FragmentEvent event) {
	}

	@Override
	final DelegateRequest getDelegateRequest() {
		return DelegateRequest.MatchLoading;
	}

	@Override
	final void logDisplayEvent() {
		Analytics.logEvent("NPA_MATCH_LOADING_DISPLAY");
	}

	@Override
	final void logCancelEvent() {
		Analytics.logEvent("NPA_MATCH_LOADING_CANCELLED");
	}

	@Override
	protected boolean canBeCancelled() {
		return true;
	}

	@Override
	protected void clearListener() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// showLoadingIndicator captures cancelListener only when it creates its dialog, so the
		// listener is set in onCreate. The activity must be a ShouldDismissListener; it is asked
		// to cancel the tournament too only while a match request handle is still held.
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				((ShouldDismissListener) getActivity()).onShouldDismiss(Nextpeer.getInstance().tournamentRequest != null);
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		// The title is set again on every start, so returning to this screen restores the loading
		// title.
		getActivity().setTitle(R.string.np__loading_indicator_title);
	}
}
