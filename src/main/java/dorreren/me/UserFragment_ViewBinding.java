/*
 * Butter Knife binding for UserFragment, created by ButterKnife.bind in onCreateView and returned
 * as its Unbinder. The constructor fills the fragment's nine view fields from source, using typed
 * lookups for the TextViews and plain View lookups for the copy buttons. unbind sets them all back
 * to null.
 */
package dorreren.me;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class UserFragment_ViewBinding implements Unbinder {
  private UserFragment target;

  /**
   * Each required lookup throws if its id is absent from source, so the layout must contain all
   * nine views.
   */
  public UserFragment_ViewBinding(UserFragment target, View source) {
    this.target = target;

    target.userName = Utils.findRequiredViewAsType(source, R.id.userName, "field 'userName'", TextView.class);
    target.login = Utils.findRequiredViewAsType(source, R.id.login, "field 'login'", TextView.class);
    target.userId = Utils.findRequiredViewAsType(source, R.id.userId, "field 'userId'", TextView.class);
    target.copyUserName = Utils.findRequiredView(source, R.id.copyUserName, "field 'copyUserName'");
    target.copyLogin = Utils.findRequiredView(source, R.id.copyLogin, "field 'copyLogin'");
    target.copyId = Utils.findRequiredView(source, R.id.copyId, "field 'copyId'");
    target.userIdLabel = Utils.findRequiredViewAsType(source, R.id.userIdLabel, "field 'userIdLabel'", TextView.class);
    target.copyChatId = Utils.findRequiredView(source, R.id.copyChatId, "field 'copyChatId'");
    target.chatId = Utils.findRequiredViewAsType(source, R.id.chatId, "field 'chatId'", TextView.class);
  }

  @Override
  public void unbind() {
    UserFragment target = this.target;
    // target is cleared on the first call, so a second unbind throws instead of running again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.userName = null;
    target.login = null;
    target.userId = null;
    target.copyUserName = null;
    target.copyLogin = null;
    target.copyId = null;
    target.userIdLabel = null;
    target.copyChatId = null;
    target.chatId = null;
  }
}
