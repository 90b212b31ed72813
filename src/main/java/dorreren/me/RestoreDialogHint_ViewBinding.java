/*
 * Binds and releases the two views of a RestoreDialogHint: the constructor assigns dontShow and
 * close from the given view, and unbind clears them.
 */
package dorreren.me;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class RestoreDialogHint_ViewBinding implements Unbinder {
  private RestoreDialogHint target;

  public RestoreDialogHint_ViewBinding(RestoreDialogHint target, View source) {
    this.target = target;

    target.dontShow = Utils.findRequiredViewAsType(source, R.id.dontShow, "field 'dontShow'", CheckBox.class);
    target.close = Utils.findRequiredViewAsType(source, R.id.close, "field 'close'", Button.class);
  }

  @Override
  public void unbind() {
    RestoreDialogHint target = this.target;
    // A second unbind throws, because the first one clears the target reference.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.dontShow = null;
    target.close = null;
  }
}
