/*
 * Builds an encrypted backup of the current login's preferences file. A tap writes it to the app's
 * files directory and hands it to ChatService.sendBackupToMe. A long press writes it to a document
 * the user picks. Both paths check the password length first, then call createBackup. createBackup
 * copies the preferences XML, strips session-related keys from the copy, encrypts the copy with a
 * cipher derived from the password and deletes the plain copy. Views are bound in onStart and
 * unbound in onDestroyView, and a delayed main-looper runnable focuses the password field and
 * shows the keyboard.
 */
package dorreren.me;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;
import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.io.FileOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;

import org.apache.commons.io.FileUtils;

import toasty.Toasty;

public class BackupDialog extends DialogFragment {
    @BindView(R.id.cancel)
    Button cancel;
    @BindView(R.id.startBackup)
    Button startBackup;

    @BindView(R.id.password)
    EditText password;

    @BindView(R.id.passwordLayout)
    TextInputLayout passwordInputLayout;

    private Unbinder unbinder;

    /**
     * Tags the document-picker request so onActivityResult acts only on its own result.
     */
    private final int requestCode = 123;

    /**
     * Main-looper handler, so showKeyboard runs on the UI thread; onStop removes its pending post.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private Runnable showKeyboard = new Runnable() {
        @Override
        public void run() {
            // Unbind sets password to null, so this check keeps a late run from touching a cleared
            // view.
            if (password != null) {
                password.requestFocus();
                InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(password, 0);
            }
        }
    };

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        LayoutInflater layoutInflater = requireActivity().getLayoutInflater();

        @SuppressLint("InflateParams")
        View dialogView = layoutInflater.inflate(R.layout.key_backup_dlg, null);
        alertDialogBuilder.setView(dialogView);

        Dialog dialog = alertDialogBuilder.create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Drops the pending keyboard post so it cannot fire after the dialog has stopped.
        handler.removeCallbacks(showKeyboard);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog d = getDialog();
        // Binding waits until super.onStart has shown the dialog, so the inflated views can be
        // found; the Unbinder is released in onDestroyView.
        unbinder = ButterKnife.bind(this, d);

        // Waits 300 ms before focusing the password field and showing the soft keyboard.
        handler.postDelayed(showKeyboard, 300);

        // Long press lets the user choose where to save the backup file.
        startBackup.setOnLongClickListener(view -> {
            // Passwords shorter than 4 characters get an error on the input layout and the picker
            // is not opened.
            if (password.getText().toString().length() < 4) {
                passwordInputLayout.setError(getString(R.string.passwordIsTooShort));
                return true;
            }

            // Opens the system create-document picker; the chosen Uri comes back in
            // onActivityResult under requestCode.
            Intent biometricIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            biometricIntent.addCategory(Intent.CATEGORY_OPENABLE);
            biometricIntent.setType("application/octet-stream");
            // Suggests a name such as "dorreren-backup-bob.bin" for login "bob"; the user may change
            // it.
            biometricIntent.putExtra(Intent.EXTRA_TITLE, "dorreren-backup-" + ChatService.getInstance().getLogin() + ".bin");
            startActivityForResult(biometricIntent, requestCode);

            // Returning true marks the long press as handled, so the plain click listener does not
            // also run.
            return true;
        });

        startBackup.setOnClickListener(view -> {
            String pwd = password.getText().toString();
            if (pwd.length() < 4) {
                passwordInputLayout.setError(getString(R.string.passwordIsTooShort));
                return;
            }

            // Tap path: the backup goes to a fixed file in getFilesDir, with the same name as the
            // long-press title, and FileOutputStream overwrites it on each run.
            File dst = new File(getContext().getFilesDir(), "dorreren-backup-" + ChatService.getInstance().getLogin() + ".bin");
            try {
                ChatService chatService = ChatService.getInstance();
                createBackup(new FileOutputStream(dst), pwd, chatService.getLogin());

                // The dialog closes only when sendBackupToMe returns true; on false it stays open
                // with no message.
                if (chatService.sendBackupToMe(dst)) {
                    Toasty.success(requireActivity(), R.string.sent_to_chat_with_yourself, Toast.LENGTH_LONG).show();
                    dismiss();
                }

            } catch (Exception e) {
                // Catches failures from opening the output file and from createBackup, which passes
                // its own errors on.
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
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Ignores other request codes, cancelled pickers, and results without data or a Uri.
        if (this.requestCode == requestCode && resultCode == Activity.RESULT_OK) {
            if (resultData != null) {
                Uri uri = resultData.getData();
                if (uri != null) {
                    // The descriptor is opened for writing and is closed by try-with-resources
                    // after createBackup has closed its cipher stream over it.
                    try (ParcelFileDescriptor descriptor = requireContext().getContentResolver().openFileDescriptor(uri, "w")) {
                        // Reads the password from the field at result time; the long press checked
                        // its length before launching the picker.
                        createBackup(new FileOutputStream(descriptor.getFileDescriptor()), password.getText().toString(), ChatService.getInstance().getLogin());

                        Toasty.success(requireActivity(), R.string.backup_created, Toast.LENGTH_LONG).show();
                        dismiss();

                    } catch (Exception ignored) {
                        Toasty.error(requireActivity(), R.string.wtf_error).show();
                    }
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * Encrypts a trimmed copy of shared_prefs/<login>.xml into out and closes out through the
     * cipher stream. Example: for login "bob" it copies bob.xml to _backup_bob.xml, edits that
     * copy, writes its encrypted bytes and then deletes it.
     */
    private void createBackup(FileOutputStream out, String password, String login) {
        try {
            File prefPath = new File(requireContext().getFilesDir().getParent(), "shared_prefs");
            File outputFile = new File(prefPath, "_backup_" + login + ".xml");

            Utils.copy(new File(prefPath, login + ".xml").getAbsolutePath(), outputFile.getAbsolutePath());
            // The name "_backup_" + login maps to the _backup_<login>.xml file just copied, so the
            // removals below change only the copy, not <login>.xml.
            SharedPreferences sp = requireContext().getSharedPreferences("_backup_" + login, Context.MODE_MULTI_PROCESS);
            // commit writes synchronously, so the file on disk no longer holds these keys when it
            // is encrypted below.
            sp.edit()
                    .remove(ChatService.CFG_SESS)
                    .remove(ChatService.CFG_TOKEN_SENT)
                    .remove(ChatService.CFG_SHOW_XIAOMI_TIPS)
                    .remove(ChatService.CFG_STICKERS_CONFIGURED)
                    .remove(ChatService.CFG_STICKERS_UPDATED)
                    .commit();

            // Key and IV are derived from the password alone, through Utils.getKeyAndVector.
            Pair<byte[], byte[]> keyAndIv = Utils.getKeyAndVector(password);
            Cipher cipher = RsaUtils.getInstance(requireContext()).getAesEncryptor(keyAndIv.first, keyAndIv.second);

            CipherOutputStream cipherOutputStream = new CipherOutputStream(out, cipher);
            FileUtils.copyFile(outputFile, cipherOutputStream);

            // Closing the cipher stream finishes the cipher, writes its final block and closes
            // out; without it the end of the backup would be missing.
            cipherOutputStream.close();
            // Removes the unencrypted copy; the return value is not checked.
            outputFile.delete();

        } catch (Exception e) {
            // Any failure closes the dialog and is passed on to the caller, which shows the error.
            dismiss();
            throw new RuntimeException(e);
        }
    }

    /**
     * Hides the soft keyboard for v's window, and does nothing if the fragment is detached or v is
     * null.
     */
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
        // Hides the keyboard for whichever activity view holds focus as the dialog pauses.
        hideKeyboard(getActivity().getCurrentFocus());
    }
}
