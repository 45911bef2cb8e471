/*
 * Builds and wraps an AlertDialog for sharing a message with one friend. A ShareRequest is filled
 * through the builder setters, and build constructs the dialog and passes it to a
 * ShareDialogListenerBase, which shows it. The same request object then serves as the dialog's
 * button and cancel listener and forwards the player's choice to its ShareRequestListener. A
 * failure while the dialog is being built goes to the ShareErrorListener instead of the ready
 * listener.
 */
package com.pelverix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.pelverix.android.FriendsService.FriendInfo;

/**
 * A plain dialog that asks the player to share a message with one friend. It shows the friend's
 * name and the message, with Share and Cancel buttons. It is made by {@link ShareRequestBuilder#build}.
 */
final class ShareDialog {
	/**
	 * Builds the dialog of a share request. Errors while building go to the error listener.
	 */
	abstract static class ShareRequestBuilder implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
		final Activity activity;
		String message = null;
		/**
		 * Must be set before build, because the constructor reads its name; a null friend throws
		 * there, and the exception goes to the error listener.
		 */
		FriendInfo friend = null;
		private ShareErrorListener errorListener = null;

		ShareRequestBuilder(Activity activity) {
			this.activity = activity;
		}

		final ShareRequestBuilder setErrorListener(ShareErrorListener errorListener) {
			this.errorListener = errorListener;
			return this;
		}

		final ShareRequestBuilder setMessage(String message) {
			this.message = message;
			return this;
		}

		final ShareRequestBuilder setFriend(FriendInfo friend) {
			this.friend = friend;
			return this;
		}

		/**
		 * Make the dialog and hand it to the listener, which shows it
		 * @param dialogListener the listener for the ready dialog
		 */
		final void build(ShareDialogListenerBase dialogListener) {
			ShareDialog dialog;

			try {
				// Only a RuntimeException is caught, such as one from a missing friend or a
				// missing string resource; in that case the ready listener is never called.
				dialog = new ShareDialog(this);
			} catch (RuntimeException exc) {
				errorListener.onError(exc);
				return;
			}

			// This call sits outside the try, so an exception from the listener itself is not
			// reported as a build error.
			dialogListener.onDialogReady(dialog);
		}
	}

	/**
	 * A share of a message with one friend. It reports the player's answer to its listener.
	 */
	static final class ShareRequest extends ShareRequestBuilder {
		/**
		 * Listener for the player's answer to the share dialog
		 */
		interface ShareRequestListener {
			void onShareCompleted(ShareRequest request);

			void onShareCancelled();

			void onShareFailed(String message);
		}

		private final ShareRequestListener listener;

		ShareRequest(Activity activity, ShareRequestListener listener) {
			super(activity);
			this.listener = listener;
		}

		final FriendInfo getFriend() {
			return friend;
		}

		/**
		 * Share completes the request, Cancel cancels it
		 */
		@Override
		public final void onClick(DialogInterface dialog, int which) {
			// The negative button also arrives here, since the same request is passed for both
			// buttons, and anything other than positive counts as a cancel.
			if (which == DialogInterface.BUTTON_POSITIVE) {
				listener.onShareCompleted(this);
			} else {
				listener.onShareCancelled();
			}
		}

		/**
		 * Back or a touch outside the dialog cancels the request
		 */
		@Override
		public final void onCancel(DialogInterface dialog) {
			// A button tap dismisses the dialog without cancelling it, so this method and onClick
			// never both fire for one answer.
			listener.onShareCancelled();
		}
	}

	/**
	 * Listener for errors while building the dialog
	 */
	abstract static class ShareErrorListener {
		public abstract void onError(Throwable t);
	}

	/**
	 * Listener that receives the built dialog
	 */
	interface ShareDialogListenerBase {
		void onDialogReady(ShareDialog dialog);
	}

	private final AlertDialog dialog;

	private ShareDialog(ShareRequestBuilder request) {
		this.dialog = new AlertDialog.Builder(request.activity)
			.setTitle(request.activity.getString(R.string.np__share_dialog_title, request.friend.name))
			.setMessage(request.message)
			.setPositiveButton(R.string.np__share_dialog_share, request)
			.setNegativeButton(R.string.np__share_dialog_cancel, request)
			.setOnCancelListener(request)
			.create();
	}

	final void show() {
		dialog.show();
	}

	final void dismiss() {
		dialog.dismiss();
	}
}
