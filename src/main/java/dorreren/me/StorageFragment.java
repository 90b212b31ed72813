/*
 * Shows how much storage each chat uses, with a cleanup hint that can be dismissed for good and a
 * menu entry that opens StorageCleanerSettingsDialog. onCreateView starts a fragment-scoped
 * StorageFragmentViewModel with the current login and contact list, then watches its adapter
 * LiveData. A null adapter shows the working block; a ready adapter shows the list. The hint flag
 * is read once from preferences before the observer is set up, and the close button both hides the
 * hint and stores false.
 */
package dorreren.me;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import dorreren.me.files.StorageCleaner;

public class StorageFragment extends BaseFragment {

    private StorageFragmentViewModel model;
    @BindView(R.id.workingBlock)
    ViewGroup workingBlock;
    @BindView(R.id.storageUsageList)
    RecyclerView storageUsageList;
    @BindView(R.id.hintBlock)
    ViewGroup hintBlock;
    @BindView(R.id.close)
    Button closeBlock;

    public StorageFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle state) {
        SharedPreferences pref = AppSettings.getInstance().getSharedPreferences();
        boolean showHint = pref.getBoolean(StorageCleaner.CFG_SHOW_CLEANER_HINT, true);

        final View v = inflater.inflate(R.layout.frg_storage, parent, false);
        unbinder = ButterKnife.bind(this, v);

        MainActivity a = (MainActivity)getActivity();
        a.setCurrenAppScreen(AppScreen.SETTINGS);
        a.setSubTitle(null);
        a.setTitle(getString(R.string.storage_usage));

        // The model is scoped to this fragment, so the same model is returned when the view is
        // recreated, and the observer below is tied to the view's lifecycle.
        model = new ViewModelProvider(this).get(StorageFragmentViewModel.class);
        model.start(false, ChatService.getInstance().getLogin()
                                     ,ChatService.getContactListAdapter().getContacts());

        model.adapter.observe(getViewLifecycleOwner(), adapter -> {
            if (adapter == null) {
                storageUsageList.setVisibility(View.GONE);
                workingBlock.setVisibility(View.VISIBLE);
                hintBlock.setVisibility(View.GONE);
            } else {
                storageUsageList.setVisibility(View.VISIBLE);
                workingBlock.setVisibility(View.GONE);
                if (showHint) {
                    hintBlock.setVisibility(View.VISIBLE);
                } else {
                    hintBlock.setVisibility(View.GONE);
                }
            }
            // A null adapter is set here as well, which leaves the hidden list empty.
            storageUsageList.setAdapter(adapter);
        });

        setHasOptionsMenu(true);

        closeBlock.setOnClickListener((v2) -> {
            hintBlock.setVisibility(View.GONE);
            pref.edit().putBoolean(StorageCleaner.CFG_SHOW_CLEANER_HINT, false).commit();
        });

        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first leaves only this fragment's storage menu, with its setting entry.
        menu.clear();
        inflater.inflate(R.menu.storage_cleaner_settings, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.setting) {
            StorageCleanerSettingsDialog dialog = new StorageCleanerSettingsDialog();
            // The child fragment manager ties the dialog to this fragment, and the class name
            // serves as its tag.
            dialog.show(getChildFragmentManager(), StorageCleanerSettingsDialog.class.getSimpleName());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
