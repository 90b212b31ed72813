/*
 * Dialog that lets the user pick a video resolution and a quality level from two popup menus. The
 * starting values come from the fragment arguments. Each pick is written back into the same
 * arguments bundle, updates its subtitle, and is pushed at once to every SettingsFragment in the
 * parent fragment manager. The dialog's only button closes it, and nothing extra is applied on
 * dismiss.
 */
package dorreren.me.files;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.util.List;

import dorreren.me.R;
import dorreren.me.SettingsFragment;

public class VideoQualityDialog extends DialogFragment {

    /**
     * Index into the video_quality_arr string array.
     */
    private int quality;
    /**
     * Resolution shown with a "p" suffix, such as 1080p.
     */
    private int size;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // getArguments() must be non-null here. The defaults are quality index 0 and a size of
        // 1080.
        quality = getArguments().getInt("quality", 0);
        size = getArguments().getInt("size", 1080);

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(R.string.video_quality);

        // The view is inflated with a null parent because the AlertDialog supplies the container
        // through setView.
        View view = LayoutInflater.from(requireActivity()).inflate(R.layout.dialog_video_quality, null);
        TextView sizeSubtitle = view.findViewById(R.id.sizeSubtitle);
        sizeSubtitle.setText(size + "p");

        TextView qualitySubtitle = view.findViewById(R.id.qualitySubtitle);
        qualitySubtitle.setText(getResources().getStringArray(R.array.video_quality_arr)[quality]);

        View size_menu = view.findViewById(R.id.size_menu);
        view.findViewById(R.id.size).setOnClickListener((v) -> {
            // The resolutions offered, in descending order. A starting size read from the
            // arguments need not be one of them.
            int[] v_sizes = new int[]{2160, 1440, 1080, 720, 480};
            PopupMenu popupMenu = new PopupMenu(requireActivity(), size_menu);
            Menu menu = popupMenu.getMenu();

            for (int i = 0; i < v_sizes.length; i++) {
                // Copied into a per-iteration local so each listener captures its own value, since
                // the loop index isn't effectively final and can't be captured.
                int to_set = v_sizes[i];
                MenuItem item = menu.add(v_sizes[i] + "p");
                item.setOnMenuItemClickListener((clicked) -> {
                    size = to_set;
                    // Storing the pick in the arguments keeps it if the fragment is re-created
                    // from saved state.
                    getArguments().putInt("size", size);
                    sizeSubtitle.setText(size + "p");
                    updateSettings();
                    return true;
                });
            }
            popupMenu.show();
        });

        View quality_menu = view.findViewById(R.id.quality_menu);
        view.findViewById(R.id.quality).setOnClickListener((v) -> {
            PopupMenu popupMenu = new PopupMenu(requireActivity(), quality_menu);
            Menu menu = popupMenu.getMenu();
            // Each menu item's index in this array becomes the stored quality value, so the array
            // order defines the numbers.
            String[] vq_qualities = getResources().getStringArray(R.array.video_quality_arr);

            for (int i = 0; i < vq_qualities.length; i++) {
                int to_set = i;
                MenuItem item = menu.add(vq_qualities[i]);
                item.setOnMenuItemClickListener((clicked) -> {
                    quality = to_set;
                    getArguments().putInt("quality", quality);
                    qualitySubtitle.setText(getResources().getStringArray(R.array.video_quality_arr)[quality]);
                    updateSettings();
                    return true;
                });
            }
            popupMenu.show();
        });


        builder.setView(view);
        // A null listener makes the button only dismiss the dialog, because each pick has already
        // been applied.
        builder.setPositiveButton(R.string.close, null);

        return builder.create();
    }

    /**
     * Sends the current quality and size to every SettingsFragment held by the parent fragment
     * manager. If none is present, the change is kept only in the arguments.
     */
    private void updateSettings() {
        List<Fragment> fragments = getParentFragmentManager().getFragments();
        for (Fragment f : fragments) {
            if (f instanceof SettingsFragment) {
                ((SettingsFragment) f).onSetVideoQuality(quality, size);
            }
        }
    }
}
