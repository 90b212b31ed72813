/*
 * Login screen: it validates the user name and password, refuses to proceed while the chat
 * service's web socket is offline, and otherwise disables the form, loads the per-login settings
 * and RSA public key, and posts the sign-in to the worker thread. With no stored public key it
 * instead generates a random GUID and asks ChatService to check the credentials; startLogin starts
 * key generation with the stored credentials. It also runs account restore, from an optional hint
 * dialog through the system document picker to RestoreDialog. Static state, an error to show and
 * an unlock request, lets outside code steer the screen, and onResume applies it.
 */
package dorreren.me;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.material.textfield.TextInputLayout;

import toasty.Toasty;

public class LoginFragment extends LoginRegisterFragmentBase implements Application.onStateChangedListener {
    /**
     * Request code that ties the document picker's result back to onActivityResult.
     */
    private final int FILES_REQUEST = 127;
    @BindView(R.id.scrollView)
    ScrollView scrollView;
    @BindView(R.id.login)
    EditText userName;
    @BindView(R.id.password)
    EditText password;
    @BindView(R.id.loginTextInput)
    TextInputLayout loginTextInput;
    @BindView(R.id.passwordLayout)
    TextInputLayout passwordLayout;
    @BindView(R.id.signIn)
    Button loginButton;
    @BindView(R.id.linkReg)
    TextView linkReg;

    private ProgressDialog progressDialog;
    /**
     * Static, so an error set through setError while no login screen is showing survives until the
     * next onResume, which shows it once and clears it.
     */
    private static String err;
    /**
     * When set, the next onResume re-enables the form and clears the flag; onDestroyView also
     * clears it, so a request does not outlive the view.
     */
    static boolean unlockUi = false;
    private Handler handler = Application.getHandler();
    private AppSettings appSettings = AppSettings.getInstance();
    /**
     * Set by clearPassword and applied on the next onResume, which empties the password and puts
     * back the last saved login name.
     */
    private boolean clearAll;

    public static void setError(String err) {
        LoginFragment.err = err;
    }

    public void clearPassword() {
        clearAll = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((MainActivity)getActivity()).setFragment(this);
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        this.unbinder = ButterKnife.bind(this, view);
        // Prefills the name with the last login stored in AppSettings.
        userName.setText(appSettings.getLastLogin());
        userName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clearing on every edit removes a stale validation message as soon as the user
                // types.
                loginTextInput.setError(null);
            }
        });
        // Focusing either field scrolls the form to its bottom once the delayed scroll runs.
        userName.setOnFocusChangeListener((view1, hasFocus) -> {
            if (scrollView != null && hasFocus) {
                scrollToBottom();
            }
        });
        password.setOnFocusChangeListener((view12, hasFocus) -> {
            if (scrollView != null && hasFocus) {
                scrollToBottom();
            }
        });
        password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                passwordLayout.setError(null);
            }
        });
        userName.setOnFocusChangeListener((view13, hasFocus) -> {
            if (scrollView != null && hasFocus) {
                scrollToBottom();
            }
        });
        // Done on the keyboard submits like the sign-in button; returning true consumes the
        // action, and other actions fall through.
        password.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                login();
                return true;
            }
            return false;
        });

        super.onCreateView(inflater, container, savedInstanceState);
        return view;
    }

    /**
     * Fills in the restored login name and moves focus to the password, whose focus listener then
     * scrolls the form down.
     */
    public void restoreCompleted(String login) {
        userName.setText(login);
        password.requestFocus();
    }

    private void scrollToBottom() {
        // The 300 ms delay lets the layout settle before it is measured; the null check covers the
        // view being unbound in the meantime.
        handler.postDelayed(() -> {
            if (scrollView == null) return;
            View lastChild = scrollView.getChildAt(scrollView.getChildCount() - 1);
            int bottom = lastChild.getBottom() + scrollView.getPaddingBottom();
            int sy = scrollView.getScrollY();
            int sh = scrollView.getHeight();
            // delta is how far the content bottom lies below the visible bottom: with bottom 1500,
            // scrollY 200 and height 1000, delta is 300 and the view scrolls down 300 px; a
            // negative delta scrolls up.
            int delta = bottom - (sy + sh);

            scrollView.smoothScrollBy(0, delta);
        }, 300);
    }

    @OnClick(R.id.signIn)
    public void login() {
        // Any error text left from an earlier attempt is hidden before the new check.
        errorText.setVisibility(View.GONE);
        if (!isDataValid(false)) return;

        // Offline attempts stop here; the dismiss listener re-enables the form however the dialog
        // closes, including through the OK button, which dismisses it.
        if (!service.isWebSocketOnline()) {
            AlertDialog dlg = new AlertDialog.Builder(getActivity())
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
                            setUiStateEnabled(true);
                        }
                    })
                    .create();
            dlg.show();
            return;
        }

        // The form is disabled before the fields are read, so the inputs stay fixed while the
        // request runs on the worker thread.
        setUiStateEnabled(false);

        loginString = userName.getText().toString();
        passwordString = password.getText().toString();

        // Settings are opened per login name, so the preferences read below belong to this user.
        AppSettings.init(Application.getContext(), loginString);
        SharedPreferences pref = AppSettings.getInstance().getSharedPreferences();
        // An account with a user id but no GUID gets one here; commit writes synchronously, so the
        // value is stored before the key and sign-in steps read these preferences.
        if (pref.contains(ChatService.CFG_USER_ID) && !pref.contains(ChatService.CFG_GUID)) {
            pref.edit().putString(ChatService.CFG_GUID, Utils.getGuid()).commit();
        }
        RsaUtils rsaUtils = RsaUtils.getInstance(Application.getContext());
        rsaUtils.setSharedPreferences(pref);
        final String key = rsaUtils.getPublicKeyString();
        // Without a stored public key, no sign-in is attempted: the worker generates a random GUID
        // and only checks the credentials.
        if (key == null) {
            Application.getWorkerHandler().post(new Runnable() {
                @Override
                public void run() {
                    service.generateRandomGuid();
                    ChatService.getInstance().checkLoginAndPassword(loginString, passwordString);
                }
            });
            return;
        }
        // The preferences are handed to ChatService before signIn, so the service works with this
        // user's settings.
        Application.getWorkerHandler().post(new Runnable() {
            @Override
            public void run() {
                ChatService.getInstance().setPref(pref);
                service.signIn(loginString, passwordString, key);
            }
        });
    }



    public void startLogin() {
        Application.getContext().startKeyGenerating(this, loginString, passwordString, false);
    }

    @OnClick(R.id.linkReg)
    public void registration() {
        // Errors are cleared so they are not still shown when the user comes back from
        // registration.
        hideKeyboard(getActivity().getCurrentFocus());
        loginTextInput.setError(null);
        passwordLayout.setError(null);
        ((MainActivity) getActivity()).switchScreen(AppScreen.SIGN_UP);
    }

    @OnClick(R.id.restore)
    public void restore() {
        // When AppSettings asks for the hint, only the hint dialog opens here; the picker waits
        // for a later startRestore call.
        if (appSettings.showRestoreHint()) {
            RestoreDialogHint dialog = new RestoreDialogHint();
            dialog.show(getParentFragmentManager(), RestoreDialogHint.class.getSimpleName());
            return;
        }
        startRestore();
    }

    public void startRestore() {
        // Asks the system document picker for one openable file of any MIME type, with read and
        // persistable permission flags for the returned Uri.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(intent, FILES_REQUEST);
        log.d("Restore account from backup");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Results for other request codes are ignored; a result other than RESULT_OK is only
        // logged as a cancel.
        if (requestCode == FILES_REQUEST) {
            if (resultCode == android.app.Activity.RESULT_OK) {
                if (resultData == null) {
                    log.e("Can't restore device (intent is null)");
                    return;
                }
                Uri uri = resultData.getData();
                if (uri != null) {
                    Bundle args = new Bundle();
                    // The Uri travels to RestoreDialog in its arguments under the key "uri".
                    args.putParcelable("uri", uri);
                    RestoreDialog restoreDialog = new RestoreDialog();
                    restoreDialog.setArguments(args);
                    restoreDialog.show(getParentFragmentManager(), RestoreDialog.class.getSimpleName());
                    log.d("Backup file selected");
                } else {
                    log.e("Can't obtain files (data is null)");
                }
                return;
            }
            log.d("Device restoring canceled");
        }
    }

    @Override
    public void setUiStateEnabled(boolean enabled) {
        loginButton.setEnabled(enabled);
        linkReg.setEnabled(enabled);
        password.setEnabled(enabled);
        userName.setEnabled(enabled);
        if (!enabled) {
            password.clearFocus();
            userName.clearFocus();
        }
    }

    public boolean isDataValid(boolean isSignIn) {
        // The name is trimmed in the field itself, and name and password are checked separately,
        // so both layouts show their errors at once.
        userName.setText(userName.getText().toString().trim());
        String login = userName.getText().toString();
        String pass = password.getText().toString();
        String error = Utils.getLoginError(login);
        loginTextInput.setError(error);
        boolean valid = error == null;
        error = Utils.getPasswordError(pass);
        passwordLayout.setError(error);
        valid = valid && error == null;

        return valid;
    }

    @Override
    public void onResume() {
        super.onResume();
        startService();

        MainActivity act = (MainActivity) getActivity();
        act.setCurrenAppScreen(AppScreen.LOGIN);
        act.getSupportActionBar().hide();
        act.setStatusBarColor(Utils.getColorFromAttr(requireActivity(), R.attr.dorrerenGreen));
        act.setLightStatusBar(false);

        // Pending actions run in this order: clearing the form, unlocking it, then showing an
        // error.
        if (clearAll) {
            if (password != null)
                password.setText(null);
            if (userName != null)
                userName.setText(appSettings.getLastLogin());
            clearAll = false;
        }

        if (unlockUi) {
            unlockUi = false;
            setUiStateEnabled(true);
        }

        // A pending error re-enables the form, is shown through showError and is then cleared, so
        // it appears only once.
        if (err != null) {
            setUiStateEnabled(true);
            showError(err);
            err = null;
        }

        scrollToBottom();
        Application appContext = Application.getContext();
        // restoreDoneFlag is reset after the toast, so the restore success message shows once.
        if (appContext.restoreDoneFlag) {
            Toasty.warning(requireActivity(), R.string.restore_success, Toast.LENGTH_LONG).show();
            appContext.restoreDoneFlag = false;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The cast selects the LoginFragment overload of registerFragment for the null argument.
        ChatService.registerFragment((LoginFragment)null);

        if (progressDialog != null)
            progressDialog.dismiss();
        hideKeyboard(getActivity().getCurrentFocus());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unlockUi = false;
    }

    public void setOnline(boolean state) {
        // Only going offline re-enables the form, so a stalled attempt can be retried; coming
        // online leaves the form as it is.
        if(!state) setUiStateEnabled(true);
    }
}
