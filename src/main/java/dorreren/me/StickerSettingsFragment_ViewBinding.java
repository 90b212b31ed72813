/*
 * Fills the fragment's empty-state block, groups block and sticker group list from the inflated
 * view. findRequiredViewAsType fails fast if any of them is missing or has another type. unbind
 * clears the three fields and may run only once; a second call throws IllegalStateException.
 */
package dorreren.me;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;

public class StickerSettingsFragment_ViewBinding implements Unbinder {
  private StickerSettingsFragment target;

  public StickerSettingsFragment_ViewBinding(StickerSettingsFragment target, View source) {
    this.target = target;

    target.noInfo = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.noInfo, "field 'noInfo'", ViewGroup.class);
    target.groups = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.groups, "field 'groups'", ViewGroup.class);
    target.stickerGroupsList = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.stickerGroupsList, "field 'stickerGroupsList'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    StickerSettingsFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.noInfo = null;
    target.groups = null;
    target.stickerGroupsList = null;
  }
}
