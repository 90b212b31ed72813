/*
 * Binds the container, toolbar and root views of an ImportFileActivity from its inflated layout
 * and nulls them on unbind, which the activity calls in onDestroy.
 */
package dorreren.me;

import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class ImportFileActivity_ViewBinding implements Unbinder {
  private ImportFileActivity target;

  @UiThread
  public ImportFileActivity_ViewBinding(ImportFileActivity target, View source) {
    this.target = target;

    target.container = Utils.findRequiredViewAsType(source, R.id.container, "field 'container'", FrameLayout.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    // root is looked up as a plain View, so no cast to a narrower type is made for it.
    target.root = Utils.findRequiredView(source, R.id.root, "field 'root'");
  }

  @Override
  public void unbind() {
    ImportFileActivity target = this.target;
    // Unbinding twice throws, because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.container = null;
    target.toolbar = null;
    target.root = null;
  }
}
