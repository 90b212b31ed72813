/*
 * Shows a progress dialog that cannot be canceled while VideoCompressViewModel processes a video
 * file. onCreate reads the file path, the encryption and compression flags, the chat id, the size
 * and a quality index from the arguments. onCreateDialog wires the model's progress, text and
 * isDone LiveData to the views, then starts the job. The cancel button and Back both call
 * model.cancel. Back also dismisses at once; otherwise the dialog closes when isDone becomes true.
 */
package dorreren.me;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;

import com.abedelazizshe.lightcompressorlibrary.VideoQuality;

import java.io.File;

public class VideoCompressDialog extends DialogFragment {
    private VideoCompressViewModel model;

    private File path;
    private boolean encrFile;
    private boolean compressFile;
    private int chatId;
    /**
     * Kept only when no arguments are supplied; otherwise the quality index below replaces it.
     */
    private VideoQuality videoQuality = VideoQuality.HIGH;
    private int size;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to this fragment, so the model survives configuration changes and is cleared when
        // the fragment is finally destroyed.
        model = new ViewModelProvider(this).get(VideoCompressViewModel.class);

        Bundle args = getArguments();
        if (args != null) {
            // getString returns null for a missing path key, and new File(null) throws
            // NullPointerException.
            path = new File(args.getString("path"));
            encrFile = args.getBoolean("encr_file");
            compressFile = args.getBoolean("compress");
            chatId = args.getInt("chat_id");
            size = args.getInt("size");

            // Index 0 is the best quality. 4, or any value not listed including a negative one,
            // falls to VERY_LOW. With no quality key the default 0 gives VERY_HIGH.
            int quality = args.getInt("quality", 0);
            switch (quality) {
                case 0:
                    videoQuality = VideoQuality.VERY_HIGH;
                    break;
                case 1:
                    videoQuality = VideoQuality.HIGH;
                    break;
                case 2:
                    videoQuality = VideoQuality.MEDIUM;
                    break;
                case 3:
                    videoQuality = VideoQuality.LOW;
                    break;
                default:
                    videoQuality = VideoQuality.VERY_LOW;
                    break;
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceSate) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogView = inflater.inflate(R.layout.dialog_decrypt_file, null);

        ProgressBar progressBar = dialogView.findViewById(R.id.progressBar);
        TextView progressText = dialogView.findViewById(R.id.progressText);
        Button buttonCancel = dialogView.findViewById(R.id.cancel);

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                model.cancel();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setTitle(R.string.processing_video);
        Dialog dialog = builder.create();
        // System cancel and outside touches both do nothing, so the dialog closes only through the
        // Back handler below or through isDone.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener((dialogs, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                model.cancel();
                dismiss();
            }
            // Returning true consumes every key event, Back included, so the dialog's default key
            // handling never runs.
            return true;
        });

        // Observers are tied to this fragment's lifecycle and stop receiving updates once it is
        // destroyed.
        model.isDone.observe(
                this,
                (done) -> {
                    if (done) dismiss();
                });

        model.progress.observe(this, progress -> progressBar.setProgress(progress));
        model.text.observe(this, text -> progressText.setText(text));

        model.startJob(path, encrFile, compressFile, chatId, videoQuality, size);

        return dialog;
    }
}
