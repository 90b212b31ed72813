/*
 * Connects the ten view fields of StickerManagerAdapter.GroupHolder to views in an inflated row,
 * and releases them again. ButterKnife.bind, called from the GroupHolder constructor, finds this
 * class by name and runs its constructor; unbind reverses it.
 */
package dorreren.me.sticker;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import dorreren.me.R;

public class StickerManagerAdapter$GroupHolder_ViewBinding implements Unbinder {
  private StickerManagerAdapter.GroupHolder target;

  public StickerManagerAdapter$GroupHolder_ViewBinding(StickerManagerAdapter.GroupHolder target,
      View source) {
    this.target = target;

    // Each lookup finds the view by id under source and casts it to the given type; a missing or
    // mistyped view makes findRequiredViewAsType throw, naming the field from the description
    // string.
    target.moveSticker = Utils.findRequiredViewAsType(source, R.id.moveSticker, "field 'moveSticker'", ImageView.class);
    target.groupIcon = Utils.findRequiredViewAsType(source, R.id.groupIcon, "field 'groupIcon'", ImageView.class);
    target.ready = Utils.findRequiredViewAsType(source, R.id.ready, "field 'ready'", ViewGroup.class);
    target.loading = Utils.findRequiredViewAsType(source, R.id.loading, "field 'loading'", ViewGroup.class);
    target.groupDescription = Utils.findRequiredViewAsType(source, R.id.groupDescription, "field 'groupDescription'", TextView.class);
    target.groupName = Utils.findRequiredViewAsType(source, R.id.groupName, "field 'groupName'", TextView.class);
    target.groupNameLoading = Utils.findRequiredViewAsType(source, R.id.groupNameLoading, "field 'groupNameLoading'", TextView.class);
    target.progress = Utils.findRequiredViewAsType(source, R.id.progress, "field 'progress'", ProgressBar.class);
    target.enable = Utils.findRequiredViewAsType(source, R.id.enable, "field 'enable'", Switch.class);
    target.loadBtn = Utils.findRequiredViewAsType(source, R.id.loadBtn, "field 'loadBtn'", ImageView.class);
  }

  @Override
  public void unbind() {
    StickerManagerAdapter.GroupHolder target = this.target;
    // Because target is cleared before the fields, a second unbind call hits this check and throws
    // instead of silently repeating.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields lets the holder drop its references to the row's views.
    target.moveSticker = null;
    target.groupIcon = null;
    target.ready = null;
    target.loading = null;
    target.groupDescription = null;
    target.groupName = null;
    target.groupNameLoading = null;
    target.progress = null;
    target.enable = null;
    target.loadBtn = null;
  }
}
