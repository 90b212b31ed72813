package dorreren.me;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

/**
 * Hint LoginFragment shows before a restore from a backup file. Closing it stores the "don't show
 * again" box and goes on with the restore.
 */
public class RestoreDialogHint extends DialogFragment {

    @BindView(R.id.dontShow)
    CheckBox dontShow;
    @BindView(R.id.close)
    Button close;
    private Unbinder unbinder;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setView(requireActivity()
                .getLayoutInflater()
                .inflate(R.layout.dialog_restore_hint, null));

        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Bound in onStart, as the layout belongs to the AlertDialog.
        unbinder = ButterKnife.bind(this, getDialog());
        close.setOnClickListener(view -> {
            AppSettings.getInstance().setShowRestoreHint(!dontShow.isChecked());
            // The restore goes on in the LoginFragment that showed this hint.
            for (Fragment f : getParentFragmentManager().getFragments()) {
                if (f instanceof LoginFragment) {
                    ((LoginFragment) f).startRestore();
                }
            }
            dismiss();
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (unbinder != null) {
            unbinder.unbind();
            unbinder = null;
        }
    }
}
