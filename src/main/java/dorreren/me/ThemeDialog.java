/*
 * Builds the appearance dialog, which has two radio groups: one picks a color theme id (0 or 1)
 * and the other picks the AppCompat night mode. Each group is pre-checked from AppSettings. Its
 * listener saves the new choice and recreates the activity only when the checked button differs
 * from the one checked when the dialog was built.
 */
package dorreren.me;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.DialogFragment;

public class ThemeDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder theDialog = new AlertDialog.Builder(requireActivity());
        theDialog.setTitle(R.string.appearance);

        LayoutInflater inflater = LayoutInflater.from(requireActivity());
        View dialog = inflater.inflate(R.layout.dialog_theme, null);

        View close = dialog.findViewById(R.id.close);
        close.setOnClickListener(view -> dismiss());

        theDialog.setView(dialog);

        // Add color theme selector
        RadioGroup groupView = dialog.findViewById(R.id.themeGroup);
        // Any stored theme id other than 0 pre-checks theme2.
        int checkedId = AppSettings.getInstance().getThemeId() == 0
                            ? R.id.theme1
                            : R.id.theme2;
        // Captured as final for the listener, because checkedId is reused below for the night-mode
        // group.
        final int id = checkedId;
        groupView.check(checkedId);
        groupView.setOnCheckedChangeListener((group, checkId) -> {
            int themeId;
            switch (checkId) {
                case R.id.theme1:
                    themeId = 0;
                    break;
                case R.id.theme2:
                    themeId = 1;
                    break;
                default:
                    themeId = -1;
            }

            // Checking the initially checked button again neither saves nor recreates.
            if (checkId != id) {
                AppSettings.getInstance().setThemeId(themeId);
                requireActivity().recreate();
            }
        });

        // Add dark/bright theme selector
        checkedId = 0;
        int curMode = AppSettings.getInstance().getDarkMode();
        // A stored mode other than the three listed leaves checkedId at 0 instead of one of the
        // three button ids.
        switch (curMode) {
            case AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM:
                checkedId = R.id.darkThemeAuto;
                break;
            case AppCompatDelegate.MODE_NIGHT_YES:
                checkedId = R.id.darkThemeOn;
                break;
            case AppCompatDelegate.MODE_NIGHT_NO:
                checkedId = R.id.darkThemeOff;
                break;
            default:
        }
        groupView = dialog.findViewById(R.id.darkThemeGroup);
        groupView.check(checkedId);
        final int curChecked = checkedId;
        groupView.setOnCheckedChangeListener((group, checkId) -> {
            // Stays -1 if the checked id matches none of the three buttons.
            int mode = -1;
            switch (checkId) {
                case R.id.darkThemeAuto:
                    mode = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
                    break;
                case R.id.darkThemeOn:
                    mode = AppCompatDelegate.MODE_NIGHT_YES;
                    break;
                case R.id.darkThemeOff:
                    mode = AppCompatDelegate.MODE_NIGHT_NO;
                    break;
            }

            // Only apply and recreate when the selection differs from the initial one
            if (checkId != curChecked) {
                AppSettings.getInstance().setDarkMode(mode);
                requireActivity().recreate();
            }
        });

        return theDialog.create();
    }
}
