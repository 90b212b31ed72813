/*
 * Copies the usersList RecyclerView from an inflated view into a GroupChatInfoFragment, the way
 * ButterKnife binds fields, and clears it again on unbind.
 */
package dorreren.me;

import android.view.View;

import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class GroupChatInfoFragment_ViewBinding implements Unbinder {
  private GroupChatInfoFragment target;

  @UiThread
  public GroupChatInfoFragment_ViewBinding(GroupChatInfoFragment target, View source) {
    this.target = target;

    target.usersList = Utils.findRequiredViewAsType(source, R.id.usersList, "field 'usersList'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    GroupChatInfoFragment target = this.target;
    // A second unbind call finds target already null and throws, so each binding can be cleared
    // only once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.usersList = null;
  }
}
