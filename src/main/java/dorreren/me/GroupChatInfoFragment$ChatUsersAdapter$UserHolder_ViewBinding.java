/*
 * Fills a UserHolder's avatar, username and removeUser fields from the views with ids avatar,
 * userName and removeUser in a row view, and nulls them again on unbind. The constructor throws if
 * any of these views is missing or has the wrong type. unbind throws IllegalStateException on a
 * second call, because it clears its target reference before it clears the fields.
 */
package dorreren.me;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class GroupChatInfoFragment$ChatUsersAdapter$UserHolder_ViewBinding implements Unbinder {
  private GroupChatInfoFragment.ChatUsersAdapter.UserHolder target;

  @UiThread
  public GroupChatInfoFragment$ChatUsersAdapter$UserHolder_ViewBinding(
      GroupChatInfoFragment.ChatUsersAdapter.UserHolder target, View source) {
    this.target = target;

    target.avatar = Utils.findRequiredViewAsType(source, R.id.avatar, "field 'avatar'", ImageView.class);
    target.username = Utils.findRequiredViewAsType(source, R.id.userName, "field 'username'", TextView.class);
    target.removeUser = Utils.findRequiredViewAsType(source, R.id.removeUser, "field 'removeUser'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    GroupChatInfoFragment.ChatUsersAdapter.UserHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.avatar = null;
    target.username = null;
    target.removeUser = null;
  }
}
