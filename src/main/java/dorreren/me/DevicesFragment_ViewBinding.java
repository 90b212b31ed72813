/*
 * Fills DevicesFragment's deviceList field from the view with id deviceList and clears it on
 * unbind; the target is nulled first, so a second unbind throws IllegalStateException.
 */
package dorreren.me;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class DevicesFragment_ViewBinding implements Unbinder {
  private DevicesFragment target;

  @UiThread
  public DevicesFragment_ViewBinding(DevicesFragment target, View source) {
    this.target = target;

    // Throws if the layout has no such view or if it isn't a RecyclerView.
    target.deviceList = Utils.findRequiredViewAsType(source, R.id.deviceList, "field 'deviceList'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DevicesFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.deviceList = null;
  }
}
