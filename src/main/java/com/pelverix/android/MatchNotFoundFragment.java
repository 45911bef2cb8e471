/*
 * Shows a match-not-found message and reports the user's confirmation to its
 * MatchNotFoundCallback. Any event it receives counts as the confirm tap, unlike the invite
 * fragment, which checks an action id. The event is logged even when no listener is attached.
 */
package com.pelverix.android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public final class MatchNotFoundFragment extends BaseFragment {
	interface MatchNotFoundCallback extends FragmentListener {
		void onConfirm();
	}

	private MatchNotFoundCallback listener = null;

	@Override
	protected void setListener(FragmentListener fragmentListener) {
		this.listener = (MatchNotFoundCallback) fragmentListener;
	}

	@Override
	public void onEvent(FragmentEvent event) {
		Analytics.logEvent("NPA_MATCH_NOT_FOUND_TAPPED_CONFIRM");			
		// clearListener may have removed the listener, in which case the confirm is dropped.
		if (this.listener != null) {
			this.listener.onConfirm();
		}
	}

	@Override
	final DelegateRequest getDelegateRequest() {
		return DelegateRequest.MatchNotFound;
	}

	@Override
	final void logDisplayEvent() {
		Analytics.logEvent("NPA_MATCH_NOT_FOUND_DISPLAY");
	}

	@Override
	final void logCancelEvent() {
		Analytics.logEvent("NPA_MATCH_NOT_FOUND_CANCELLED");
	}

	@Override
	protected boolean canBeCancelled() {
		return true;
	}

	@Override
	protected void clearListener() {
		this.listener = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.np__fragment, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The message is shown on every resume, after the fragment's view exists.
		showMessage(R.string.np__match_not_found_dialog_text);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		getActivity().setTitle(R.string.np__match_not_found_title);
	}
}
