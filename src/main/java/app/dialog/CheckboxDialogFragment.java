/*
 * Shows a non-cancelable multiple-choice dialog and returns the ids of the checked rows to the
 * hosting context. The rows come from two parallel string arrays in the argument Bundle, one
 * holding labels and one holding ids. readArguments runs in onCreate and parses the tag as the
 * request code, and onAttach requires the context to be a CheckboxResultListener. onCreateDialog
 * keeps one boolean per row, which the multi-choice listener updates. The positive button turns
 * those flags into an id list with result 2, while negative (3) and neutral (4) send a null list.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

public class CheckboxDialogFragment extends DialogFragment implements DialogInterface.OnDismissListener {
	public interface CheckboxResultListener {
		public void onCheckboxResult(int requestCode, int result, ArrayList<String> items);
	}
	
	public String title, positiveText, negativeText, neutralText;
	public String[] displayItems, itemIds;
	public int requestCode;

	public CheckboxResultListener listener;
	
	public final void readArguments(Bundle arguments) {
		// The tag must be an integer string, because Integer.valueOf throws NumberFormatException
		// on null or non-numeric text.
		requestCode = Integer.valueOf(this.getTag());
		title = getTextArgument(arguments, "title");

		positiveText = getTextArgument(arguments, "pos");
		negativeText = getTextArgument(arguments, "neg");
		neutralText = getTextArgument(arguments, "neutral");
		
		displayItems = getStringArrayArgument(arguments, "checkboxDisplayItems");
		itemIds = getStringArrayArgument(arguments, "checkboxIdItems");
		// If either array is missing or the lengths differ, both are emptied so checked[i] and
		// itemIds[i] always refer to the same row. For example, 3 labels with 2 ids give a dialog
		// with no rows.
		if (itemIds == null || displayItems == null || itemIds.length != displayItems.length) {
			itemIds = new String[0];
			displayItems = new String[0];
		}
	}

	/**
	 * A missing key or a resource id of zero or below yields "", which later keeps the matching
	 * negative or neutral button off the dialog.
	 */
	public final String getTextArgument(Bundle arguments, String key) {
		if (arguments.containsKey(key)) {
			if (arguments.getInt(key) > 0) {
				final int resourceId = arguments.getInt(key);
				return getString(resourceId);
			}
		}
		return "";
	}
	
	public final String[] getStringArrayArgument(Bundle arguments, String key) {
		// Returns null for a missing key, and readArguments turns that into empty arrays.
		return arguments.containsKey(key) ? arguments.getStringArray(key) : null;
	}

	// the hosting context has to receive the results
	@Override
	public void onAttach (Context context) {
		super.onAttach(context);
		try {
			// Rethrows with the context's description when the host does not implement
			// CheckboxResultListener.
			this.listener = (CheckboxResultListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString()
					+ " must implement CheckboxDialogListener.");
		}
	}

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Bundle arguments = this.getArguments();
		this.readArguments(arguments);
		this.setCancelable(false);
	}

	public void onItemSelected(int which) {
		// do nothing... this is a callback placeholder
	}

	public void onCheckboxToggled(boolean isChecked) {
		// do nothing... this is a callback placeholder
	}

	public void onDismiss(DialogInterface dialog) {
        // do nothing... this is a callback placeholder
	}

	// result codes: 2 positive, 3 negative, 4 neutral
	@Override
	public Dialog onCreateDialog (Bundle savedInstanceState) {
		// Holds one flag per displayed row, all starting false to match the null initial selection
		// passed to setMultiChoiceItems.
		final boolean[] checked = new boolean[displayItems.length];
		final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
				getActivity());

		// create a dialog with defined title
		dialogBuilder.setTitle(title);

		dialogBuilder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Ids are collected in row order. With ids {"a","b","c"} and rows 0 and 2 checked,
				// the list is ["a","c"].
				ArrayList<String> toReturnIds = new ArrayList<String>();

				// loop through the true values of checked
				// and build up a list of ids
				for (int i=0; i < checked.length; ++i)
					if (checked[i])
						toReturnIds.add(getItemIds(CheckboxDialogFragment.this) [i]);

				// send result
				if (getRequestCode(CheckboxDialogFragment.this) != -1)
					getListener(CheckboxDialogFragment.this).onCheckboxResult(getRequestCode(CheckboxDialogFragment.this), 2, toReturnIds);
				dismiss();
			}
		});
		
		if (!this.negativeText.equalsIgnoreCase(""))
			dialogBuilder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					// The list argument is null for results 3 and 4, so listeners must not read it
					// for those codes.
					getListener(CheckboxDialogFragment.this).onCheckboxResult(getRequestCode(CheckboxDialogFragment.this), 3, null);
					dismiss();
				}
			});
		
		if (!this.neutralText.equalsIgnoreCase(""))
			dialogBuilder.setNeutralButton(neutralText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					getListener(CheckboxDialogFragment.this).onCheckboxResult(getRequestCode(CheckboxDialogFragment.this), 4, null);
					dismiss();
				}
			});

		// The which argument is the row index, which indexes checked directly because checked was
		// sized from displayItems.
		dialogBuilder.setMultiChoiceItems(displayItems, null, new DialogInterface.OnMultiChoiceClickListener (){

			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				checked[which] = isChecked;
			}
		});
		
		return dialogBuilder.create();
	}
	
	public static int getRequestCode (CheckboxDialogFragment fragment) {
		return fragment.requestCode;
	}
	
	public static CheckboxResultListener getListener (CheckboxDialogFragment fragment) {
		return fragment.listener;
	}
	
	public static String[] getItemIds (CheckboxDialogFragment fragment) {
		return fragment.itemIds;
	}
}
