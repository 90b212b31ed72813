/*
 * Looks up the pager view in the inflated layout and stores it in the fragment's field; unbind
 * clears it and throws if called twice.
 */
package dorreren.me;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;

public class PhotoFragment_ViewBinding implements Unbinder {
  private PhotoFragment target;

  public PhotoFragment_ViewBinding(PhotoFragment target, View source) {
    this.target = target;

    target.viewPager = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.viewPager, "field 'viewPager'", ViewPager.class);
  }

  @Override
  public void unbind() {
    PhotoFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.viewPager = null;
  }
}
