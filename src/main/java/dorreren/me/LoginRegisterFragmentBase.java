/*
 * Shared base for the login and sign-up fragments: it keeps the typed login, password and error
 * text across recreation and follows the application's key-generation state while credentials are
 * submitted. onResume registers the fragment as the Application's keys listener and onDestroy
 * removes it. Each state change then drives a progress dialog, the keep-screen-on flag and whether
 * the UI is enabled. On COMPLETED it calls signUp or signIn on the chat service with the RSA
 * public key as a string, or re-enables the UI and clears the keys if the web socket is offline.
 * Subclasses supply setUiStateEnabled.
 */
package dorreren.me;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.util.Pair;

import butterknife.BindView;

import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;

public abstract class LoginRegisterFragmentBase extends BaseFragment implements Application.onStateChangedListener {
    @BindView(R.id.errorText)
    TextView errorText;
    /**
     * error is kept even while the view is absent, so onSaveInstanceState can store it and
     * onCreateView can show it again; nicknameString is only read on sign-up.
     */
    protected String error, loginString, passwordString, nicknameString;
    protected Handler handler;
    /**
     * setWaitingMessage creates this lazily, and it is kept after dismissal so later messages
     * reuse it.
     */
    protected ProgressDialog progressDialog;

    public LoginRegisterFragmentBase() {
        // The handler is taken at construction and used in onResume to post UI-disable calls.
        handler = Application.getHandler();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        super.onCreateView(inflater, container, savedState);
        // On first creation savedState is null and the fields keep their current values; the keys
        // match those written in onSaveInstanceState.
        if (savedState != null) {
            this.loginString = savedState.getString("login", (String)null);
            this.passwordString = savedState.getString("pwd", (String)null);
            this.error = savedState.getString("errorText", (String)null);
        }

        if (this.error != null) {
            this.errorText.setVisibility(View.VISIBLE);
            this.errorText.setText(this.error);
        }
        Application app = Application.getContext();
        // The state is queried with a flag that is true only for SignupFragment instances, the
        // same test used in onStateChanged and onResume.
        boolean isSignup = this instanceof SignupFragment;
        KeyGenState state = app.getCurrentState(isSignup);
        // While RSA or EdDSA keys are still being generated the form stays disabled;
        // onStateChanged re-enables it when generation fails or the socket is offline.
        if(state== KeyGenState.EDDSA||state== KeyGenState.RSA)this.setUiStateEnabled(false);
        return null;
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("login", this.loginString);
        outState.putString("pwd", this.passwordString);
        outState.putString("errorText", this.error);
    }

    /**
     * A null errString hides the text view; either way the value is stored in error for the next
     * save.
     */
    public void showError(final String errString) {
        error=errString;
        final View errView=errorText;
        if(errView!=null) {
            if (errString != null) this.errorText.setVisibility(View.VISIBLE);
            else this.errorText.setVisibility(View.GONE);
            this.errorText.setText(errString);
        }
    }

    public void onStop() {
        super.onStop();
        // Only dismisses: the dialog object is kept, so setWaitingMessage can show it again later.
        if(progressDialog!=null)this.progressDialog.dismiss();
    }

    /**
     * Sets or clears FLAG_KEEP_SCREEN_ON on the host window while keys are generated; a missing
     * activity or window is only logged.
     */
    private void setKeepScreenOn(boolean keepOn) {
        Activity activity = this.getActivity();
        if (activity == null) {
            log.e("Can't set keepScreenOn=%b. Activity is null", new Object[]{keepOn});
        } else {
            Window window = activity.getWindow();
            if (window != null) {
                if (keepOn) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }

                log.d("KEEP_SCREEN_ON = %s", new Object[]{keepOn ? "enabled" : "disabled"});
            } else {
                log.e("Can't set keepScreenOn=%b. Window is null", new Object[]{keepOn});
            }
        }

    }

    /**
     * Called by Application on each key-generation transition: NOT_STARTED and COMPLETED hide the
     * waiting dialog and release the screen, while RSA and EDDSA show the matching message and
     * keep the screen on.
     */
    public void onStateChanged(KeyGenState newState) {
        RsaUtils rsaUtils=RsaUtils.getInstance(Application.getContext());
        switch(newState) {
            case NOT_STARTED:
                this.setKeepScreenOn(false);
                this.setWaitingMessage((String)null);
                break;
            case RSA:
                this.setWaitingMessage(this.getString(R.string.keys_creating));
                this.setKeepScreenOn(true);
                break;
            case EDDSA:
                this.setWaitingMessage(this.getString(R.string.eddsa_keys_creating));
                this.setKeepScreenOn(true);
                break;
            case COMPLETED:
                this.setKeepScreenOn(false);
                this.setWaitingMessage((String)null);
                Application app = Application.getContext();
                Pair pair = app.getRsaPair();
                RSAPrivateCrtKey rsaKey = (RSAPrivateCrtKey)pair.first;
                RSAPublicKey rsaPubKey = (RSAPublicKey)pair.second;
                app = Application.getContext();
                pair = app.getEddsaPair();
                byte[] eddsaFirst = (byte[])pair.first;
                byte[] eddsaSecond = (byte[])pair.second;
                boolean isSignup = this instanceof SignupFragment;
                // Credentials are sent only while the chat service's web socket is online;
                // otherwise the UI is re-enabled and clearGeneratedKeys(true) is called.
                ChatService chatService = this.service;
                if (isSignup) {
                    if (chatService.isWebSocketOnline()) {
                        chatService = this.service;
                        String login = this.loginString;
                        String password = this.passwordString;
                        String nickname = this.nicknameString;
                        String publicKey = rsaUtils.keyToString(rsaPubKey);
                        // A null or empty nickname is passed as null rather than as an empty
                        // string.
                        chatService.signUp(login, password, nickname != null && !nickname.isEmpty() ? this.nicknameString : null, publicKey);
                    } else {
                        this.setUiStateEnabled(true);
                        Application.getContext().clearGeneratedKeys(true);
                    }
                } else if (chatService.isWebSocketOnline()) {
                    this.service.signIn(this.loginString, this.passwordString, rsaUtils.keyToString(rsaPubKey));
                } else {
                    this.setUiStateEnabled(true);
                    Application.getContext().clearGeneratedKeys(true);
                }
                break;
            case ERROR:
                // ERROR then falls into the empty default branch, so only these two calls run.
                this.setKeepScreenOn(false);
                this.showEddsaGenError();
            default:
                break;
        }

    }

    public void onResume() {
        super.onResume();
        // Mirrors onStateChanged so a fragment resumed mid-generation shows the current state, but
        // COMPLETED here only releases the screen and submits nothing.
        KeyGenState state = Application.getContext().getCurrentState(this instanceof SignupFragment);
        switch(state) {
            case NOT_STARTED:
                this.setKeepScreenOn(false);
                break;
            case RSA:
                this.setWaitingMessage(this.getString(R.string.keys_creating));
                // The disable call is posted to the handler, so it runs after onResume returns
                // rather than inline.
                this.handler.post(() -> {
                    LoginRegisterFragmentBase.this.setUiStateEnabled(false);});
                this.setKeepScreenOn(true);
                break;
            case EDDSA:
                this.setWaitingMessage(this.getString(R.string.eddsa_keys_creating));
                this.handler.post(() -> {
                    LoginRegisterFragmentBase.this.setUiStateEnabled(false);});
                this.setKeepScreenOn(true);
                break;
            case COMPLETED:
                this.setKeepScreenOn(false);
                break;
            case ERROR:
                this.setKeepScreenOn(false);
                this.showEddsaGenError();
        }
        // Registered after the current state is read; any later transition reaches onStateChanged.
        Application.getContext().setKeysListener(this);
    }

    public void onDestroy() {
        super.onDestroy();
        // Cleared in onDestroy, not onPause, so the fragment keeps receiving transitions while
        // stopped.
        Application.getContext().setKeysListener(null);
    }

    /**
     * The keys are cleared only when the user taps ok, while the UI is re-enabled and the waiting
     * dialog hidden at once.
     */
    public void showEddsaGenError() {
        (new AlertDialog.Builder(this.getActivity())).setMessage(R.string.eddsaDlgDescr).setTitle(R.string.eddsaDlgTitle).setPositiveButton("ok", (dialog, which) -> {
            Application.getContext().clearGeneratedKeys(true);
            dialog.dismiss();}).create().show();
        this.setUiStateEnabled(true);
        this.setWaitingMessage((String)null);
    }

    abstract void setUiStateEnabled(boolean enabled);

    /**
     * Posted to the application handler so dialog changes run in order on its thread. A null
     * message hides an existing dialog. A message with no dialog creates an indeterminate
     * ProgressDialog with an empty title. A message with an existing dialog replaces its text and
     * reshows it if hidden. Null with no dialog does nothing.
     */
    public void setWaitingMessage(String msg) {
        Application.getHandler().post(() -> {
            if ((msg == null) && (LoginRegisterFragmentBase.this.progressDialog != null)) {
                log.d("Dissmiss!!!11");
                LoginRegisterFragmentBase.this.progressDialog.dismiss();
            } else {
                if ((LoginRegisterFragmentBase.this.progressDialog == null) && (msg != null)) {
                    // getActivity() is read when the posted task runs, not when setWaitingMessage
                    // is called.
                    LoginRegisterFragmentBase.this.progressDialog = ProgressDialog.show(LoginRegisterFragmentBase.this.getActivity(), "", msg, true);
                } else if (LoginRegisterFragmentBase.this.progressDialog != null) {
                    LoginRegisterFragmentBase.this.progressDialog.setMessage(msg);
                    if (!LoginRegisterFragmentBase.this.progressDialog.isShowing()) {
                        LoginRegisterFragmentBase.this.progressDialog.show();
                    }
                }
            }
        });
    }
}
