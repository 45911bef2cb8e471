/*
 * Builds a one-button alert from values stored in the fragment's arguments. newInstance puts the
 * icon resource and the text into a Bundle, and onCreateDialog reads them back each time the
 * dialog is built, so they outlive a re-creation while the listener field does not. The caller
 * sets the OK listener between newInstance and show.
 */
package com.pelverix.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * An alert with an optional icon, a text and one OK button.
 */
public final class NPUIAlertDialogFragment extends DialogFragment {

	/**
	 * Called when OK is tapped; null when nobody waits for it. It is not kept across a re-creation
	 * of the dialog.
	 */
	private DialogInterface.OnClickListener confirmListener = null;

	/**
	 * @param iconRes the icon's drawable, or 0 for no icon
	 * @param text the text of the alert
	 */
	public static NPUIAlertDialogFragment newInstance(int iconRes, String text) {
		NPUIAlertDialogFragment fragment = new NPUIAlertDialogFragment();
		Bundle arguments = new Bundle();
		// The values go into arguments rather than fields because the framework re-creates a
		// fragment through its empty constructor but hands it back its arguments.
		arguments.putInt("iconRes", iconRes);
		arguments.putString("text", text);
		fragment.setArguments(arguments);
		return fragment;
	}

	/**
	 * Sets who hears of OK. Call it before show.
	 */
	void setOnConfirmListener(DialogInterface.OnClickListener listener) {
		this.confirmListener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// setIcon(0) shows no icon; an icon shows only beside a title, so an alert with one gets the SDK's name.
		int iconRes = getArguments().getInt("iconRes");
		return new AlertDialog.Builder(getActivity())
				.setIcon(iconRes)
				.setTitle(iconRes == 0 ? null : getString(R.string.np__application_name))
				.setMessage(getArguments().getString("text"))
				.setPositiveButton(android.R.string.ok, this.confirmListener)
				.create();
	}
}
