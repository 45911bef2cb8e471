/*
 * Shows a text field in an alert and keeps the dialog open until the trimmed text is non-empty.
 * onCreateDialog builds the field and a positive button with no listener, and onStart puts this
 * fragment in as the button's click listener. onClick then checks the text, dismisses the dialog
 * and only after that hands the name to controller, which must be set before the click.
 */
package com.pelverix.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;

/**
 * Asks the player for a name. OK with an empty name puts an error on the field and the dialog
 * stays; a name goes to the controller.
 */
public final class NameDialogFragment extends DialogFragment implements View.OnClickListener {

	/**
	 * Receives the name; set by the controller before show.
	 */
	FragmentFlowController controller = null;

	private EditText nameField = null;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		this.nameField = new EditText(getActivity());
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.np__customize_dialog_title)
				.setView(this.nameField)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}

	@Override
	public void onStart() {
		// super.onStart shows the dialog. The button's own listener would dismiss it even for an
		// empty name, so this one replaces it.
		super.onStart();
		((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		// Trimming makes a name of only spaces, such as "  ", count as empty, so it gets the error
		// too.
		String name = this.nameField.getText().toString().trim();
		if (name.length() == 0) {
			this.nameField.setError(getString(R.string.np__customize_dialog_empty_name));
			return;
		}
		dismiss();
		this.controller.onNameEntered(name);
	}
}
