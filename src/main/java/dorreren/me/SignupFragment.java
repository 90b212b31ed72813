/*
 * Runs the sign-up screen. It validates login and password in place, refuses to start while the
 * web socket is offline, and otherwise saves the entered values and asks ChatService whether the
 * login is free. startRegistration later passes the saved login and password to key generation.
 * Field errors clear as soon as the user edits a field, and cleanUp defers wiping the inputs to
 * onResume when the views are unbound.
 */
package dorreren.me;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.material.textfield.TextInputLayout;

public class SignupFragment extends LoginRegisterFragmentBase {

    @BindView(R.id.login) public EditText login;
    @BindView(R.id.loginLayout) TextInputLayout loginLayout;
    @BindView(R.id.password) public EditText password;
    @BindView(R.id.passwordLayout) TextInputLayout passwordLayout;
    @BindView(R.id.signUp) public Button signUp;

    /**
     * Set when cleanUp runs without bound views; onResume performs the wipe and resets the flag.
     */
    private boolean cleanFlag = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((MainActivity) getActivity()).setFragment(this);
        View view = inflater.inflate(R.layout.frg_register, container, false);
        unbinder = ButterKnife.bind(this, view);
        login.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            // Editing a field removes its error at once rather than waiting for the next
            // validation.
            @Override
            public void afterTextChanged(Editable s) { loginLayout.setError(null); }
        });
        password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before,int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                passwordLayout.setError(null);
            }
        });
        // The keyboard's Done action on the password field acts like tapping Sign up. Any other
        // action returns false so the default handling runs.
        password.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                onClickSignUp();
                return true;
            }
            return false;
        });
        super.onCreateView(inflater, container, savedInstanceState);
        return view;
    }

    @Override
    public void onDestroyView() {
        passwordLayout.setError(null);
        loginLayout.setError(null);
        super.onDestroyView();
    }

    @OnClick(R.id.signUp)
    public void onClickSignUp() {
        // Invalid input stops here, with the errors already shown by isDataValid.
        if (!isDataValid()) return;
        if (!ChatService.getInstance().isWebSocketOnline()) {
            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.noConnectionDlgBody)
                    .setTitle(R.string.noConnectionDlg)
                    .setPositiveButton(R.string.pinOk, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Dismissing the offline dialog, whether by its button or otherwise,
                            // re-enables the inputs.
                            setUiStateEnabled(true);
                        }
                    })
                    .create()
                    .show();
            return;
        }
        showError(null);
        setUiStateEnabled(false);
        // The values are copied now because startRegistration runs later and reads these fields,
        // not the views.
        loginString = login.getText().toString();
        passwordString = password.getText().toString();
        service.generateRandomGuid();
        ChatService.getInstance().checkLoginAvailability(loginString);
    }

    public void setOnline(boolean online) {}

    public void startRegistration() {
        Application.getContext().startKeyGenerating(this, loginString, passwordString, true);
    }

    public boolean isDataValid() {
        login.setText(login.getText().toString().trim());
        // Reads back the trimmed text, so " bob " is validated and kept as "bob". Both errors are
        // computed before returning, so both fields can show a message at the same time.
        String login = this.login.getText().toString();
        String password = this.password.getText().toString();
        String errorLog = Utils.getLoginError(login);
        loginLayout.setError(errorLog);
        String errorPass = Utils.getPasswordError(password, false);
        passwordLayout.setError(errorPass);
        return errorLog == null && errorPass == null;
    }

    public void cleanUp() {
        if (login != null) {
            login.setText(null);
            password.setText(null);
        } else cleanFlag = true;
        // Saved strings are reset to empty, not null, whether or not the views exist.
        nicknameString = loginString = passwordString = "";
    }

    @Override
    public void onStop() {
        super.onStop();
        // The cast selects the registerFragment overload for SignupFragment, and null is passed
        // when the screen stops.
        ChatService.registerFragment((SignupFragment) null);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).setCurrenAppScreen(AppScreen.SIGN_UP);
        // Applies a wipe that cleanUp deferred, once the views exist again.
        if (cleanFlag && login != null) {
            login.setText(null);
            password.setText(null);
            cleanFlag = false;
        }
        setUiStateEnabled(true);
    }

    @Override
    void setUiStateEnabled(boolean state) {
        // login is null before binding and after unbind; in those cases the call only logs.
        if (login == null) {
            log.d("Can't set ui state");
            return;
        }
        login.setEnabled(state);
        password.setEnabled(state);
        signUp.setEnabled(state);
        // Disabling the inputs also removes focus from both fields.
        if (!state) {
            login.clearFocus();
            password.clearFocus();
        }
    }
}
