/*
 * Connects ContactsFragment to its inflated layout. The constructor looks up each required view by
 * id, casts it where needed and stores it in the fragment's fields. It also attaches a debounced
 * click listener on the add button that calls addContactClick. unbind clears those fields and the
 * listener and may run only once; a second call throws IllegalStateException.
 */
package dorreren.me;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class ContactsFragment_ViewBinding implements Unbinder {
  private ContactsFragment target;

  /**
   * Kept separately so unbind can remove the click listener after the fragment's field is cleared.
   */
  private View addContactView;

  @UiThread
  public ContactsFragment_ViewBinding(final ContactsFragment target, View source) {
    this.target = target;

    View view;
    target.contactList = Utils.findRequiredViewAsType(source, R.id.contactList, "field 'contactList'", RecyclerView.class);
    target.noContactsFrame = Utils.findRequiredViewAsType(source, R.id.noContactsFrame, "field 'noContactsFrame'", FrameLayout.class);
    target.loadingContacts = Utils.findRequiredViewAsType(source, R.id.loadingContacts, "field 'loadingContacts'", FrameLayout.class);
    target.loginMessage = Utils.findRequiredViewAsType(source, R.id.loginMessage, "field 'loginMessage'", TextView.class);
    // Looked up once and then cast, because the same view serves both the addContact field and the
    // click handler.
    view = Utils.findRequiredView(source, R.id.fab, "field 'addContact' and method 'addContactClick'");
    target.addContact = Utils.castView(view, R.id.fab, "field 'addContact'", FloatingActionButton.class);
    addContactView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.addContactClick();
      }
    });
    target.notificationDisabled = Utils.findRequiredView(source, R.id.notificationDisabled, "field 'notificationDisabled'");
    target.close = Utils.findRequiredView(source, R.id.close, "field 'close'");
  }

  @Override
  public void unbind() {
    ContactsFragment target = this.target;
    // A null target means unbind has already run.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.contactList = null;
    target.noContactsFrame = null;
    target.loadingContacts = null;
    target.loginMessage = null;
    target.addContact = null;
    target.notificationDisabled = null;
    target.close = null;

    addContactView.setOnClickListener(null);
    addContactView = null;
  }
}
