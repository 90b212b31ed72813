/*
 * Warns about low disk space: cancel only closes the dialog, while clear closes it and moves the
 * host MainActivity to the storage screen.
 */
package dorreren.me;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.DialogFragment;

public class LowDiskSpace extends DialogFragment {

	//
	// --- Dialog ---
	//

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.low_disk_space_dlg, null);

		View cancel = view.findViewById(R.id.cancel);
		View clear = view.findViewById(R.id.clear);

		cancel.setOnClickListener((v) -> {
			getDialog().dismiss();
		});
		clear.setOnClickListener((v) -> {
			// The host must be a MainActivity, since requireActivity() is cast to it before
			// switchScreen is called.
			getDialog().dismiss();
			((MainActivity)requireActivity()).switchScreen(AppScreen.STORAGE);
		});
		builder.setView(view);

		return builder.create();
	}
}
