/*
 * Shows a placeholder screen titled "Dummy" with no options menu, and ignores online-status
 * changes. Once it resumes while attached to a window, it posts a back-stack pop, so it removes
 * itself right after appearing.
 */
package dorreren.me;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class DummyFragment extends BaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.frg_dummy, container,false);
        ((MainActivity)getActivity()).setTitle("Dummy");
        return  view;
    }

    @Override
    public void setOnline(boolean status) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The pop is posted rather than run inline, so it happens after onResume returns.
        if(getView().getWindowToken() != null){
            Application.getHandler().post(()->  getFragmentManager().popBackStack());
        }
    }
}
