/*
 * Dialog that collects a description and asks SendLogsDialogViewModel to send logs, mirroring the
 * model's LiveData state in the buttons, progress bar and error text. Views are bound and the
 * observer is attached in onStart, the observer is removed in onStop, and the binding is released
 * in onDestroyView. The keyboard opens 300 ms after start. Cancel closes the dialog at once unless
 * sending is in progress; then it asks the model to stop, and the dialog closes when the model
 * reports CANCELED.
 */
package dorreren.me;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import toasty.Toasty;

public class SendLogsDialog extends DialogFragment {
    @BindView(R.id.cancel)
    Button cancel;
    @BindView(R.id.errorText)
    TextView errorText;
    @BindView(R.id.progressBar)
    ProgressBar progressBar;
    @BindView(R.id.send)
    Button send;
    @BindView(R.id.descr)
    EditText text;
    /**
     * Bound to the main looper so the keyboard runnable touches views on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private SendLogsDialogViewModel model;
    private Runnable showKeyboard = new Runnable() {
        @Override
        public void run() {
            // Skips when the field is not bound.
            if (text != null) {
                text.requestFocus();
                InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Service.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(text, InputMethodManager.SHOW_FORCED);
            }
        }
    };
    private Unbinder unbinder;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Inflated with a null parent because the AlertDialog hosts the view; binding happens in
        // onStart, where requireDialog() returns this dialog.
        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_send_logs, null);
        builder.setView(view);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Binds against the dialog window, since the views live in the dialog rather than in a
        // fragment view.
        unbinder = ButterKnife.bind(this, requireDialog());
        // Scoped to this fragment, so the model and its state outlive a recreated dialog view.
        model = new ViewModelProvider(this).get(SendLogsDialogViewModel.class);
        // Re-registered on every onStart; onStop removes it, so observers do not pile up across
        // restarts.
        model.state.observe(this, state -> {
            switch (state) {
                case READY:
                    cancel.setEnabled(true);
                    send.setEnabled(true);
                    text.setEnabled(true);
                    progressBar.setVisibility(View.GONE);
                    errorText.setVisibility(View.GONE);
                    break;
                case CANCELED:
                    Toasty.warning(requireActivity(), R.string.sendingCanceled, Toast.LENGTH_SHORT).show();
                    text.setEnabled(false);
                    dismiss();
                    break;
                case ERROR:
                    cancel.setEnabled(true);
                    send.setEnabled(true);
                    text.setEnabled(true);
                    progressBar.setVisibility(View.GONE);
                    errorText.setVisibility(View.VISIBLE);
                    break;
                case SENDING:
                    cancel.setEnabled(true);
                    send.setEnabled(false);
                    text.setEnabled(false);
                    progressBar.setVisibility(View.VISIBLE);
                    errorText.setVisibility(View.GONE);
                    break;
                // SENT and SENT_EMPTY both show the same toast and close the dialog, differing
                // only in the order of the two steps.
                case SENT:
                    text.setEnabled(false);
                    dismiss();
                    Toasty.success(requireActivity(), R.string.sentLogs, Toast.LENGTH_LONG).show();
                    break;
                case SENT_EMPTY:
                    text.setEnabled(false);
                    Toasty.success(requireActivity(), R.string.sentLogs, Toast.LENGTH_LONG).show();
                    dismiss();
                    break;
            }
        });
        cancel.setOnClickListener(view -> {
            // While sending, Cancel does not close the dialog; it asks the model to stop and waits
            // for the CANCELED state.
            if (model.state.getValue() != LogsDialogState.SENDING) {
                text.setEnabled(false);
                dismiss();
            } else {
                model.cancelSending();
            }
        });
        // Sends the current text as typed; an empty description is passed on unchanged.
        send.setOnClickListener(view -> model.sendLogs(text.getText().toString()));
        handler.postDelayed(showKeyboard, 300);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Drops a pending keyboard request so it cannot run after the dialog has stopped.
        handler.removeCallbacks(showKeyboard);
        model.state.removeObservers(this);
    }
}
