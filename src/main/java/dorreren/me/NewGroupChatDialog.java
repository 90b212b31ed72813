/*
 * Dialog that asks for an optional group chat name and creates a chat for the user ids passed in
 * the "ids" argument. onCreateDialog reads the ids, inflates the layout, wires both buttons and
 * the keyboard Done action to onClick, and posts a delayed task that opens the soft keyboard. On
 * OK the name is validated, a blank name becomes null, and ChatService.createGroupChat is called.
 * On success the contact list is refreshed and the parent back stack is popped. The pending
 * keyboard task is removed in onDestroyView.
 */
package dorreren.me;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.util.List;

public class NewGroupChatDialog extends DialogFragment implements View.OnClickListener {

    private static Logger log = Logger.getInstanse();

    private EditText newName;
    private Button okBtn;
    private Button cancelBtn;
    /**
     * Raw list holding the Integer ids from the arguments, passed unchanged to createGroupChat.
     */
    private List ids;

    /**
     * Posted 300 ms after the dialog is built and removed in onDestroyView, so a destroyed dialog
     * does not still try to force the keyboard open.
     */
    private Runnable showKeyboard = new Runnable() {
        @Override
        public void run() {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(newName, InputMethodManager.SHOW_FORCED);
        }
    };

    public NewGroupChatDialog() {
        setCancelable(false);
    }

    /**
     * Does nothing when the fragment has no activity or no view is given, so onPause can call it
     * with a null field.
     */
    private void hideKeyboard(View view) {
        Context context = getActivity();
        if (context != null && view != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.cancelBtn) {
            hideKeyboard(newName);
            dismissAllowingStateLoss();
        } else if (id == R.id.okBtn) {
            newName.setError(null);
            // The name is trimmed first, so a name made only of spaces counts as empty and is sent
            // as null below.
            String name = newName.getText().toString().trim();
            String error = Utils.getNameErrorString(name, Application.getContext());
            // On a validation error the message is shown on the field and the dialog stays open.
            if (error != null) {
                newName.setError(error);
                return;
            }
            name = name.isEmpty() ? null : name;
            // Both failure and success end with the dialog dismissed. Only success refreshes the
            // contact adapter and immediately pops the parent fragment manager's back stack.
            if (!ChatService.getInstance().createGroupChat(name, ids)) {
                Toast.makeText(getActivity(), R.string.cantCreateChat, Toast.LENGTH_LONG).show();
            } else {
                ChatService.getContactListAdapter().notifyDataSetChanged();
                FragmentManager fragmentManager = getParentFragmentManager();
                fragmentManager.popBackStackImmediate();
            }
            newName.setEnabled(false);
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        ids = args.getIntegerArrayList("ids");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.new_group_chat_dlg, null);
        okBtn = view.findViewById(R.id.okBtn);
        cancelBtn = view.findViewById(R.id.cancelBtn);
        newName = view.findViewById(R.id.newName);
        okBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
        builder.setView(view);
        newName.requestFocus();
        // The keyboard Done action takes the same path as tapping OK, and other actions are left
        // to the default handling.
        newName.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                onClick(okBtn);
                return true;
            }
            return false;
        });
        log.d("RenameDialog was displayed");
        Application.getHandler().postDelayed(showKeyboard, 300);
        return builder.create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The dialog already exists here, because DialogFragment builds it through onCreateDialog
        // before onCreateView.
        getDialog().setCanceledOnTouchOutside(true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        log.d("RenameDialog hidden!");
    }

    @Override
    public void onPause() {
        // Falls back to the activity's focused view when the name field was never set.
        if (newName != null) {
            hideKeyboard(newName);
        } else {
            hideKeyboard(getActivity().getCurrentFocus());
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Application.getHandler().removeCallbacks(showKeyboard);
    }

}
