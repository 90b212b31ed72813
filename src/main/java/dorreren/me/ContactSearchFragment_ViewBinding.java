/*
 * ButterKnife binding that finds the three views annotated with @BindView in ContactSearchFragment
 * and stores them in its fields. It throws if a required view is missing from the layout. unbind
 * sets those fields to null again and works only once.
 */
package dorreren.me;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class ContactSearchFragment_ViewBinding implements Unbinder {
  private ContactSearchFragment target;

  public ContactSearchFragment_ViewBinding(ContactSearchFragment target, View source) {
    this.target = target;

    // The view's class is checked as well, and the field name appears in the error message.
    target.userNotFoundName = Utils.findRequiredViewAsType(source, R.id.userNotFoundName, "field 'userNotFoundName'", TextView.class);
    target.userNotFound = Utils.findRequiredView(source, R.id.userNotFound, "field 'userNotFound'");
    target.results = Utils.findRequiredViewAsType(source, R.id.results, "field 'results'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    ContactSearchFragment target = this.target;
    // A second call finds target already null and fails instead of clearing the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.userNotFoundName = null;
    target.userNotFound = null;
    target.results = null;
  }
}
