package dorreren.me.db;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.internal.Utils;

import dorreren.me.R;

public class ChatListAdapter$OutTextMessageViewHolder_ViewBinding extends ChatListAdapter$BaseViewHolder_ViewBinding {
  private ChatListAdapter.OutTextMessageViewHolder target;

  public ChatListAdapter$OutTextMessageViewHolder_ViewBinding(ChatListAdapter.OutTextMessageViewHolder target, View source) {
    super(target, source);

    this.target = target;

    target.deliveryState = Utils.findRequiredViewAsType(source, R.id.deliveryState, "field 'deliveryState'", ImageView.class);
    target.msgTime = Utils.findRequiredViewAsType(source, R.id.msgTime, "field 'msgTime'", TextView.class);
    target.msgText = Utils.findRequiredViewAsType(source, R.id.msgText, "field 'msgText'", TextView.class);
    target.notDelivered = Utils.findRequiredViewAsType(source, R.id.notDelivered, "field 'notDelivered'", ImageView.class);
    target.attachments = Utils.findRequiredViewAsType(source, R.id.attachments, "field 'attachments'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    ChatListAdapter.OutTextMessageViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.deliveryState = null;
    target.msgTime = null;
    target.msgText = null;
    target.notDelivered = null;
    target.attachments = null;

    super.unbind();
  }
}
