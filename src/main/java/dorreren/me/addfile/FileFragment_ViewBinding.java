/*
 * Butter Knife binding for FileFragment. The constructor finds the counter, cancel button, loading
 * bar, cancel group and pager in the root view and assigns them to the fragment's fields, failing
 * if any is missing. unbind sets those fields back to null.
 */
package dorreren.me.addfile;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import dorreren.me.R;

public class FileFragment_ViewBinding implements Unbinder {
  private FileFragment target;

  public FileFragment_ViewBinding(FileFragment target, View source) {
    this.target = target;

    target.counter = Utils.findRequiredViewAsType(source, R.id.counter, "field 'counter'", TextView.class);
    target.cancelButton = Utils.findRequiredViewAsType(source, R.id.cancelButton, "field 'cancelButton'", TextView.class);
    target.galleryLoading = Utils.findRequiredViewAsType(source, R.id.galleryLoading, "field 'galleryLoading'", ProgressBar.class);
    target.cancelGroup = Utils.findRequiredView(source, R.id.cancelGroup, "field 'cancelGroup'");
    target.pager = Utils.findRequiredViewAsType(source, R.id.pager, "field 'pager'", ViewPager.class);
  }

  @Override
  public void unbind() {
    FileFragment target = this.target;
    // target is cleared on the first unbind, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.counter = null;
    target.cancelButton = null;
    target.galleryLoading = null;
    target.cancelGroup = null;
    target.pager = null;
  }
}
