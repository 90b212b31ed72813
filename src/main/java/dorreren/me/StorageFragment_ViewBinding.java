/*
 * Butter Knife view binding for StorageFragment. The constructor looks up four required views in
 * source and assigns them to the fragment's fields. unbind nulls those fields so the fragment no
 * longer holds the view tree.
 */
package dorreren.me;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class StorageFragment_ViewBinding implements Unbinder {
  private StorageFragment target;

  public StorageFragment_ViewBinding(StorageFragment target, View source) {
    this.target = target;

    target.storageUsageList = Utils.findRequiredViewAsType(source, R.id.storageUsageList, "field 'storageUsageList'", RecyclerView.class);
    target.workingBlock = Utils.findRequiredViewAsType(source, R.id.workingBlock, "field 'workingBlock'", ViewGroup.class);
    target.closeBlock = Utils.findRequiredViewAsType(source, R.id.close, "field 'closeBlock'", Button.class);
    target.hintBlock = Utils.findRequiredViewAsType(source, R.id.hintBlock, "field 'hintBlock'", ViewGroup.class);
  }

  @Override
  public void unbind() {
    StorageFragment target = this.target;
    // target is nulled on the first call, so a second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.storageUsageList = null;
    target.workingBlock = null;
    target.closeBlock = null;
    target.hintBlock = null;
  }
}
