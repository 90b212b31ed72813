/*
 * Looks up the four views RestoreDialog uses by id in the given view and stores them in its
 * fields; unbind sets them back to null. Each lookup is required, so a missing view or one of the
 * wrong type makes binding fail.
 */
package dorreren.me;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.textfield.TextInputLayout;

public class RestoreDialog_ViewBinding implements Unbinder {
  private RestoreDialog target;

  public RestoreDialog_ViewBinding(RestoreDialog target, View source) {
    this.target = target;

    target.cancel = Utils.findRequiredViewAsType(source, R.id.cancel, "field 'cancel'", Button.class);
    target.startRestore = Utils.findRequiredViewAsType(source, R.id.startRestore, "field 'startRestore'", Button.class);
    target.password = Utils.findRequiredViewAsType(source, R.id.password, "field 'password'", EditText.class);
    target.passwordInputLayout = Utils.findRequiredViewAsType(source, R.id.passwordLayout, "field 'passwordInputLayout'", TextInputLayout.class);
  }

  @Override
  public void unbind() {
    RestoreDialog target = this.target;
    // Only the first unbind works; after it target is null and further calls throw.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.cancel = null;
    target.startRestore = null;
    target.password = null;
    target.passwordInputLayout = null;
  }
}
