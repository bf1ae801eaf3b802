/*
 * Builds an alert with the warning icon and a message passed in through the fragment arguments.
 */
package jp.co.ralmevia.pcdepotapp.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import jp.co.ralmevia.pcdepotapp.R;

/**
 * Tells the user that a request to the server failed; one OK button closes it.
 */
public class NetworkDialogFragment extends DialogFragment {

	private static final String ARG_MESSAGE = "message";

	/**
	 * The message goes into the arguments rather than a field, so the dialog can rebuild it when
	 * the fragment is recreated.
	 */
	public static NetworkDialogFragment newInstance(String message) {
		NetworkDialogFragment fragment = new NetworkDialogFragment();
		Bundle args = new Bundle();
		args.putString(ARG_MESSAGE, message);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// A null listener means OK only dismisses the dialog.
		return new AlertDialog.Builder(getActivity())
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(getArguments().getString(ARG_MESSAGE))
				.setPositiveButton(R.string.dialog_button_ok, null)
				.create();
	}
}
