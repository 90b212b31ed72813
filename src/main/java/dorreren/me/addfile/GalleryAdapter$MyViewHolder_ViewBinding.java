/*
 * Wires the thumbnail row's three image views into the holder's public fields from the inflated
 * view, and clears them again on unbind. The binding keeps its reference to the holder until
 * unbind runs.
 */
package dorreren.me.addfile;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import dorreren.me.R;

public class GalleryAdapter$MyViewHolder_ViewBinding implements Unbinder {
  private GalleryAdapter.MyViewHolder target;

  public GalleryAdapter$MyViewHolder_ViewBinding(GalleryAdapter.MyViewHolder target, View source) {
    this.target = target;

    target.thumbnail = Utils.findRequiredViewAsType(source, R.id.thumbnail, "field 'thumbnail'", ImageView.class);
    target.checked = Utils.findRequiredViewAsType(source, R.id.checked, "field 'checked'", ImageView.class);
    target.video = Utils.findRequiredViewAsType(source, R.id.video, "field 'video'", ImageView.class);
  }

  @Override
  public void unbind() {
    GalleryAdapter.MyViewHolder target = this.target;
    // A second unbind fails here, because the first call sets the holder reference to null just
    // below.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.thumbnail = null;
    target.checked = null;
    target.video = null;
  }
}
