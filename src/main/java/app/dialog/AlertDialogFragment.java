/*
 * Shows a non-cancelable alert dialog and reports which button was pressed to the hosting context.
 * The title, message and button labels come from the argument Bundle. In onCreate, readArguments
 * parses the fragment tag as the request code, and onAttach requires the context to be a
 * ResultListener. Each button in onCreateDialog sends result 2, 3 or 4 and then dismisses the
 * dialog. The negative and neutral buttons are added only when their labels are non-empty. Callers
 * manage the awaitingResult and result pair through the setters, and onDismiss clears only the
 * flag.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class AlertDialogFragment extends DialogFragment
		implements DialogInterface.OnDismissListener {
	public interface ResultListener {
		public void onResult(int requestCode, int result);
	}

	public ResultListener listener;
	public String title, message, positiveText, negativeText, neutralText;
	public int requestCode;

	// used for keeping track of the result
	public boolean awaitingResult = false;
	public int result = -1;

	
	public final void readArguments(Bundle arguments) {
		// The fragment tag doubles as the request code, so it must be an integer string. Tag "7"
		// gives requestCode 7, and a null or non-numeric tag throws NumberFormatException.
		requestCode = Integer.valueOf(this.getTag());
		title = getTextArgument(arguments, "title");

		// The message is a plain string, unlike the title and labels, which are resource ids. A
		// "messageText" entry, when present, replaces it.
		message = this.getStringArgument(arguments, "message");
		if (arguments.containsKey("messageText"))
			message = this.getStringArgument(arguments, "messageText");
		
		positiveText = getTextArgument(arguments, "pos");
		negativeText = getTextArgument(arguments, "neg");
		neutralText = getTextArgument(arguments, "neutral");
	}

	public final String getStringArgument(Bundle arguments, String key) {
		return arguments.containsKey(key)
				? arguments.getString(key)
				: "";
	}

	/**
	 * Treats the value as a string resource id. A missing key or an id of zero or below yields "",
	 * which later keeps the negative or neutral button off the dialog.
	 */
	public final String getTextArgument(Bundle arguments, String key) {
		if (arguments.containsKey(key)) {
			final int resourceId = arguments.getInt(key);
			return resourceId > 0 ? getString(resourceId) : "";
		}
		return "";
	}

	public boolean isAwaitingResult() {
		return this.awaitingResult;
	}

	public int getResult() {
		return this.result;
	}

	/**
	 * Resetting result to -1 means getResult reports -1 until setResult is called for this new
	 * wait.
	 */
	public void setAwaitingResult(boolean b) {
		this.awaitingResult = b;
		this.result = -1;
	}

	public void setResult(int result) {
		this.result = result;
	}

	// the hosting context has to receive the results
	@Override
	public void onAttach (Context context) {
		super.onAttach(context);
		try {
			// Rethrows with the context's description when the host does not implement
			// ResultListener.
			this.listener = (ResultListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString()
					+ " must implement OnCompleteListener");
		}
	}

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Bundle arguments = this.getArguments();
		this.readArguments(arguments);
		// Back presses and outside touches no longer close the dialog, so it ends only through a
		// button.
		this.setCancelable(false);
	}

	@Override
	public void onDismiss(DialogInterface di) {
		// Leaves result as it was, so a value stored before dismissal can still be read.
		this.awaitingResult = false;
	}
	
	// result codes: 2 positive, 3 negative, 4 neutral
	@Override
	public Dialog onCreateDialog (Bundle savedInstanceState) {
		final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
				getActivity());
		
		// create a dialog with defined text
		dialogBuilder.setTitle(title);
		dialogBuilder.setMessage(message);
		
		
		// The positive button is always added, even with an empty label. It skips onResult when
		// the request code is -1.
		dialogBuilder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// send result
				if (getRequestCode(AlertDialogFragment.this) != -1)
					getListener(AlertDialogFragment.this).onResult(getRequestCode(AlertDialogFragment.this), 2);
				dismiss();
			}
		});
		
		// equalsIgnoreCase("") is true only for the empty string, which getTextArgument returns
		// for a missing or non-positive id.
		if (!this.negativeText.equalsIgnoreCase(""))
			dialogBuilder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					getListener(AlertDialogFragment.this).onResult(getRequestCode(AlertDialogFragment.this), 3);
					dismiss();
					
				}
			});
		
		if (!this.neutralText.equalsIgnoreCase(""))
			dialogBuilder.setNeutralButton(neutralText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					getListener(AlertDialogFragment.this).onResult(getRequestCode(AlertDialogFragment.this), 4);
					dismiss();
					
				}
			});
		
		return dialogBuilder.create();
	}
	
	public static ResultListener getListener (AlertDialogFragment fragment) {
		return fragment.listener;
	}
	
	public static int getRequestCode (AlertDialogFragment fragment) {
		return fragment.requestCode;
	}

}
