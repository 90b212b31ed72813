package dorreren.me.db;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.internal.Utils;

import dorreren.me.R;

public class ChatListAdapter$InTextMessageViewHolder_ViewBinding extends ChatListAdapter$BaseViewHolder_ViewBinding {
  private ChatListAdapter.InTextMessageViewHolder target;

  public ChatListAdapter$InTextMessageViewHolder_ViewBinding(ChatListAdapter.InTextMessageViewHolder target, View source) {
    super(target, source);

    this.target = target;

    target.msgText = Utils.findRequiredViewAsType(source, R.id.msgText, "field 'msgText'", TextView.class);
    target.msgTime = Utils.findRequiredViewAsType(source, R.id.msgTime, "field 'msgTime'", TextView.class);
    target.userName = Utils.findRequiredViewAsType(source, R.id.userName, "field 'userName'", TextView.class);
    target.attachments = Utils.findRequiredViewAsType(source, R.id.attachments, "field 'attachments'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    ChatListAdapter.InTextMessageViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.msgText = null;
    target.msgTime = null;
    target.userName = null;
    target.attachments = null;

    super.unbind();
  }
}
