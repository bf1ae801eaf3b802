/*
 * A dialog fragment whose title, message and button choice come from its arguments. Clicks are
 * forwarded through the RalmeViaDialogCallbacks interface. The callbacks are set with a setter,
 * not stored in the arguments, so set them after newInstance and before the user can click.
 */
package jp.co.ralmevia.pcdepotapp.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import jp.co.ralmevia.pcdepotapp.R;

/**
 * Title and message with one button, or with yes and no. The clicked button is reported to the
 * callbacks as BUTTON_POSITIVE or BUTTON_NEGATIVE.
 */
public class RalmeViaDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

	private static final String ARG_TITLE = "title";
	private static final String ARG_MESSAGE = "message";
	private static final String ARG_HAS_NEGATIVE = "has_negative";

	/**
	 * This is not restored when the system recreates the fragment; onClick then drops the click
	 * because of its null check.
	 */
	private RalmeViaDialogCallbacks mCallbacks;

	public interface RalmeViaDialogCallbacks {
		void onClickCallbacks(DialogInterface dialog, int which);
	}

	public static RalmeViaDialogFragment newInstance(String title, String message) {
		return newInstance(title, message, false);
	}

	/**
	 * With hasNegativeButton true the dialog offers yes and no; otherwise it offers a single OK.
	 * All buttons report to this fragment's onClick.
	 */
	public static RalmeViaDialogFragment newInstance(String title, String message, boolean hasNegativeButton) {
		RalmeViaDialogFragment fragment = new RalmeViaDialogFragment();
		Bundle args = new Bundle();
		args.putString(ARG_TITLE, title);
		args.putString(ARG_MESSAGE, message);
		args.putBoolean(ARG_HAS_NEGATIVE, hasNegativeButton);
		fragment.setArguments(args);
		return fragment;
	}

	public void setRalmeViaDialogCallbacks(RalmeViaDialogCallbacks callbacks) {
		mCallbacks = callbacks;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(args.getString(ARG_TITLE));
		builder.setMessage(args.getString(ARG_MESSAGE));
		if (args.getBoolean(ARG_HAS_NEGATIVE)) {
			builder.setPositiveButton(R.string.dialog_button_yes, this);
			builder.setNegativeButton(R.string.dialog_button_no, this);
		} else {
			builder.setPositiveButton(R.string.dialog_button_ok, this);
		}
		return builder.create();
	}

	/**
	 * The which argument is DialogInterface.BUTTON_POSITIVE for OK or yes, and BUTTON_NEGATIVE for
	 * no.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (mCallbacks != null) {
			mCallbacks.onClickCallbacks(dialog, which);
		}
	}
}
