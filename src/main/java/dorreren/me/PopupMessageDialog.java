/*
 * Shows a rounded alert dialog with an optional title, message and icon, plus a close button that
 * dismisses it. The three-argument constructor stores its values in the fragment's arguments
 * bundle, and onCreateDialog reads them back from there. Keeping them in the arguments lets a
 * fragment rebuilt through the public no-argument constructor show the same content.
 */
package dorreren.me;

import android.app.Dialog;
import android.os.BaseBundle;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class PopupMessageDialog extends DialogFragment {

	private TextView title;
	private TextView message;
	private ImageView icon;

	public PopupMessageDialog()
	{

	}

	PopupMessageDialog(String _title, String _message, String _icon)
	{
		Bundle args = new Bundle();
		args.putString("title", _title);
		args.putString("message", _message);
		args.putString("icon", _icon);
		setArguments(args);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.RoundedCornersDialog);
		LayoutInflater inflater = LayoutInflater.from(requireActivity());
		View view = inflater.inflate(R.layout.dialog_popup_message, null);

		title = view.findViewById(R.id.title);
		message = view.findViewById(R.id.message);
		icon = view.findViewById(R.id.icon);

		view.findViewById(R.id.close).setOnClickListener(v -> dismiss());

		builder.setView(view);

		BaseBundle arguments = getArguments();
		String _title = arguments.getString("title");
		String _message = arguments.getString("message");
		String _icon = arguments.getString("icon");

		// An empty title or message hides its view rather than leaving blank space.
		if(_title.isEmpty())
			title.setVisibility(View.GONE);

		if(_message.isEmpty())
			message.setVisibility(View.GONE);

		title.setText(_title);
		message.setText(_message);

		// Only "cone" maps to a drawable; any other icon value hides the icon.
		switch (_icon)
		{
			case "cone":
				icon.setImageResource(R.drawable.ic_cone);
				break;
			default:
				icon.setVisibility(View.GONE);
				break;
		}

		return builder.create();
	}
}
