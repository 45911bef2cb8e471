/*
 * Base of every dashboard screen, tying the fragment lifecycle to the delegate scheme: onAttach
 * fetches the delegate from the hosting activity, onResume logs a display event, and onDetach
 * calls clearListener. Subclasses supply these hooks, plus canBeCancelled and logCancelEvent,
 * which FragmentFlowController.handleBackPressed uses. cancelListener serves both the back press
 * and any loading indicator created while it is set. loadingIndicator keeps a single dialog, so
 * repeated show calls only change its text. startLogin reports its outcome through the three
 * overridable login hooks.
 */
package com.pelverix.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;

import com.pelverix.android.facebook.Session;

/**
 * Base of every dashboard screen. On attach it asks its activity (a
 * FragmentFlowController.DelegateProvider) for the delegate of its getDelegateRequest() and hands
 * it to setListener; on detach it calls clearListener. It also offers alerts, a loading indicator
 * and the Facebook login.
 */
public abstract class BaseFragment extends Fragment {

	/**
	 * Told when the dashboard should close.
	 */
	public interface ShouldDismissListener {
		/**
		 * @param cancelTournament whether the match request in flight is cancelled as well
		 */
		void onShouldDismiss(boolean cancelTournament);
	}

	/**
	 * The action id that the OK of showMessage reports to onEvent.
	 */
	static final int MESSAGE_CONFIRMED_ACTION_ID = 1;

	/**
	 * Told when the screen is cancelled: by FragmentFlowController.handleBackPressed (with a null
	 * dialog) or by cancelling the loading indicator.
	 */
	DialogInterface.OnCancelListener cancelListener = null;

	private ProgressDialog loadingIndicator = null;

	protected abstract void setListener(FragmentListener fragmentListener);

	public abstract void onEvent(FragmentEvent event);

	abstract DelegateRequest getDelegateRequest();

	abstract void logDisplayEvent();

	abstract void logCancelEvent();

	protected abstract boolean canBeCancelled();

	protected abstract void clearListener();

	/**
	 * startLogin has to open the Facebook session first.
	 */
	protected void onLoginStarted() {
	}

	/**
	 * The user is logged in with Facebook.
	 */
	protected void onLoginSucceeded() {
	}

	/**
	 * @param cancelledByUser true when the user cancelled the Facebook sign-in
	 */
	protected void onLoginFailed(boolean cancelledByUser) {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The activity must implement DelegateProvider, or this cast throws ClassCastException;
		// the delegate arrives before the subclass's onCreate runs.
		setListener(((FragmentFlowController.DelegateProvider) activity).getSupportedDelegate(getDelegateRequest()));
	}

	@Override
	public void onResume() {
		super.onResume();
		// This runs on every resume, so returning to the screen logs another display event.
		logDisplayEvent();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Paired with onAttach, so a detached screen can drop the delegate it was given.
		clearListener();
	}

	final void setOnCancelListener(DialogInterface.OnCancelListener listener) {
		this.cancelListener = listener;
	}

	/**
	 * Shows an alert whose OK reaches onEvent with the given action id.
	 */
	final void showAlert(int iconRes, int messageRes, final int actionId) {
		NPUIAlertDialogFragment alert = NPUIAlertDialogFragment.newInstance(iconRes, getString(messageRes));
		alert.setOnConfirmListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// actionId is captured per call, so each alert reports its own id even when
				// several were shown.
				onEvent(new FragmentEvent(actionId));
			}
		});
		alert.show(getFragmentManager(), "NPUIAlertDialogFragment");
	}

	/**
	 * Shows an information alert whose OK reaches onEvent with MESSAGE_CONFIRMED_ACTION_ID.
	 */
	final void showMessage(int messageRes) {
		showAlert(R.drawable.np__ic_dialog_information, messageRes, MESSAGE_CONFIRMED_ACTION_ID);
	}

	/**
	 * Shows the loading indicator, or changes its text when it already shows. Cancelling it with
	 * back tells the cancel listener.
	 */
	final void showLoadingIndicator(String text) {
		// A dialog that is still showing is reused, so no second indicator stacks up; one already
		// closed by a cancel is replaced with a new one.
		if (this.loadingIndicator != null && this.loadingIndicator.isShowing()) {
			this.loadingIndicator.setMessage(text);
		} else {
			// The dialog is indeterminate and cancelable: back cancels it and calls the
			// cancelListener set at this moment. A listener set later reaches only dialogs created
			// after it.
			this.loadingIndicator = ProgressDialog.show(getActivity(), null, text, true, true, this.cancelListener);
		}
	}

	final void hideLoadingIndicator() {
		if (this.loadingIndicator != null) {
			this.loadingIndicator.dismiss();
			// Dropping the reference makes the next showLoadingIndicator create a fresh dialog.
			this.loadingIndicator = null;
		}
	}

	/**
	 * Logs the user in with Facebook unless the session already is a Facebook one: the Facebook
	 * session opens, then UserSession registers its user id and token with the backend.
	 */
	final void startLogin() {
		UserSession userSession = UserSession.getInstance();
		// Both checks are needed: a Facebook-type account whose session is missing still goes
		// through a full login.
		if (userSession.getAccountType() == UserSession.UserAccountType.UserAccountTypeFacebook
				&& !userSession.isSessionMissing()) {
			onLoginSucceeded();
			return;
		}

		onLoginStarted();
		Session session = new Session(getActivity());
		Session.setActiveSession(session);
		session.open(new Session.StatusCallback() {
			@Override
			public void onOpened(Session openedSession) {
				// The listener is registered before loginFacebook, so an answer delivered at once
				// is not missed. It removes itself on either outcome, so only this login's result
				// reaches the hooks.
				UserSession.getInstance().addRegistrationListener(new UserSession.RegistrationListener() {
					@Override
					public void onRegisterUserSuccessfully(Boolean isNewUser) {
						UserSession.getInstance().removeRegistrationListener(this);
						onLoginSucceeded();
					}

					@Override
					public void onRegisterUserFailed(ServiceCallback.ErrorType error) {
						UserSession.getInstance().removeRegistrationListener(this);
						onLoginFailed(false);
					}
				});
				UserSession.getInstance().loginFacebook(openedSession.getUserId(), openedSession.getAccessToken());
			}

			@Override
			public void onCancelled() {
				// Only a cancelled session open reports true; a failed backend registration
				// reports false.
				onLoginFailed(true);
			}
		});
	}
}
