package dorreren.me;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

import butterknife.Unbinder;

import dorreren.me.db.ChatDB;

/**
 * Base of the app's screens. ChatService hands itself to the fragment through registerService
 * and pushes the connection state through setOnline.
 */
public abstract class BaseFragment extends Fragment {
    protected Logger log = Logger.getInstanse();
    protected ChatDB db = ChatDB.getInstance(Application.getContext());
    // ChatService exists before any screen (Application creates it); registerService hands it on
    // again for the screens ChatService knows.
    protected ChatService service = ChatService.getInstance();
    protected Unbinder unbinder;

    public void registerService(ChatService service) {
        this.service = service;
    }

    public void setOnline(boolean online) {
    }

    /**
     * Closes the dialogs this screen has open. The base screen has none.
     */
    protected void dismissAll() {
    }

    /**
     * Joins this screen to the running ChatService: ChatService calls registerService and
     * setOnline on the screen registered for the current AppScreen (MainActivity.setCurrenAppScreen
     * registers it).
     */
    protected void startService() {
        ChatService.getInstance().onStartCommand();
    }

    protected void hideKeyboard(View view) {
        Context context = getActivity();
        if (context != null && view != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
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
