package dorreren.me.db;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.internal.Utils;

import dorreren.me.R;

public class ChatListAdapter$OutFileMessageViewHolder_ViewBinding extends ChatListAdapter$BaseViewHolder_ViewBinding {
  private ChatListAdapter.OutFileMessageViewHolder target;

  public ChatListAdapter$OutFileMessageViewHolder_ViewBinding(ChatListAdapter.OutFileMessageViewHolder target, View source) {
    super(target, source);

    this.target = target;

    target.msgTime = Utils.findRequiredViewAsType(source, R.id.msgTime, "field 'msgTime'", TextView.class);
    target.deliveryState = Utils.findRequiredViewAsType(source, R.id.deliveryState, "field 'deliveryState'", ImageView.class);
    target.fileBody = Utils.findRequiredViewAsType(source, R.id.fileBody, "field 'fileBody'", ViewGroup.class);
    target.download = Utils.findRequiredViewAsType(source, R.id.download, "field 'download'", ImageView.class);
    target.msgText = Utils.findRequiredViewAsType(source, R.id.msgText, "field 'msgText'", TextView.class);
    target.msgText2 = Utils.findRequiredViewAsType(source, R.id.msgText2, "field 'msgText2'", TextView.class);
    target.progress2 = Utils.findRequiredViewAsType(source, R.id.progress2, "field 'progress2'", ProgressBar.class);
    target.progress = Utils.findRequiredViewAsType(source, R.id.progress, "field 'progress'", ProgressBar.class);
    target.notDelivered = Utils.findRequiredViewAsType(source, R.id.notDelivered, "field 'notDelivered'", ImageView.class);
  }

  @Override
  public void unbind() {
    ChatListAdapter.OutFileMessageViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.msgTime = null;
    target.deliveryState = null;
    target.fileBody = null;
    target.download = null;
    target.msgText = null;
    target.msgText2 = null;
    target.progress2 = null;
    target.progress = null;
    target.notDelivered = null;

    super.unbind();
  }
}
