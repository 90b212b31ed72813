/*
 * Binds the errorText view shared by the login and sign-up fragments and clears it on unbind;
 * subclass bindings call this constructor first and this unbind last.
 */
package dorreren.me;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class LoginRegisterFragmentBase_ViewBinding implements Unbinder {
  private LoginRegisterFragmentBase target;

  public LoginRegisterFragmentBase_ViewBinding(LoginRegisterFragmentBase target, View source) {
    this.target = target;

    target.errorText = Utils.findRequiredViewAsType(source, R.id.errorText, "field 'errorText'", TextView.class);
  }

  @Override
  public void unbind() {
    LoginRegisterFragmentBase target = this.target;
    // A second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.errorText = null;
  }
}
