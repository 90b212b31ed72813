/*
 * Binds NewChatFragment's views by id into its fields and routes taps on the floating button to
 * createChat through a debouncing listener. unbind reverses this by nulling every bound field and
 * the click listener, and it may run only once per binding.
 */
package dorreren.me;

import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class NewChatFragment_ViewBinding implements Unbinder {

    private NewChatFragment target;

    /**
     * Kept so that unbind can detach the click listener after the target's field has been cleared.
     */
    private View addContactView;

    public NewChatFragment_ViewBinding(final NewChatFragment target, View source) {
        this.target = target;
        target.contactList = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.contactList, "field 'contactList'", RecyclerView.class);
        target.noContactsFrame = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.noContactsFrame, "field 'noContactsFrame'", FrameLayout.class);
        target.loadingContacts = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.loadingContacts, "field 'loadingContacts'", FrameLayout.class);
        // The button is looked up once and serves both the addContact field and the click handler.
        View view = butterknife.internal.Utils.findRequiredView(source, R.id.fab, "field 'addContact' and method 'createChat'");
        target.addContact = butterknife.internal.Utils.castView(view, R.id.fab, "field 'addContact'", FloatingActionButton.class);
        addContactView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.createChat();
            }
        });
    }

    @Override
    public void unbind() {
        NewChatFragment target = this.target;
        // A second unbind call throws, because the first call nulls target.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;
        target.contactList = null;
        target.noContactsFrame = null;
        target.loadingContacts = null;
        target.addContact = null;
        addContactView.setOnClickListener(null);
        addContactView = null;
    }
}
