/*
 * Builds a message-only alert whose OK button has no listener, so a tap just dismisses it; nothing
 * is passed in or reported back.
 */
package com.pelverix.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * The "powered by" note the logo in the title bar opens.
 */
public final class PoweredByDialogFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setMessage(R.string.np__powered_by_dialog_text)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
