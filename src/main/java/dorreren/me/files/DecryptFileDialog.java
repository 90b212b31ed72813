/*
 * Non-cancellable progress dialog that decrypts a received file and then opens it. The fragment
 * arguments name the message, the chat and the encrypted file. Once shown, the dialog starts the
 * view model's decryption and mirrors its progress and text LiveData into the layout. It reacts to
 * the final state by reporting low disk space, showing an error toast, or opening the decrypted
 * file, and dismisses itself in each case.
 */
package dorreren.me.files;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;

import java.io.File;

import toasty.Toasty;

import dorreren.me.Application;
import dorreren.me.MainActivity;
import dorreren.me.R;
import dorreren.me.db.ChatDB;
import dorreren.me.db.ChatListAdapter;
import dorreren.me.db.ChatMessage;

public class DecryptFileDialog extends DialogFragment
{
  DecryptFileDialogModel model;
  @Override
  public void onCreate(@Nullable Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // The view model is scoped to this fragment, so a running decryption and its state outlive
    // recreation of the dialog.
    model = new ViewModelProvider(this).get(DecryptFileDialogModel.class);
  }
  @NonNull
  @Override
  public Dialog onCreateDialog(@Nullable Bundle savedInstanceState)
  {
    long msgId = getArguments().getLong("msg_id");
    int chatId = getArguments().getInt("chat_id");
    File fileName = new File(getArguments().getString("filename"));
    ChatListAdapter adapter = ChatDB.getInstance(Application.getContext()).getChatAdapter(chatId, false);
    ChatMessage msg = adapter.getMessageByServerId(msgId);
    AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());

    final LayoutInflater inflater = LayoutInflater.from(requireActivity());
    final View pinView = inflater.inflate(R.layout.dialog_decrypt_file, null);
    ProgressBar progress = pinView.findViewById(R.id.progressBar);
    TextView progressText = pinView.findViewById(R.id.progressText);
    Button cancel = pinView.findViewById(R.id.cancel);
    cancel.setOnClickListener(v -> model.cancel());
    builder.setView(pinView)
      .setTitle(R.string.fileDecryptionDlg);

    builder.setCancelable(false);
    AlertDialog dialog = builder.create();
    dialog.setCanceledOnTouchOutside(false);
    // Starting on show is safe to repeat, because startDecrypt returns early unless the state is
    // still NOT_STARTED.
    dialog.setOnShowListener(dialogInterface ->
      model.startDecrypt(fileName, msg));
    // Returning true for the back key consumes it, so the cancel button is the only way to stop
    // decryption from the dialog.
    dialog.setOnKeyListener((dialog1, keyCode, event) -> keyCode == KeyEvent.KEYCODE_BACK);

    // NOT_STARTED and RUNNING pass through the switch with no action; each final state dismisses
    // the dialog.
    model.state.observe(this, aState ->
    {
      switch ((DecryptState)aState)
      {
        case NO_FREE_SPACE:
          ((MainActivity)requireActivity()).onLowDiskSpace(R.string.out_of_disk_space_2);
          dismiss();
          break;
        case ERROR:
          Toasty.error(requireActivity(), R.string.unknownPinError).show();
          dismiss();
          break;
        case CANCELED:
          dismiss();
          break;
        case DONE:
          adapter.realOpenFile(model.decrfileName, msg, (MainActivity)requireActivity(), false);
          dismiss();
          break;
      }
    });
    model.progress.observe(this, value -> progress.setProgress((Integer) value));
    model.progressText.observe(this, value -> progressText.setText((CharSequence) value));
    return dialog;
  }
}
