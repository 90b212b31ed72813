/*
 * Asks for a password and restores an account's preferences from an encrypted backup whose Uri the
 * caller passes as argument "uri". onStart binds the views, checks the password length, and calls
 * restoreBackup. restoreBackup decrypts the backup into a preferences file, validates the login
 * stored in it, and renames the file to that login's preferences name. An IOException from this
 * path shows an incorrect-password error and keeps the dialog open; any other failure shows a
 * generic error toast. On success every LoginFragment in the parent fragment manager is given the
 * restored login.
 */
package dorreren.me;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.io.FileUtils;

import toasty.Toasty;

public class RestoreDialog extends DialogFragment {
    private final Logger log = Logger.getInstanse();
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted 300 ms after onStart and removed in onStop, so a pending run does not fire after the
     * dialog stops; the null check covers views that are not bound.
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
     * Bound by ButterKnife from the dialog's views in onStart and set to null again in
     * onDestroyView.
     */
    @BindView(R.id.cancel)
    Button cancel;
    @BindView(R.id.startRestore)
    Button startRestore;
    @BindView(R.id.password)
    EditText password;
    @BindView(R.id.passwordLayout)
    TextInputLayout passwordInputLayout;
    /**
     * Handle returned by the binding in onStart and released in onDestroyView.
     */
    private Unbinder unbinder;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setView(requireActivity()
                .getLayoutInflater()
                .inflate(R.layout.key_restore_dlg, null));

        Dialog dialog = builder.create();
        // A tap outside does not close this dialog.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // super.onStart shows the dialog, after which its views can be looked up, so binding comes
        // after it.
        unbinder = ButterKnife.bind(this, getDialog());
        handler.postDelayed(showKeyboard, 300);
        startRestore.setOnClickListener(view -> {
            String text = password.getText().toString();
            // Anything shorter than 4 characters is rejected before decrypting; for example "abc"
            // has length 3 and only sets the error.
            if (text.length() < 4) {
                passwordInputLayout.setError(getString(R.string.passwordIsTooShort));
                return;
            }

            Uri path = getArguments().getParcelable("uri");
            try {
                restoreBackup(path, text);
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

    private void restoreBackup(Uri path, String pwd) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        log.d("Restoring from file %s", path);
        // The decrypted data goes straight into the app's shared_prefs directory as restore.xml,
        // so getSharedPreferences("restore") can read it as a normal preferences file.
        File restoreDirPath = new File(requireContext().getFilesDir().getParent(), "shared_prefs");
        restoreDirPath.mkdirs();
        File restoreFilePath = new File(restoreDirPath, "restore.xml");
        InputStream fis = requireContext().getContentResolver().openInputStream(path);
        // The AES key and IV are derived from the password and used to build the decryptor.
        Pair<byte[], byte[]> keyAndVector = Utils.getKeyAndVector(pwd);

        byte[] encodedAesKey = keyAndVector.first;
        byte[] iv = keyAndVector.second;
        Cipher aesCipher = RsaUtils.getInstance(requireContext()).getAesDecryptor(encodedAesKey, iv);

        CipherInputStream cipherInputStream = new CipherInputStream(fis, aesCipher);
        FileUtils.copyInputStreamToFile(cipherInputStream, restoreFilePath);
        // MODE_MULTI_PROCESS makes an instance already cached for "restore" re-read the file if it
        // changed on disk.
        SharedPreferences sp = requireContext().getSharedPreferences("restore", Context.MODE_MULTI_PROCESS | Context.MODE_PRIVATE);
        // The login key being present is the test for a correct password; without it an
        // IOException is thrown and shown as an incorrect password.
        if (sp.contains(ChatService.CFG_LOGIN)) {
            log.d("Backup file decrypted!");
            String login = sp.getString(ChatService.CFG_LOGIN, null);
            // The login becomes a file name below, so one containing the path separator would
            // point outside shared_prefs; the file is deleted and the restore fails.
            if (login != null && login.indexOf(File.separatorChar) >= 0) {
                restoreFilePath.delete();
                throw new IOException("Backup file contains invalid login");
            }
            File newName = new File(restoreFilePath.getParent(), login + ".xml");
            SharedPreferences existingSp = requireContext().getSharedPreferences(login, Context.MODE_MULTI_PROCESS | Context.MODE_PRIVATE);
            // A preferences file for this login that already holds a user id means the account is
            // on the device. The restore is dropped and the dialog closes without throwing.
            if (existingSp.contains(ChatService.CFG_USER_ID)) {
                // login is in use, abort
                String errMsg = getString(R.string.already_logged_in, login);
                Toasty.error(requireActivity(), errMsg, Toast.LENGTH_LONG).show();
                dismiss();
                restoreFilePath.delete();
                log.e("User %s already logged in", login);
                return;
            }
            // After the rename the restored data is that login's own preferences file,
            // <login>.xml.
            restoreFilePath.renameTo(newName);
            Toasty.success(requireActivity(), R.string.restore_success).show();

            // restoring successful, update LoginFragment
            List<Fragment> fragments = getParentFragmentManager().getFragments();
            for (Fragment f : fragments) {
                if (f instanceof LoginFragment) {
                    ((LoginFragment) f).restoreCompleted(login);
                }
            }
            log.e("Restoring completed!");
            dismiss();
        } else {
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
}
