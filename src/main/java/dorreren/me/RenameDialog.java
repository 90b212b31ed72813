/*
 * Shows a dialog that edits one name and either applies it to a chat or hands it to a caller's
 * listener. The caller picks the mode through one of the two show overloads. Each overload stores
 * the chat, or the old name and listener, before the fragment is added, and onCreateDialog
 * pre-fills the field from whatever was stored. The OK button and the keyboard's Done action both
 * go through onClick, which validates the text, applies or reports it, hides the keyboard and
 * dismisses.
 */
package dorreren.me;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import dorreren.me.db.Chat;

public class RenameDialog extends DialogFragment implements View.OnClickListener {
    private static Logger log = Logger.getInstanse();
    /**
     * When non-null, the dialog renames this chat itself and the listener is not called; only the
     * chat overload of show sets it.
     */
    private Chat chat;
    /**
     * Receives the accepted name, but only when no chat is set.
     */
    private DialogListener listener;
    private Button okBtn, cancelBtn;
    private EditText newName;
    /**
     * Only assigned here, so validation runs for every non-empty name.
     */
    private boolean canBeEmpty = false;
    /**
     * Initial text of the field in listener mode.
     */
    private String oldName;

    /**
     * Turns off cancelling with the back key; onCreateView separately lets a tap outside close the
     * dialog.
     */
    public RenameDialog() {
        this.setCancelable(false);
    }

    /**
     * Does nothing when the fragment is detached or no view is given, because both the input
     * service lookup and the window token need them.
     */
    private void hideKeyboard(View v) {
        Context ctx = getActivity();
        if (ctx == null || v == null) {
            return;
        }

        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        Activity activity = getActivity();
        switch (id) {
            case R.id.okBtn:
                //validate name
                newName.setError(null);
                String nn = newName.getText().toString();
                // Validation is skipped when canBeEmpty is set or the text is empty, so an empty
                // name is accepted as it is; otherwise any non-null message from
                // Utils.getNameErrorString is shown on the field and keeps the dialog open.
                String error = canBeEmpty || nn.isEmpty() ? null : Utils.getNameErrorString(nn, Application.getContext());
                if (error != null) {
                    //we have error in name
                    newName.setError(error);
                } else {
                    // Chat mode wins: the name is set on the chat, sent to ChatService and the
                    // contact list row is refreshed, and the listener is not told even if one was
                    // set.
                    if (chat != null) {
                        // rename chat
                        chat.setName(nn);
                        ChatService.getInstance().contactNameSet(chat.getChatId(), nn);
                        ChatService.getContactListAdapter().notifyChatChanged(chat.getChatId());
                        Toast.makeText(getActivity(), R.string.renamed, Toast.LENGTH_SHORT).show();
                    } else if (listener != null) {
                        // notify caller
                        listener.onNameChanged(nn);
                    }
                    // The keyboard is hidden first, using the field's window token while the
                    // dialog is still shown.
                    hideKeyboard(newName);
                    // Allowing state loss lets the dismissal go through even after the activity
                    // has saved its state.
                    dismissAllowingStateLoss();
                }
                break;
            case R.id.cancelBtn:
                // Cancel only closes; nothing is renamed and the listener is not called.
                hideKeyboard(newName);
                dismissAllowingStateLoss();
                break;
        }

    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated without a parent because the AlertDialog supplies the container through
        // setView.
        View v = inflater.inflate(R.layout.rename_dlg, null);
        okBtn = v.findViewById(R.id.okBtn);
        cancelBtn = v.findViewById(R.id.cancelBtn);
        newName = v.findViewById(R.id.newName);

        okBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);

        builder.setView(v);

        // Pre-fill with the chat's nickname in chat mode, otherwise with the old name given to the
        // listener overload.
        if (chat != null) {
            newName.setText(chat.getNickname());
        } else {
            newName.setText(oldName);
        }

        // With all text selected, the first keystroke replaces the old name.
        newName.selectAll();
        // Focus plus a forced keyboard toggle opens the soft keyboard as soon as the dialog shows.
        newName.requestFocus();
        ((InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        newName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit clears an error left by a rejected OK, so it does not stay over new
                // text.
                newName.setError(null);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        newName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                boolean handled = false;
                // Done runs the same path as the OK button, validation included; other actions
                // return false and keep their default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    RenameDialog.this.onClick(okBtn);
                    handled = true;
                }
                return handled;
            }
        });
        log.d("RenameDialog was displayed");
        return builder.create();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Lets a tap outside the dialog close it.
        getDialog().setCanceledOnTouchOutside(true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        log.d("RenameDialog hidden!");
    }

    @Override
    public void onPause() {
        // Prefers the name field and falls back to the activity's focused view when the dialog
        // views were never created.
        if (newName != null) {
            hideKeyboard(newName);
        } else {
            hideKeyboard(getActivity().getCurrentFocus());
        }

        super.onPause();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Chat mode; the remove step runs before the add within the same transaction, so an instance
     * that is already added is taken out first, and a failed commit is only logged.
     */
    public void show(FragmentManager manager, String tag, Chat chat) {
        log.d("trying to show RenameDialog");
        this.chat = chat;
        FragmentTransaction ft = manager.beginTransaction();
        ft.remove(this);
        ft.add(this, tag);
        try {
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
            log.e("Can't show RenameDialog!", e);
        }
    }

    /**
     * Listener mode; this overload does not reset chat, so a chat set by an earlier call still
     * takes precedence in onClick.
     */
    public void show(FragmentManager manager, String tag, String oldName, DialogListener listener) {
        log.d("trying to show RenameDialog");
        this.listener = listener;
        this.oldName = oldName;
        FragmentTransaction ft = manager.beginTransaction();
        ft.remove(this);
        ft.add(this, tag);
        try {
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
            log.e("Can't show RenameDialog!", e);
        }
    }
}
