/*
 * Runs a change-password dialog in which the user enters the old password, the new one and a
 * repeat of the new one. onClick validates them and shows a progress panel. It then posts work to
 * the app's worker handler, which derives old and new passkeys from the login and calls
 * ChatService.changePasskey. While the dialog is started it is registered with ChatService.
 * showError and showProgress switch between the error text and the waiting panel, enabling or
 * disabling every input. Typing in the old or new field hides the error text.
 */
package dorreren.me;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.google.android.material.textfield.TextInputLayout;

public class ChangePasswordDialog extends DialogFragment implements View.OnClickListener, TextWatcher {
    @BindView(R.id.errorText)
    TextView errorText;
    @BindView(R.id.change)
    Button cancel;
    @BindView(R.id.cancel)
    Button change;
    @BindView(R.id.oldTIL)
    TextInputLayout oldTIL;
    @BindView(R.id.newTIL)
    TextInputLayout newTIL;
    @BindView(R.id.repeatNewTIL)
    TextInputLayout repeatNewTIL;
    @BindView(R.id.repeatNewPass)
    EditText repeatNewPass;
    @BindView(R.id.oldPass)
    EditText oldPass;
    @BindView(R.id.newPass)
    EditText newPass;

    private Unbinder unbinder;
    private Logger log = Logger.getInstanse();

    @BindView(R.id.creatingKeys)
    LinearLayout creatingKeys;

    @BindView(R.id.waitingMessage)
    TextView waitingMessage;

    public ChangePasswordDialog() { log.v("ChangePasswordDialog created!"); }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        @SuppressLint("InflateParams")
        View view = View.inflate(getContext(), R.layout.dialog_change_password, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(view);
        return alertDialogBuilder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog d = getDialog();
        // Views are bound each time the dialog starts, after super.onStart has shown it; the
        // Unbinder is released in onDestroyView.
        unbinder = ButterKnife.bind(this, d);
        // Both buttons share this listener; onClick tells them apart by view id, not by which
        // field holds them.
        change.setOnClickListener(this);
        cancel.setOnClickListener(this);

        oldPass.addTextChangedListener(this);
        newPass.addTextChangedListener(this);

        // Registration lasts from onStart until onStop, which passes null.
        ChatService.getInstance().registerChangePasswordDialog(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        ChatService.getInstance().registerChangePasswordDialog(null);
    }

    private void hideKeyboard(View v) {
        Context context = getActivity();
        if (context != null && v != null) {
            InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        hideKeyboard(getActivity().getCurrentFocus());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    /**
     * Shows msg, hides the progress panel, empties all three password fields and re-enables input.
     */
    public void showError(String msg) {
        errorText.setVisibility(View.VISIBLE);
        errorText.setText(msg);

        creatingKeys.setVisibility(View.GONE);

        // The watchers are removed around the clearing because setText(null) would fire
        // afterTextChanged and hide the error text just shown.
        oldPass.removeTextChangedListener(this);
        newPass.removeTextChangedListener(this);

        oldPass.setText(null);
        newPass.setText(null);
        repeatNewPass.setText(null);

        oldPass.addTextChangedListener(this);
        newPass.addTextChangedListener(this);

        setUiEnabed(true);
    }

    /**
     * resString is a string resource id; inputs stay disabled until showError or setUiEnabed(true)
     * runs.
     */
    public void showProgress(int resString) {
        waitingMessage.setText(resString);
        creatingKeys.setVisibility(View.VISIBLE);

        errorText.setVisibility(View.GONE);
        setUiEnabed(false);
    }

    public void setUiEnabed(boolean en) {
        oldTIL.setEnabled(en);
        newTIL.setEnabled(en);
        repeatNewTIL.setEnabled(en);

        repeatNewPass.setEnabled(en);
        oldPass.setEnabled(en);
        newPass.setEnabled(en);
        cancel.setEnabled(en);
        change.setEnabled(en);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.cancel) {
            dismiss();
        } else if (id == R.id.change) {
            String oldPwd = oldPass.getText().toString();
            String newPwd = newPass.getText().toString();
            String repeat = repeatNewPass.getText().toString();

            // Checks run in this order: new and repeat must match, then old and new must each pass
            // Utils.getPasswordError; the first failure sets its error and stops.
            if (!newPwd.equals(repeat)) {
                newPass.setError(getString(R.string.pwds_different));
                repeatNewPass.setError(getString(R.string.pwds_different));
                return;
            }

            // Earlier field errors are cleared only once the match check has passed.
            oldPass.setError(null);
            newPass.setError(null);
            repeatNewPass.setError(null);

            String err = Utils.getPasswordError(oldPwd);
            if (err != null) {
                oldPass.setError(err);
                return;
            }

            err = Utils.getPasswordError(newPwd);
            if (err != null) {
                newPass.setError(err);
                return;
            }

            // Disables all inputs and both buttons before the work is posted, so the button cannot
            // be pressed again while the work is pending.
            showProgress(R.string.calcPasskey);

            // Passkey derivation is posted to Application's worker handler rather than run in the
            // click handler; oldPwd and newPwd are captured as effectively final locals.
            Application.getWorkerHandler().post(new Runnable() {
                @Override
                public void run() {
                    ChatService chatService = ChatService.getInstance();
                    String login = chatService.getLogin();

                    String oldPasskey = Utils.calcPasskey(login, oldPwd);
                    String newPasskey = Utils.calcPasskey(login, newPwd);

                    // If the dialog was dismissed or hidden while the passkeys were computed,
                    // changePasskey is skipped.
                    Dialog d = getDialog();
                    if (d != null && d.isShowing()) {
                        ChatService.getInstance().changePasskey(oldPasskey, newPasskey, newPwd);
                    }
                }
            });
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

    @Override
    public void afterTextChanged(Editable editable) {
        // Any edit to the old or new field hides a shown error; repeatNewPass has no watcher.
        errorText.setVisibility(View.GONE);
    }
}
