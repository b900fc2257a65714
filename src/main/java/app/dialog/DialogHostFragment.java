/*
 * A plain Fragment that shows a View handed to it through setView and, when destroyed, reports its
 * tag to an optional DialogListener. newInstance puts the tag in the arguments and onCreate copies
 * it into the field. The view and listener exist only in fields the caller sets.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class DialogHostFragment
		extends Fragment {
	public interface DialogListener {
		public void onDialogClosed(String tag);
	}
	
	public View view;
	public DialogListener dialogListener = null;
	public String tag;
	
	public static DialogHostFragment newInstance(String tag) {
		final Bundle arguments = new Bundle();
		// Stored under "tag" and read back under the same key in onCreate; both keys must match.
		arguments.putString("tag", tag);
		final DialogHostFragment fragment = new DialogHostFragment();
		fragment.setArguments(arguments);
		return fragment;
	}

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Bundle arguments = getArguments();
		this.tag = arguments.getString("tag");
	}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Returns whatever setView stored. If setView was not called before the view is created,
		// the result is null and the fragment shows nothing.
		return this.view;
	}
	
	@Override
	public void onDestroy () {
		super.onDestroy();
		
		// send listener the dismissal
		if (this.dialogListener != null) {
			// Runs after the framework's own teardown. No call is made when no listener was set.
			this.dialogListener.onDialogClosed(this.tag);
		}
	}
	
	public void setView (View dialogView, Context context) {
		this.view = dialogView;
	}
	
	public void setDialogListener (DialogListener listener) {
		this.dialogListener = listener;
	}
}
