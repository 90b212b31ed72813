/*
 * Asks the user to type a confirmation word before logging out with a data wipe. Both buttons hide
 * the keyboard and dismiss the dialog. ChatService's performLogout is called only when the text
 * matches the delete string, ignoring case; a mismatch shows a warning toast instead.
 */
package dorreren.me;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import toasty.Toasty;

public class LogoutAndWipeDialog extends DialogFragment {
	private EditText text;

	//
	// --- Dialog ---
	//

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.wipe_data_dlg, null);

		View cancel = view.findViewById(R.id.cancel);
		View wipe = view.findViewById(R.id.wipe);
		text = view.findViewById(R.id.text);

		cancel.setOnClickListener((v) -> {
			hideKeyboard(text);
			dismiss();
		});
		wipe.setOnClickListener((v) -> {
			// Read at click time, so it follows the current string resources.
			String delete = getString(R.string.delete);
			hideKeyboard(text);
			// wipe only when the user typed the confirmation word
			if (delete.equalsIgnoreCase(text.getText().toString())) {
				ChatService.getInstance().performLogout(true, null, true);
				dismiss();
			}
			else {
				// Any other input, including empty text, cancels with a warning rather than
				// leaving the dialog open.
				Toasty.warning(requireActivity(), R.string.canceled).show();
				dismiss();
			}
		});
		builder.setView(view);

		return builder.create();
	}

	//
	// Hides the soft keyboard shown for the given view
	//

	private void hideKeyboard(View v) {
	    Context ctx = getActivity();
	    if (ctx != null) {
		    InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
		    // Null views are skipped; v's window token tells the input manager which keyboard to
		    // hide.
		    if (v != null) {
			    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		    }
	    }
	}

	//
	// --- Lifecycle ---
	//

	@Override
	public void onPause() {
		super.onPause();
	}
}
