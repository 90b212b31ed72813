/*
 * Password dialog that decrypts a backup file at the path given as argument "path" and places the
 * restored preferences as <login>.xml in the application's temp directory. It has two states,
 * switched by setContentVisibility. The input state shows cancel and start buttons. The done state
 * shows only an exit button that ends the process. After a successful restore the "done" flag is
 * written into the arguments, so a later onStart shows the done state again. Views are bound in
 * onStart and released in onDestroyView; a keyboard request is posted in onStart and removed in
 * onStop.
 */
package dorreren.me;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;
import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.io.FileUtils;

import toasty.Toasty;

public class RestoreFromChatDialog extends DialogFragment {
    private final Logger log = Logger.getInstanse();
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Runs 300 ms after onStart unless onStop removes it first; it skips the work when the
     * password view is not bound.
     */
    private Runnable showKeyboard = new Runnable() {
        @Override
        public void run() {
            if (password != null) {
                password.requestFocus();
                ((InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE)).showSoftInput(password, 0);
            }
        }
    };
    /**
     * These views are bound from the dialog in onStart and set to null in onDestroyView.
     */
    @BindView(R.id.dlgTitle)
    TextView dlgTitle;
    @BindView(R.id.cancel)
    Button cancel;
    @BindView(R.id.startRestore)
    Button startRestore;
    @BindView(R.id.exitApp)
    Button exitApp;
    @BindView(R.id.password)
    EditText password;
    @BindView(R.id.passwordLayout)
    TextInputLayout passwordInputLayout;
    @BindView(R.id.content)
    ViewGroup content;
    @BindView(R.id.content_done)
    ViewGroup contentDone;

    private Unbinder unbinder;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setView(requireActivity()
                .getLayoutInflater()
                .inflate(R.layout.key_restore_from_chat_dlg, null));

        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        unbinder = ButterKnife.bind(this, getDialog());
        handler.postDelayed(showKeyboard, 300);
        // Without arguments a local Bundle is used, so a done flag put into it is seen only by
        // this onStart's listeners.
        Bundle args = getArguments() == null ? new Bundle() : getArguments();
        // Rebuilds the visible state from the stored flag each time the dialog starts.
        setContentVisibility(args.getBoolean("done"));
        startRestore.setOnClickListener(view -> {
            String text = password.getText().toString();
            // Fewer than 4 characters only sets an error, for example "abc" of length 3.
            if (text.length() < 4) {
                passwordInputLayout.setError(getString(R.string.passwordIsTooShort));
                return;
            }

            String path = args.getString("path");
            try {
                restoreBackup(path, text);
                // Recording done in the arguments keeps the done state for the next onStart, and
                // disabling the field stops further edits.
                args.putBoolean("done", true);
                setContentVisibility(true);
                password.setEnabled(false);
            } catch (IOException e) {
                log.e("Can't restore device", e);
                passwordInputLayout.setError(getString(R.string.incorrect_password));
            } catch (Exception e) {
                log.e("Can't restore device", e);
                Toasty.error(requireActivity(), R.string.wtf_error).show();
            }
        });
        cancel.setOnClickListener(view -> {
            hideKeyboard(password);
            dismiss();
        });
        // Ends the process at once, with no further lifecycle callbacks.
        exitApp.setOnClickListener(view -> System.exit(0));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    @Override
    public void onStop() {
        super.onStop();
        handler.removeCallbacks(showKeyboard);
    }

    private void restoreBackup(String path, String pwd) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        log.d("Restoring from file %s", path);
        File restoreDirPath = new File(requireContext().getFilesDir().getParent(), "shared_prefs");
        restoreDirPath.mkdirs();
        // The uptime gives each attempt its own preferences name, for example 52000 ms gives
        // 52000-restore.xml, so a preferences instance loaded by an earlier attempt is not reused.
        String fName = SystemClock.elapsedRealtime() + "-restore";
        File restoreFilePath = new File(restoreDirPath, fName + ".xml");
        FileInputStream fis = new FileInputStream(path);
        Pair<byte[], byte[]> keyAndVector = Utils.getKeyAndVector(pwd);

        byte[] encodedAesKey = keyAndVector.first;
        byte[] iv = keyAndVector.second;
        Cipher aesCipher = RsaUtils.getInstance(requireContext()).getAesDecryptor(encodedAesKey, iv);

        CipherInputStream cipherInputStream = new CipherInputStream(fis, aesCipher);
        FileUtils.copyInputStreamToFile(cipherInputStream, restoreFilePath);
        // Opens the decrypted file as preferences under that same per-attempt name.
        SharedPreferences sp = requireContext().getSharedPreferences(fName, Context.MODE_MULTI_PROCESS | Context.MODE_PRIVATE);
        String login = sp.getString(ChatService.CFG_LOGIN, null);
        // A login containing the path separator is refused because it becomes part of a file name
        // below; the decrypted file is deleted first.
        if (login != null && login.indexOf(File.separatorChar) >= 0) {
            restoreFilePath.delete();
            throw new IOException("Backup file contains invalid login");
        }
        // A present login counts as a correct password. The file moves out of shared_prefs into
        // the temp directory as <login>.xml, and a failed move throws.
        if (login != null) {
            File newName = new File(Application.getContext().getTmpDir(), login + ".xml");
            if (!restoreFilePath.renameTo(newName)) {
                throw new IllegalStateException("Can't move restored preferences to " + newName);
            }
            log.d("Backup file decrypted!");
        } else {
            // No login means the data did not decrypt to valid preferences, so the file is removed
            // and the error is reported as a wrong password.
            restoreFilePath.delete();
            throw new IOException("SharedPreferences does not contain mandatory data. Wrong password?");
        }

    }

    /**
     * Does nothing when the fragment is detached or no view is given.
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
    public void onPause() {
        super.onPause();
        // Hides the keyboard for whichever activity view holds focus when the dialog pauses.
        hideKeyboard(getActivity().getCurrentFocus());
    }

    /**
     * Exactly one of content and contentDone is visible, and exitApp appears only in the done
     * state while cancel and startRestore appear only in the input state.
     */
    private void setContentVisibility(boolean done) {
        if (done) {
            dlgTitle.setText(R.string.almost_done);
            cancel.setVisibility(View.GONE);
            startRestore.setVisibility(View.GONE);
            exitApp.setVisibility(View.VISIBLE);
            content.setVisibility(View.GONE);
            contentDone.setVisibility(View.VISIBLE);
        } else {
            dlgTitle.setText(R.string.title_restore);
            cancel.setVisibility(View.VISIBLE);
            startRestore.setVisibility(View.VISIBLE);
            exitApp.setVisibility(View.GONE);
            content.setVisibility(View.VISIBLE);
            contentDone.setVisibility(View.GONE);
        }
    }
}
