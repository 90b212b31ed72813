/*
 * Lets the user turn on two automatic file cleanup switches, each with its own number inputs, and
 * keeps the settings in the app's SharedPreferences. onCreateDialog only builds the AlertDialog.
 * Its views are bound in onStart, once the dialog has its content, and filled from the stored
 * values. Switch changes are saved at once through onCheckedChanged. The number fields are checked
 * and saved only when close is pressed, and the dialog stays open until every enabled switch has
 * valid numbers.
 */
package dorreren.me;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

public class StorageCleanerSettingsDialog extends DialogFragment  implements CompoundButton.OnCheckedChangeListener {

    private Unbinder unbinder;
    //by time block
    @BindView(R.id.deleteByTimeBlock)
    ViewGroup deleteByTimeBlock;
    @BindView(R.id.deleteByTime)
    SwitchCompat deleteByTime;
    @BindView(R.id.inputFileDays)
    EditText inputFileDays;
    //by time and size block
    @BindView(R.id.deleteByTimeAndSizeBlock)
    ViewGroup deleteByTimeAndSizeBlock;
    @BindView(R.id.deleteByTimeAndSize)
    SwitchCompat deleteByTimeAndSize;
    @BindView(R.id.inputFileDays2)
    EditText inputFileDays2;
    @BindView(R.id.inputFileSize)
    EditText inputFileSize;
    @BindView(R.id.close)
    Button close;

    private SharedPreferences pref;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        pref = AppSettings.getInstance().getSharedPreferences();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setView(getActivity().getLayoutInflater().inflate(R.layout.storage_cleaner_settings_dlg, null));
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        unbinder = ButterKnife.bind(this, getDialog());

        // Defaults when nothing is stored: both switches off, 60 days for the first switch, and 30
        // days with a size value of 200 for the second.
        boolean byDate = pref.getBoolean("cleaner_by_date", false);
        deleteByTime.setChecked(byDate);
        // The listener is attached after setChecked so that restoring the stored value does not
        // call onCheckedChanged and write the value back.
        deleteByTime.setOnCheckedChangeListener(this);
        inputFileDays.setText(Integer.toString(pref.getInt("cleaner_by_date_interval", 60)));
        Utils.setViewState(byDate ,deleteByTimeBlock);

        boolean byDateAndSize = pref.getBoolean("cleaner_by_date_and_size", false);
        deleteByTimeAndSize.setChecked(byDateAndSize);
        deleteByTimeAndSize.setOnCheckedChangeListener(this);
        inputFileSize.setText(Integer.toString(pref.getInt("cleaner_by_date_size_filesize", 200)));
        inputFileDays2.setText(Integer.toString(pref.getInt("cleaner_by_date_size_interval", 30)));
        Utils.setViewState(byDateAndSize, deleteByTimeAndSizeBlock);

        close.setOnClickListener(v -> {
            boolean hasErrors = false;

            //check by date value
            if(deleteByTime.isChecked()) {
                // Empty or non-numeric text makes parseInt throw, and a value of zero or below is
                // thrown on purpose. Both reach the same catch, which puts an error on the field
                // and keeps the dialog open.
                try {
                    int days = Integer.parseInt(inputFileDays.getText().toString());
                    if(days <= 0) {
                        throw new Exception();
                    }
                    pref.edit().putInt("cleaner_by_date_interval", days).commit();
                } catch (Exception e) {
                    inputFileDays.setError(getString(R.string.wrong_value));
                    hasErrors = true;
                }
            }

            // Check by date and file size
            if(deleteByTimeAndSize.isChecked()) {
                // Each of the two fields is saved on its own: with days 14 and size 0, the 14 is
                // committed while the size field gets an error and the dialog stays open.
                try {
                    int days = Integer.parseInt(inputFileDays2.getText().toString());
                    if(days <= 0) {
                        throw new Exception();
                    }
                    pref.edit().putInt("cleaner_by_date_size_interval", days).commit();
                } catch (Exception e) {
                    hasErrors = true;
                    inputFileDays2.setError(getString(R.string.wrong_value));
                }
                try {
                    int days = Integer.parseInt(inputFileSize.getText().toString());
                    if(days <= 0) {
                        throw new Exception();
                    }
                    pref.edit().putInt("cleaner_by_date_size_filesize", days).commit();
                } catch (Exception e) {
                    hasErrors = true;
                    inputFileSize.setError(getString(R.string.wrong_value));
                }
            }

            // Fields under a switched-off option are never checked, so their text may be anything
            // when the dialog closes.
            if(!hasErrors) {
                inputFileDays2.setEnabled(false);
                inputFileDays.setEnabled(false);
                inputFileSize.setEnabled(false);
                dismiss();
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        SharedPreferences.Editor editor = pref.edit();

        // Each switch stores its flag and passes its new state, with its block, to
        // Utils.setViewState. The editor is committed even when the id matches neither case.
        switch (buttonView.getId()) {
            case R.id.deleteByTime:
                editor.putBoolean("cleaner_by_date", isChecked);
                Utils.setViewState(isChecked, deleteByTimeBlock);
                break;
            case R.id.deleteByTimeAndSize:
                editor.putBoolean("cleaner_by_date_and_size", isChecked);
                Utils.setViewState(isChecked, deleteByTimeAndSizeBlock);
                break;
        }
        editor.commit();
    }
}
